/*
 * Maps integer message codes to the display text of the calculator's operators, units,
 * annunciators and messages, through one shared instance. Each constant is an index into a single
 * string array, so a code's text is the array entry at that position. Codes and array order must
 * move together, because getMessage does no other lookup.
 */
package com.zenvavo.laurene.util;

/**
 * The words of the calculator core's annunciators, units and messages, by message code.
 */
public final class LanguageStrings {
    /**
     * The private constructor below makes this the only instance.
     */
    public static final LanguageStrings LANGUAGE_STRINGS = new LanguageStrings();

    public static final int NONE = 0;
    public static final int PLUS = 1;
    public static final int MINUS = 2;
    public static final int TIMES = 3;
    public static final int DIVIDE = 4;
    public static final int EQUALS = 5;
    public static final int TOTAL = 6;
    public static final int FEET = 7;
    public static final int INCH = 8;
    public static final int YDS = 9;
    public static final int METER = 10;
    public static final int CM = 11;
    public static final int MM = 12;
    public static final int ERROR = 13;
    public static final int DIM_ERROR = 14;
    public static final int MEMORY = 15;
    public static final int CONV = 16;
    public static final int STOR = 17;
    public static final int RCL = 18;
    public static final int SQUARE = 19;
    public static final int CUBIC = 20;
    /**
     * The density units follow in the order of CalcCore.setStackUnit 100 to 104.
     */
    public static final int DENSITY = 21;
    /**
     * Codes 22 to 25 have no constants of their own; DENSITY plus 1 to 4 reach the other four
     * density units, so SIN lands on index 26 right after them.
     */
    public static final int SIN = 26;
    public static final int COS = 27;
    public static final int TAN = 28;

    private static final String[] MESSAGES = {
            "", "+", "\u2212", "\u00d7", "\u00f7", "=", "TOTAL", "FEET", "INCH", "YDS", "M", "CM",
            "MM", "ERROR", "DIM ERROR", "MEM", "CONV", "STOR", "RCL", "SQ", "CU",
            "MT/m\u00b3", "kg/m\u00b3", "T/Yd\u00b3", "Lb/Yd\u00b3", "Lb/Ft\u00b3", "SIN", "COS", "TAN"};

    private LanguageStrings() {
    }

    public String getMessage(int code) {
        // The array holds 29 entries, so a code of 29 or a negative code gives the empty string
        // instead of throwing.
        return code >= 0 && code < MESSAGES.length ? MESSAGES[code] : "";
    }
}
