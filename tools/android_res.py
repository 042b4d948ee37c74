#!/usr/bin/env python3
"""Run by the pom at generate-sources, in the project's root.

1. Unzips the AARs listed in target/aars.txt: classes.jar and libs/*.jar into target/classes, res/
   into target/aar/NAME/res, rewritten where Debian's aapt (Android 10's) rejects it.
2. Makes R with aapt from res/ (the app's, first) and the AARs' res: target/generated-sources/r,
   compiled into target/classes, and the resource apk target/resources.ap_ Robolectric loads.
Each step is skipped while its inputs are unchanged.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = "src/main/AndroidManifest.xml"
APP_PACKAGES = ["calculated.mobile.notes"]
AAR_DIR = "target/aar"
GEN = "target/generated-sources/r"
APK = "target/resources.ap_"


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def extract_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith((".class", ".kotlin_module")):
                jar.extract(entry, "target/classes")


def unzip_aars(aars):
    shutil.rmtree(AAR_DIR, ignore_errors=True)
    packages = []
    for number, aar in enumerate(aars):
        name = "%02d-%s" % (number, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", entry):
                    extract_jar(z.read(entry))
                elif entry.startswith("res/") and not entry.endswith("/"):
                    z.extract(entry, os.path.join(AAR_DIR, name))
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    rewrite(glob.glob(AAR_DIR + "/*/res/*/*.xml"))
    write(AAR_DIR + "/packages", ":".join(sorted(set(packages))))


def rewrite(files):
    """What aapt 10 rejects in newer AndroidX/material resources, written in a form it takes."""
    macros = {}
    for path in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', read(path)):
            macros[name] = value
    for path in files:
        text = old = read(path)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        text = re.sub(r"<id name=", '<item type="id" name=', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
        text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
        text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
        if "/layout" in path:
            text = text.replace('"@id/', '"@+id/')
        if text != old:
            write(path, text)


def newest(paths):
    times = [0.0]
    for top in paths:
        for folder, _dirs, names in os.walk(top):
            times += [os.path.getmtime(os.path.join(folder, n)) for n in names + [""]]
        if os.path.isfile(top):
            times.append(os.path.getmtime(top))
    return max(times)


def make_r():
    packages = APP_PACKAGES + read(AAR_DIR + "/packages").split(":")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--max-res-version", "29",
               "-M", MANIFEST, "-I", FRAMEWORK, "-J", GEN, "-F", APK,
               "--extra-packages", ":".join(packages)]
    for res in ["res"] + sorted(glob.glob(AAR_DIR + "/*/res")):
        command += ["-S", res]
    if os.path.isdir("assets"):
        command += ["-A", "assets"]
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    if subprocess.run(command).returncode:
        sys.exit("aapt failed on the resources above")
    sources = glob.glob(GEN + "/**/R.java", recursive=True)
    if subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", "target/classes"] + sources).returncode:
        sys.exit("javac failed on R")


def main():
    aars = sorted(p for p in read("target/aars.txt").strip().split(os.pathsep) if p.endswith(".aar"))
    stamp = AAR_DIR + "/stamp"
    key = "\n".join(aars + [str(os.path.getmtime(__file__))])
    if not os.path.exists(stamp) or read(stamp) != key:
        print("Unzipping %d AARs" % len(aars))
        unzip_aars(aars)
        write(stamp, key)
    r_stamp = "target/r.stamp"
    inputs = ["res", "assets", MANIFEST, stamp]
    if not os.path.exists(r_stamp) or newest(inputs) >= os.path.getmtime(r_stamp):
        print("Making R with aapt")
        make_r()
        write(r_stamp, "")
    else:
        print("R is up to date")


main()
