/*
 * Exercises CalcCore through its static entry points: it presses key codes one after another, then
 * reads the display string the core builds. setUp re-initialises and fully resets the core before
 * each test, because the state lives in the core and not in the test object. Preferences pass
 * through a ByteBuffer from allocatePreference. Context exports the core's state as byte arrays
 * and restores it.
 */
package com.zenvavo.laurene.calccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;

/**
 * The core's rules, driven by key codes as the keypad sends them.
 */
public class CalcCoreTest {
    /**
     * Codes for the keys other than digits. Digits are sent as their own value, 0 to 9, as
     * press(1, 2, ...) showing 12 proves.
     */
    private static final int PLUS = 10, DIVIDE = 13, EQUALS = 14, CONV = 16, FRACTION = 17,
            BACKSPACE = 18, CLEAR = 19, STOR = 21, RCL = 22, METER = 30, FEET = 36, INCH = 37;

    private static String press(int... keys) {
        for (int key : keys) CalcCore.KeyPress(key, true);
        // The display is read once, after the last key.
        return CalcCore.getDisplayString();
    }

    @Before
    public void setUp() {
        CalcCore.Init(0);
        CalcCore.TotalReset();
    }

    @Test
    public void arithmeticErrorBackspaceAndClear() {
        // 12 + 3 = 15.
        assertEquals("15", press(1, 2, PLUS, 3, EQUALS));
        assertEquals("ERROR", press(7, DIVIDE, 0, EQUALS));
        // The error is a one-second message. updateDisplay ends it, and the display returns to the
        // 7 typed before the division.
        assertTrue(CalcCore.is1sMessage());
        CalcCore.updateDisplay();
        assertEquals("7", CalcCore.getDisplayString());
        // Backspace drops the last digit typed: 123 becomes 12.
        assertEquals("12", press(1, 2, 3, BACKSPACE));
        assertEquals("0", press(CLEAR));
        // A length and a plain number can't be added.
        assertEquals("DIM ERROR", press(5, FEET, PLUS, 3, EQUALS));
    }

    @Test
    public void dimensionsFractionsAndConversions() {
        // 5 ft 6 in + 7 in is 5 ft 13 in, shown carried as 6 FEET 1 INCH.
        assertEquals("6 FEET 1 INCH", press(5, FEET, 6, INCH, PLUS, 7, INCH, EQUALS));
        // Two Clears reset the core. 3 INCH, then 1 FRACTION 2, enters the mixed number, which
        // shows before any equals.
        assertEquals("3-1/2 INCH", press(CLEAR, CLEAR, 3, INCH, 1, FRACTION, 2));
        // 1 foot in meters is 0.3048, and CONV followed by code 7 shows the same length as 30.48
        // CM.
        assertEquals("0.3048 M", press(CLEAR, 1, FEET, EQUALS, METER));
        assertEquals("30.48 CM", press(CONV, 7));
        // 5/3 inch shows to the default 1/16, then to 1/4 once the resolution preference is 1.
        assertEquals("1-11/16 INCH", press(CLEAR, 5, INCH, DIVIDE, 3, EQUALS));
        ByteBuffer buffer = CalcCore.allocatePreference();
        CalcCore.readPreferences("FractionalResolution", buffer, false);
        assertEquals(3, CalcCore.readPreferenceInt(buffer));
        // Writing the new resolution re-renders the current value: to the nearest 1/4, 1.667 is
        // 7/4, or 1-3/4.
        CalcCore.setPreference(buffer, 1);
        assertTrue(CalcCore.writePreferences("FractionalResolution", buffer));
        assertEquals("1-3/4 INCH", CalcCore.getDisplayString());
    }

