/*
 * Takes key labels from the "keys" system property and feeds them to the app started through its
 * launcher intent, printing to standard output. start walks the labels in order. launch builds a
 * screen and follows any activity it starts at once until one stays. findKey searches the current
 * window's view tree for a shown text view whose text equals the label.
 */
package com.zenvavo.laurene;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.zenvavo.laurene.calccore.CalcCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start (not a test): Robolectric plays Android's part. It launches the launcher
 * activity, clicks the keys named by their labels in the "keys" property, printing the display
 * after each, follows each screen the app starts, and prints the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws ClassNotFoundException {
        Context context = ApplicationProvider.getApplicationContext();
        // The package manager's launch intent names whichever activity the manifest marks as the
        // launcher.
        Activity screen = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        // A missing or blank property yields one empty label, which the next line skips. Labels
        // are split on runs of whitespace, so "1  2 +" gives three.
        for (String label : System.getProperty("keys", "").trim().split("\\s+")) {
            if (label.isEmpty()) continue;
            View key = findKey(screen.getWindow().getDecorView(), label);
            if (key == null) {
                System.out.println(label + ": no such key on " + screen.getClass().getSimpleName());
            } else {
                key.performClick();
                // Idling the main looper runs the work the click posted before the display is
                // read.
                shadowOf(getMainLooper()).idle();
                System.out.println(label + "\t" + CalcCore.getAnnunciator() + "\t" + CalcCore.getDisplayString());
            }
            // A click that starts another screen moves the walk there, so later labels are looked
            // for on the new screen.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) screen = launch(next);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Requires an intent with a component; its class name is loaded as the activity class.
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through creation, start, resume and visibility, so its views
        // exist and are shown.
        Activity screen = Robolectric.buildActivity(activity, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Recursion follows activities that start another screen at once, until one starts none.
        return next == null ? screen : launch(next);
    }

    private static View findKey(View view, String label) {
        // isShown skips hidden views and views inside hidden parents. The first match in
        // depth-first order wins, so a repeated label resolves to the earliest view in the tree.
        if (view instanceof TextView && view.isShown() && label.equals(((TextView) view).getText().toString())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View key = findKey(((ViewGroup) view).getChildAt(i), label);
            if (key != null) return key;
        }
        return null;
    }
}
