/*
 * Fills the about screen's version line from the installed package's version name, formatted
 * through the about_version_format string.
 */
package com.zenvavo.laurene.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        String versionName;
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be looked up, the line still shows, with an empty version.
            versionName = "";
        }

        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version_format, versionName));
    }
}
