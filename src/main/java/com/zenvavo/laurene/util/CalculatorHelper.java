/*
 * Two lookups from a core key code, one for analytics names and one for help pages.
 * calculatorKeyForKeyCode checks the core's pending conversion state; getHelpFileName is a chain
 * of range tests whose order decides the result.
 */
package com.zenvavo.laurene.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zenvavo.laurene.Const;
import com.zenvavo.laurene.calccore.CalcCore;

/**
 * Maps the core's key codes to analytics keys and help pages.
 */
public final class CalculatorHelper {
    private CalculatorHelper() {
    }

    /**
     * Returns null for keys without an analytics name. Called before the key reaches the core, so
     * 7 and 9 after Conv are still read as cm and mm.
     */
    public static Const.CalculatorKey calculatorKeyForKeyCode(@NonNull Context context, int keyCode) {
        switch (keyCode) {
            case 7:
                // Keys 7 and 9 are named only while a conversion is pending; as plain digits they
                // return null.
                return CalcCore.isConvert() ? Const.CalculatorKey.Cm : null;
            case 9:
                return CalcCore.isConvert() ? Const.CalculatorKey.Mm : null;
            case 17:
                return Const.CalculatorKey.Fraction;
            case 24:
                return Const.CalculatorKey.Sine;
            case 25:
                return Const.CalculatorKey.Cos;
            case 26:
                return Const.CalculatorKey.Tan;
            case 30:
                return Const.CalculatorKey.Meter;
            case 35:
                return Const.CalculatorKey.Yds;
            case 36:
                return Const.CalculatorKey.Feet;
            case 37:
                return Const.CalculatorKey.Inch;
            case 66:
                return Const.CalculatorKey.Frac2;
            case 67:
                return Const.CalculatorKey.Frac4;
            case 68:
                return Const.CalculatorKey.Frac8;
            case 69:
                return Const.CalculatorKey.Frac16;
            default:
                return null;
        }
    }

    /**
     * The help page of a key, a bare file name.
     */
    public static String getHelpFileName(@NonNull Context context, int keyCode) {
        // The tests run in order: 15 lands here rather than in arithmetic, and any code of 9 or
        // below, negatives included, is a digit.
        if (keyCode <= 9 || keyCode == 15) return "digits.html";
        if (keyCode <= 14) return "arithmetic.html";
        // This test must stay before the 20 test, or 17 would fall into clear.html; codes of 66
        // and above always reach here.
        if (keyCode == 17 || keyCode >= 66) return "fractions.html";
        // 16 goes to the units page; 18 to 20 go to clear.
        if (keyCode <= 20) return keyCode == 16 ? "units.html" : "clear.html";
        if (keyCode <= 22) return "memory.html";
        if (keyCode == 23) return "tape.html";
        if (keyCode <= 26) return "trig.html";
        if (keyCode == 46) return "preferences.html";
        // Everything left, 27 to 65 except 46, goes to units, e.g. 30 or 37.
        return "units.html";
    }
}
