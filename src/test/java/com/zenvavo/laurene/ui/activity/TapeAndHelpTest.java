/*
 * Checks the tape and the help screens through Robolectric: each test builds MainActivity, clicks
 * keys or drawer items, takes the Intent main started through SettingsActivityTest.started, and
 * builds the target activity from it. The tape's HTML travels in the "HTML" extra and is compared
 * with what the WebView loads, what is emailed and what a saved tape reopens. Help pages are
 * judged by the WebView's last loaded URL. A Timber tree collects log messages, where the
 * FirebaseAnalytics class in this program writes each event, so the order of events can be
 * checked.
 */
package com.zenvavo.laurene.ui.activity;

import static com.zenvavo.laurene.ui.activity.SettingsActivityTest.press;
import static com.zenvavo.laurene.ui.activity.SettingsActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.util.CalculatorHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * The tape and the help screens, reached from the keypad and the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class TapeAndHelpTest {
    private MainActivity main;
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Timber keeps planted trees in a static list, so this test's list gets only messages
        // logged after its own setUp.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                // Timber passes the message already formatted with its arguments.
                log.add(message);
            }
        });
    }

    /**
     * Builds the activity from the first Intent of that class the source started.
     */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    private String loadedUrl(Activity help) {
        return shadowOf((WebView) help.findViewById(R.id.help_page)).getLastLoadedUrl();
    }

    @Test
    public void tapeIsShownSavedListedReopenedAndEmailed() {
        main.findViewById(R.id.saved_files).performClick();
        assertEquals(View.VISIBLE, open(main, TapeListActivity.class).findViewById(R.id.tape_list_empty).getVisibility());

        press(main, R.id.key_1, R.id.key_2, R.id.key_plus, R.id.key_3, R.id.key_equals, R.id.key_tape);
        TapeActivity tape = open(main, TapeActivity.class);
        String html = tape.getIntent().getStringExtra("HTML");
        // Rows pair each operator with the number entered before it: 12 then +, 3 then =, and
        // TOTAL 15. Without DOTALL, .* stops at line ends, so the three rows must share one line
        // of the HTML.
        assertTrue(html, Pattern.compile("<td>\\+</td><td align=right>12</td>.*<td>=</td><td align=right>3</td>.*<td>TOTAL</td><td align=right>15</td>").matcher(html).find());
        assertEquals(html, shadowOf((WebView) tape.findViewById(R.id.tape_page)).getLastLoadDataWithBaseURL().data);

        tape.findViewById(R.id.tape_save).performClick();
        tape.findViewById(R.id.tape_email).performClick();
        // The email click starts a chooser; the ACTION_SEND Intent rides inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(tape).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(html, send.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.saved_files).performClick();
        ListView list = open(main, TapeListActivity.class).findViewById(R.id.tape_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The list's context is the TapeListActivity, which is where the item click leaves its
        // Intent.
        assertEquals(html, started((Activity) list.getContext(), TapeActivity.class).getStringExtra("HTML"));
        // The first saved_files click may already log open_saved_tapes, so the pattern needs one
        // after email_tape; DOTALL lets .* cross line breaks inside messages.
        assertTrue(log.toString(), Pattern.compile("save_tape.*email_tape.*open_saved_tapes", Pattern.DOTALL).matcher(log.toString()).find());
    }

    @Test
    public void longPressOpensTheKeysHelpPage() throws Exception {
        assertTrue(main.findViewById(R.id.key_feet).performLongClick());
        assertEquals("file:///android_asset/help/units.html", loadedUrl(open(main, HelpActivity.class)));
        int max = main.getResources().getInteger(R.integer.calculator_max_key_id);
        for (int code = 0; code <= max; code++) {
            // Every key code up to the maximum must have a help asset; a missing one makes open
            // throw and fails the test.
            main.getAssets().open("help/" + CalculatorHelper.getHelpFileName(main, code)).close();
        }

        // Past the last key with help the long press is left to the click.
        ((com.zenvavo.laurene.ui.view.UIButton) main.findViewById(R.id.key_feet)).setKeyCode(max + 1);
        // The long press is not consumed, so it returns false and starts no HelpActivity.
        assertFalse(main.findViewById(R.id.key_feet).performLongClick());
        assertNull(started(main, HelpActivity.class));
    }

    @Test
    public void drawerHelpAndLinksOpenTheirPages() {
        main.findViewById(R.id.help).performClick();
        assertEquals("file:///android_asset/help/index.html", loadedUrl(open(main, HelpActivity.class)));

        for (int id : new int[] {R.id.contact_us, R.id.website, R.id.other_apps}) {
            main.findViewById(id).performClick();
            HelpActivity help = open(main, HelpActivity.class);
            // Each link's page is whatever URL its Intent carries in "URL".
            assertEquals(help.getIntent().getStringExtra("URL"), loadedUrl(help));
        }

        // The demo videos go to an app that plays them.
        main.findViewById(R.id.demo_videos).performClick();
        HelpActivity help = open(main, HelpActivity.class);
        // HelpActivity finishes at once and hands the playlist link to another activity as its
        // data.
        assertTrue(help.isFinishing());
        assertEquals(Uri.parse(main.getString(R.string.youtube_playlist_link)), shadowOf(help).getNextStartedActivity().getData());
    }
}
