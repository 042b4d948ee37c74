/*
 * Runs MainActivity under Robolectric and checks CalcCore's display after key clicks, touch
 * gestures on the screen view, a key's log entry and a restart. press clicks keys found by their
 * text in the activity's _buttonMap, then idles the main looper so posted work has run before the
 * display is read. touch sends single motion events to _screenView at chosen times, so gestures
 * are timed exactly.
 */
package com.zenvavo.laurene.ui.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenvavo.laurene.calccore.CalcCore;
import com.zenvavo.laurene.ui.view.CalculatorKeyButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The calculator as Android starts it: keys clicked by their labels, the display's gestures, the
 * analytics of a key and the state kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Each test gets a new activity that has been created, started and resumed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private String press(String... labels) {
        for (String label : labels) {
            // Every button whose text matches is clicked, and an unknown label clicks nothing.
            for (CalculatorKeyButton key : controller.get()._buttonMap.values()) {
                if (key.getText().toString().equals(label)) key.performClick();
            }
        }
        shadowOf(getMainLooper()).idle();
        return CalcCore.getDisplayString();
    }

    private void touch(long time, int action, float x) {
        // Only x and the time vary; y stays 50. The event time doubles as the down time.
        controller.get()._screenView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 50, 0));
    }

    @Test
    public void keysCalculateAndEachErrorShowsForOneSecond() {
        assertEquals("15", press("1", "2", "+", "3", "="));
        assertEquals("ERROR", press("7", "÷", "0", "="));
        // A second error 600 ms later keeps its own full second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("ERROR", press("÷", "0", "="));
        // The second error started at 600 ms, so it is still shown 999 ms later and ends 1 ms
        // after that. It doesn't end at 1000 ms, where the first error's second would have ended.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals("ERROR", CalcCore.getDisplayString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        // The display returns to the 7 kept since the first division.
        assertEquals("7", CalcCore.getDisplayString());
    }

    @Test
    public void displaySwipeAndDoubleTapDeleteAndLongPressCopies() {
        press("1", "2", "3");
        long t = SystemClock.uptimeMillis();
        // A fast move right across the display, from 10 to 300 in 20 ms, deletes the last digit:
        // 123 becomes 12.
        touch(t, MotionEvent.ACTION_DOWN, 10);
        touch(t + 10, MotionEvent.ACTION_MOVE, 150);
        touch(t + 20, MotionEvent.ACTION_UP, 300);
        assertEquals("12", CalcCore.getDisplayString());

        t += 500;
        // Two taps 100 ms apart at one spot make a double tap, which also deletes a digit: 12
        // becomes 1.
        touch(t, MotionEvent.ACTION_DOWN, 100);
        touch(t + 10, MotionEvent.ACTION_UP, 100);
        touch(t + 100, MotionEvent.ACTION_DOWN, 100);
        touch(t + 110, MotionEvent.ACTION_UP, 100);
        assertEquals("1", CalcCore.getDisplayString());

        // The first wait separates the long press from the earlier taps. Holding down for a second
        // copies the display to the clipboard.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void keyPressIsLoggedUnderItsEventName() {
        press("Feet");
        // The log line carries the key's event name, feet_button for Feet.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("feet_button")));
    }

    @Test
    public void restartRestoresDisplayAndMemory() {
        press("1", "2", "Stor", "On/C", "3", "4");
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // press() with no labels only idles the looper and reads the display.
        assertEquals("34", press());
        // After the rebuild, On/C clears the entry 34 and Rcl brings back the stored 12.
        assertEquals("12", press("On/C", "Rcl"));
    }
}
