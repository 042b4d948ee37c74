/*
 * Drives the settings screen through Robolectric the way a user reaches it: the drawer's
 * Preferences click queues an Intent on MainActivity, and SettingsActivity is built from that
 * Intent. Helpers tap rows, pick dialog entries and press keys, then read summaries, checkbox
 * states and CalcCore's display. closeSettings destroys settings and returns a cancelled result
 * for that same Intent before the keypad is checked. Every settings helper needs openSettings to
 * have run first.
 */
package com.zenvavo.laurene.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.calccore.CalcCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The preferences as a user reaches them: the drawer's Preferences, then each preference.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private ActivityController<MainActivity> main;
    private ActivityController<SettingsActivity> settings;
    /**
     * Kept by openSettings so that closeSettings can answer the very Intent that started settings.
     */
    private Intent settingsIntent;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Pops the activity's started Intents until one names the given class, discarding the others,
     * and returns null once none are left. Each call consumes what it passes, so asking twice for
     * the same launch gives null the second time.
     */
    static Intent started(Activity activity, Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /**
     * Returns CalcCore's static display after the last click; callers on the number editor ignore
     * it.
     */
    static String press(Activity activity, int... ids) {
        for (int id : ids) activity.findViewById(id).performClick();
        return CalcCore.getDisplayString();
    }

    private SettingsActivity openSettings() {
        main.get().findViewById(R.id.preferences).performClick();
        settingsIntent = started(main.get(), SettingsActivity.class);
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        return settings.get();
    }

    private void closeSettings() {
        // Settings is paused, stopped and destroyed before MainActivity gets the result, so
        // whatever settings does in those steps has happened by then.
        settings.pause().stop().destroy();
        shadowOf(main.get()).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
    }

    private void restart() {
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    // A tap on the preference's row of the list.
    private void click(String key) {
        // Rows are matched to the preference by identity; a key that is in no row clicks nothing,
        // and only a later assertion reveals it.
        ListView list = settings.get().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.get().findPreference(key)) list.performItemClick(null, i, i);
        }
        // Runs what the click posted to the main looper, such as showing a dialog, before the test
        // reads anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the zero-based entry of the list dialog that the row opened; for
     * FractionalResolution, entry 1 shows as 1/4.
     */
    private void choose(String key, int entry) {
        click(key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CharSequence summary(String key) {
        return settings.get().findPreference(key).getSummary();
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) settings.get().findPreference(key)).isChecked();
    }

    private boolean vibrates() {
        Vibrator vibrator = main.get().getSystemService(Vibrator.class);
        // Reset first so that a vibration from an earlier touch is not counted.
        shadowOf(vibrator).reset();
        // A touch event rather than a click, so only what the key does on ACTION_DOWN counts.
        main.get().findViewById(R.id.key_1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        return shadowOf(vibrator).isVibrating();
    }

    @Test
    public void listPreferenceIsWrittenToCoreShownAndRoundedTo() {
        openSettings();
        assertEquals("1/16", summary("FractionalResolution"));
        choose("FractionalResolution", 1);
        assertEquals("1/4", summary("FractionalResolution"));
        closeSettings();
        // 5 INCH divided by 3 is 1.667 inch; at 1/4 the nearest quarter is 1.75, since 1.5 is
        // further off, shown as 1-3/4 INCH.
        assertEquals("1-3/4 INCH", press(main.get(), R.id.key_5, R.id.key_inch, R.id.key_divide, R.id.key_3, R.id.key_equals));
    }

    @Test
    public void togglesExcludeEachOtherAndChangeTheCalculator() {
        // With default settings a key vibrates, so the false below comes from the HapticFeedback
        // click.
        assertTrue(vibrates());
        openSettings();
        click("FastFractionsMode");
        click("LegacyMode");
        assertTrue(checked("LegacyMode"));
        assertFalse(checked("FastFractionsMode"));
        click("HapticFeedback");
        click("TrigMode");
        // Model 2 is in the core while settings is still open, so TrigMode reaches CalcCore on the
        // click itself.
        assertEquals(2, CalcCore.getModel());
        closeSettings();

        assertFalse(vibrates());
        assertEquals(View.GONE, main.get().findViewById(R.id.fast_fraction_keys).getVisibility());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.trig_keys).getVisibility());
        assertEquals("0.5", press(main.get(), R.id.key_3, R.id.key_0, R.id.key_sin));
        // The legacy clear drops the pending 5 + as well.
        assertEquals("2", press(main.get(), R.id.key_5, R.id.key_plus, R.id.key_3, R.id.key_clear, R.id.key_2, R.id.key_equals));

        // The unchecked one stays unchecked in the core, and checking it unchecks the other.
        openSettings();
        assertFalse(checked("FastFractionsMode"));
        click("FastFractionsMode");
        assertFalse(checked("LegacyMode"));
        closeSettings();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.fast_fraction_keys).getVisibility());
        // The 1 typed after 3 INCH becomes, through key_frac2, the half shown in 3-1/2 INCH.
        assertEquals("3-1/2 INCH", press(main.get(), R.id.key_clear, R.id.key_clear, R.id.key_3, R.id.key_inch, R.id.key_1, R.id.key_frac2));
    }

    /**
     * Checks that the started Intent carries the preference's key under "KEY", pauses settings as
     * a screen switch would, and builds the editor from that Intent so that done can answer it.
     */
    private NumberSettingsActivity openEditor(String key) {
        click(key);
        Intent intent = started(settings.get(), NumberSettingsActivity.class);
        assertEquals(key, intent.getStringExtra("KEY"));
        settings.pause();
        return Robolectric.buildActivity(NumberSettingsActivity.class, intent).setup().get();
    }

    /**
     * The result is delivered against the editor's own Intent and settings is resumed, so
     * summaries read afterwards show the edit.
     */
    private void done(NumberSettingsActivity editor, int... ids) {
        press(editor, ids);
        editor.findViewById(R.id.buttonsDone).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(settings.get()).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settings.resume();
    }

    private String labels(Activity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        // trim drops the trailing space, giving for example "m cm mm Yds Feet Inch".
        for (int id : ids) text.append(((TextView) activity.findViewById(id)).getText()).append(' ');
        return text.toString().trim();
    }

    @Test
    public void numberPreferencesAreEditedOnTheirKeypads() {
        openSettings();
        assertEquals("16 INCH", summary("StudSpacing"));
        NumberSettingsActivity editor = openEditor("StudSpacing");
        assertEquals("m cm mm Yds Feet Inch", labels(editor, R.id.buttons1, R.id.buttons2, R.id.buttons3, R.id.buttons5, R.id.buttons6, R.id.buttons7));
        // A plain number is not a length: the error, and the editor stays.
        press(editor, R.id.buttonsN5);
        editor.findViewById(R.id.buttonsDone).performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.numbersettings_invaliddim), shadowOf(error).getMessage());
        assertFalse(editor.isFinishing());
        confirm(error);
        done(editor, R.id.buttonsN7, R.id.buttons7);
        assertEquals("7 INCH", summary("StudSpacing"));

        editor = openEditor("WastePercent");
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.buttons1).getVisibility());
        done(editor, R.id.buttonsN1, R.id.buttonsN2);
        assertEquals("12", summary("WastePercent"));

        editor = openEditor("Density");
        assertEquals("MT/m\u00b3 kg/m\u00b3 T/Yd\u00b3", labels(editor, R.id.buttons1, R.id.buttons2, R.id.buttons5));
        // buttons2 reads cm for a length but kg/m³ here, so 2, 0, 0 and then buttons2 give 200
        // kg/m³.
        done(editor, R.id.buttonsN2, R.id.buttonsN0, R.id.buttonsN0, R.id.buttons2);
        assertEquals("200 kg/m\u00b3", summary("Density"));
    }

    @Test
    public void resetAsksFirstThenRestoresTheDefaults() {
        openSettings();
        choose("FractionalResolution", 1);
        click("LegacyMode");
        click("Reset");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.get().getString(R.string.factory_reset_dialog_title), shadowOf(dialog).getTitle());
        // Before confirming, a new CCPref still reads 1, the entry chosen above, so the dialog
        // alone resets nothing.
        assertEquals(1, new SettingsActivity.CCPref("FractionalResolution").value);
        confirm(dialog);
        assertTrue(settings.get().isFinishing());
        closeSettings();

        openSettings();
        assertEquals("1/16", summary("FractionalResolution"));
        assertFalse(checked("LegacyMode"));
    }

    private boolean resetNoticeShown() {
        String title = main.get().getString(R.string.factory_reset_during_update_dialog_title);
        // Counts every dialog shown since ShadowDialog was last reset, so a notice from an earlier
        // start still matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(shadowOf((AlertDialog) dialog).getTitle())) return true;
        }
        return false;
    }

    @Test
    public void valuesSurviveRestartUntilTheOneResetAfterAnUpdate() {
        openSettings();
        choose("FractionalResolution", 1);
        click("LegacyMode");
        closeSettings();
        restart();
        assertFalse(resetNoticeShown());
        openSettings();
        assertEquals("1/4", summary("FractionalResolution"));
        assertTrue(checked("LegacyMode"));
        closeSettings();

        PackageInfo info = shadowOf(main.get().getPackageManager()).getInternalMutablePackageInfo(main.get().getPackageName());
        // A last update one second after the first install makes the next start look like one
        // after an update.
        info.lastUpdateTime = info.firstInstallTime + 1000;
        restart();
        assertTrue(resetNoticeShown());
        openSettings();
        assertEquals("1/16", summary("FractionalResolution"));
        assertFalse(checked("LegacyMode"));
        closeSettings();

        // Without clearing the record, the earlier notice would still be found; the next start
        // must not show it again.
        ShadowDialog.reset();
        restart();
        assertFalse(resetNoticeShown());
    }
}