    @Test
    public void clearKeepsMemoryAndLegacyModeClearsAll() {
        // Stor keeps 12 in memory while the two Clears reset the display to 0.
        assertEquals("0", press(1, 2, STOR, CLEAR, CLEAR));
        assertEquals("12", press(RCL));
        // A digit after Stor is a new entry, and the memory keeps the stored value.
        assertEquals("7", press(CLEAR, 4, 4, STOR, 3, PLUS, 4, EQUALS));
        assertEquals("44", press(RCL));
        // Clear first drops the typed entry only; in LegacyMode it drops the calculation too.
        assertEquals("12", press(CLEAR, 1, 2, PLUS, 3, CLEAR, EQUALS));
        ByteBuffer buffer = CalcCore.allocatePreference();
        assertEquals(4, CalcCore.readPreferences("LegacyMode", buffer, false));
        // With LegacyMode set to 1 and written, the same presses end at 0.
        CalcCore.setPreference(buffer, 1);
        assertTrue(CalcCore.writePreferences("LegacyMode", buffer));
        assertEquals("0", press(CLEAR, 1, 2, PLUS, 3, CLEAR, EQUALS));
    }

    @Test
    public void contextExportImportRoundTrip() {
        // The state to carry is a stored 4 INCH plus a pending 2 FEET + 1, which covers memory, a
        // pending operation and a partial entry.
        String shown = press(4, INCH, STOR, CLEAR, CLEAR, 2, FEET, PLUS, 1);
        byte[][] exported = new CalcCore.Context().exportContext();

        CalcCore.TotalReset();
        CalcCore.Context restored = new CalcCore.Context();
        // A reset core exports a first array of the same length, so that array's size doesn't
        // depend on the state.
        assertEquals(exported[0].length, restored.exportContext()[0].length);
        restored.updatewithdata(exported);
        restored.resetAndRestore(0);
        assertEquals(shown, CalcCore.getDisplayString());
        // INCH finishes the entry: 2 ft + 1 in. Adding the recalled 4 in gives 2 FEET 5 INCH,
        // which proves the memory came back too.
        assertEquals("2 FEET 1 INCH", press(INCH, EQUALS));
        assertEquals("2 FEET 5 INCH", press(PLUS, RCL, EQUALS));
    }

    @Test
    public void preferenceWritesKeepTheirDimension() {
        CalcCore.Context main = new CalcCore.Context();
        ByteBuffer stud = CalcCore.allocatePreference();
        // With true as the third argument, reading StudSpacing also puts its value on the display,
        // as 16 INCH shows. TrigMode returns -1 here.
        assertEquals(-1, CalcCore.readPreferences("TrigMode", stud, true));
        assertEquals(1, CalcCore.readPreferences("StudSpacing", stud, true));
        assertEquals("16 INCH", CalcCore.getDisplayString());
        press(7, EQUALS);
        // A plain 7 has no length, so the write is refused. 7 INCH is accepted.
        assertFalse(CalcCore.writePreferences("StudSpacing", stud));
        press(7, INCH, EQUALS);
        assertTrue(CalcCore.writePreferences("StudSpacing", stud));

        ByteBuffer density = CalcCore.allocatePreference();
        assertEquals(6, CalcCore.readPreferences("Density", density, true));
        press(2, FEET, EQUALS);
        // A length is refused for Density. setStackUnit(104) then gives the entry 100 the unit
        // shown as Lb/Ft³, which is accepted.
        assertFalse(CalcCore.writePreferences("Density", density));
        press(1, 0, 0);
        CalcCore.setStackUnit(104);
        assertEquals("100 Lb/Ft\u00b3", CalcCore.getDisplayString());
        assertTrue(CalcCore.writePreferences("Density", density));

        // A context takes the written preference, and only that one, without the live core.
        CalcCore.TotalReset();
        // main was made before any write and receives only the StudSpacing write. After restore,
        // StudSpacing reads 7 INCH, while Density reads 2400 kg/m³ rather than the 100 Lb/Ft³
        // written to the live core before the reset.
        main.writePreferences("StudSpacing", stud);
        main.restore();
        CalcCore.readPreferences("StudSpacing", stud, true);
        assertEquals("7 INCH", CalcCore.getDisplayString());
        CalcCore.readPreferences("Density", density, true);
        assertEquals("2400 kg/m\u00b3", CalcCore.getDisplayString());
    }
}
