/*
 * Runs a keypad calculator held entirely in static state. KeyPress turns key codes into typed
 * entries, unit parts and pending operations on one State, and the display methods read that State
 * back as text, annunciator or UnitModel values. Every value carries a dimension code (0 plain, 1
 * to 3 length, area, volume, or DENSITY) and a unit that only affects display, so compute checks
 * dimensions while the arithmetic runs on inches or kg/m³. Context snapshots the State as
 * fixed-size bytes so callers can swap whole calculations, and preferences travel through a
 * 16-byte ByteBuffer.
 */
package com.zenvavo.laurene.calccore;

import com.zenvavo.laurene.data.UnitModel;
import com.zenvavo.laurene.util.LanguageStrings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The calculator engine: a dimension calculator working in feet-inch-fractions, yards and metric
 * lengths. Lengths are kept in inches (areas and volumes in square and cubic inches) and
 * densities in kg/m³; a unit only chooses how a value is entered and shown.
 */
public final class CalcCore {
    //region Key codes
    public static final int KEY_PLUS = 10;
    public static final int KEY_MINUS = 11;
    public static final int KEY_TIMES = 12;
    public static final int KEY_DIVIDE = 13;
    public static final int KEY_EQUALS = 14;
    public static final int KEY_POINT = 15;
    public static final int KEY_CONV = 16;
    public static final int KEY_FRACTION = 17;
    public static final int KEY_BACKSPACE = 18;
    public static final int KEY_CLEAR = 19;
    public static final int KEY_LEGACY_CLEAR = 20;
    public static final int KEY_STOR = 21;
    public static final int KEY_RCL = 22;
    public static final int KEY_TAPE = 23;
    public static final int KEY_SIN = 24;
    public static final int KEY_COS = 25;
    public static final int KEY_TAN = 26;
    public static final int KEY_METER = 30;
    public static final int KEY_YDS = 35;
    public static final int KEY_FEET = 36;
    public static final int KEY_INCH = 37;
    public static final int KEY_PREFERENCES = 46;
    //endregion

    //region Units and dimensions
    private static final int PLAIN = 0;
    private static final int FEET = 1;
    private static final int INCH = 2;
    private static final int YARDS = 3;
    private static final int METERS = 4;
    private static final int CENTIMETERS = 5;
    private static final int MILLIMETERS = 6;
    /**
     * Inches per unit, by unit.
     */
    private static final double[] FACTOR = {1, 12, 1, 36, 1 / 0.0254, 1 / 2.54, 1 / 25.4};
    /**
     * Indexed by the unit codes PLAIN to MILLIMETERS, like FACTOR; word() uses it for every unit
     * below 100.
     */
    private static final int[] UNIT_WORD = {LanguageStrings.NONE, LanguageStrings.FEET, LanguageStrings.INCH,
            LanguageStrings.YDS, LanguageStrings.METER, LanguageStrings.CM, LanguageStrings.MM};
    /**
     * kg/m³ per density unit, for the units 100 to 104: MT/m³, kg/m³, T/Yd³, Lb/Yd³, Lb/Ft³.
     */
    private static final double[] DENSITY_FACTOR = {1000, 1, 907.18474 / 0.764554857984,
            0.45359237 / 0.764554857984, 0.45359237 / 0.028316846592};
    /**
     * Kept outside 0 to 3, so compute's sums and differences of length dimensions (at most 3 + 3 =
     * 6) can never produce it by accident.
     */
    private static final int DENSITY = 10;
    //endregion

    //region Preference table
    private static final String[] PREF_KEYS = {"FractionalResolution", "HapticFeedback", "LegacyMode",
            "FastFractionsMode", "StudSpacing", "WastePercent", "Density"};
    /**
     * 3 a number, 4 a toggle, 1 a length (keypad view 1), 5 a plain number (view 2), 6 a density
     * (view 3).
     */
    private static final int[] PREF_TYPES = {3, 4, 4, 4, 1, 5, 6};
    /**
     * Checked only for number and toggle preferences; FractionalResolution 0 to 5 gives format
     * denominators from 2 to 64.
     */
    private static final int[] PREF_MAX = {5, 1, 1, 1, 0, 0, 0};
    /**
     * The dimension the shown value must have before writePreferences takes it: StudSpacing needs
     * a length, WastePercent a plain number, Density a DENSITY.
     */
    private static final int[] PREF_DIMS = {0, 0, 0, 0, 1, 0, DENSITY};
    /**
     * Stored in base units: StudSpacing 16 is inches, and Density 2400 is kg/m³, shown in unit 101
     * (kg/m³).
     */
    private static final double[] PREF_DEFAULTS = {3, 1, 0, 0, 16, 10, 2400};
    private static final int[] PREF_DEFAULT_UNITS = {PLAIN, PLAIN, PLAIN, PLAIN, INCH, PLAIN, 101};
    private static final int RESOLUTION = 0;
    private static final int LEGACY_MODE = 2;
    //endregion

    private static final int TAPE_SIZE = 50;
    /**
     * toBytes writes 1320 bytes of fixed fields plus one byte per character of the entry strings,
     * then pads with zeros up to this length.
     */
    private static final int CONTEXT_SIZE = 2048;

    /**
     * The whole state of a calculation, which a Context saves and restores.
     */
    private static final class State {
        /**
         * Only model 2 accepts the sin, cos and tan keys.
         */
        int model;
        // The shown register and the left operand of the pending operator.
        double x;
        /**
         * Dimension and unit codes of x; yDim and yUnit play the same role for y.
         */
        int xDim;
        int xUnit;
        double y;
        int yDim;
        int yUnit;
        /**
         * Key code of the pending operator, or 0 when none is pending.
         */
        int op;
        /**
         * True once x holds a value entered, computed or recalled since the last operator, so the
         * next operator runs compute instead of only replacing the pending one.
         */
        boolean newOperand;
        // The entry being typed: up to three parts with units, then the current number, which
        // after the fraction key is numerator "/" digits.
        boolean entering;
        /**
         * Digit keys stop adding at 10 characters.
         */
        String digits = "";
        boolean fraction;
        String numerator = "";
        /**
         * Number of used slots in partDigits and partUnits, 0 to 3. A part is a number closed by a
         * unit key, possibly a mixed fraction such as 3-1/2.
         */
        int parts;
        final String[] partDigits = {"", "", ""};
        final int[] partUnits = new int[3];
        // Pending second functions.
        boolean conv;
        boolean stor;
        boolean rcl;
        // The memory is slot 0; the other slots keep the exported context's size.
        final double[] memory = new double[10];
        final int[] memoryDim = new int[10];
        final int[] memoryUnit = new int[10];
        /**
         * Entries in use, 0 to TAPE_SIZE; once full, record shifts every array left by one.
         */
        int tapeCount;
        final double[] tapeValue = new double[TAPE_SIZE];
        final int[] tapeDim = new int[TAPE_SIZE];
        final int[] tapeUnit = new int[TAPE_SIZE];
        /**
         * The message code from annunc for the key that recorded each entry.
         */
        final int[] tapeAnnunc = new int[TAPE_SIZE];
        /**
         * Cloned so that changing one State's preferences never touches the shared defaults.
         */
        final double[] prefValue = PREF_DEFAULTS.clone();
        final int[] prefUnit = PREF_DEFAULT_UNITS.clone();

        /**
         * Leaves entering, x and the pending operator as they are.
         */
        void clearEntry() {
            digits = "";
            numerator = "";
            fraction = false;
            parts = 0;
        }

        /**
         * Leaves y, memory, tape, preferences and the model untouched, so Clear keeps stored
         * values and settings.
         */
        void clearCalculation() {
            x = 0;
            xDim = PLAIN;
            xUnit = PLAIN;
            op = 0;
            newOperand = false;
            entering = false;
            clearEntry();
            conv = false;
            stor = false;
            rcl = false;
        }

        /**
         * The write order is the format: fromBytes must read the same fields in the same order, so
         * a field added here must be added there at the same place.
         */
        byte[] toBytes() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeInt(model);
                out.writeDouble(x);
                out.writeInt(xDim);
                out.writeInt(xUnit);
                out.writeDouble(y);
                out.writeInt(yDim);
                out.writeInt(yUnit);
                out.writeInt(op);
                out.writeBoolean(newOperand);
                out.writeBoolean(entering);
                out.writeUTF(digits);
                out.writeBoolean(fraction);
                out.writeUTF(numerator);
                out.writeInt(parts);
                for (int i = 0; i < 3; i++) {
                    out.writeUTF(partDigits[i]);
                    out.writeInt(partUnits[i]);
                }
                out.writeBoolean(conv);
                out.writeBoolean(stor);
                out.writeBoolean(rcl);
                for (int i = 0; i < 10; i++) {
                    out.writeDouble(memory[i]);
                    out.writeInt(memoryDim[i]);
                    out.writeInt(memoryUnit[i]);
                }
                out.writeInt(tapeCount);
                for (int i = 0; i < TAPE_SIZE; i++) {
                    out.writeDouble(tapeValue[i]);
                    out.writeInt(tapeDim[i]);
                    out.writeInt(tapeUnit[i]);
                    out.writeInt(tapeAnnunc[i]);
                }
                for (int i = 0; i < PREF_KEYS.length; i++) {
                    out.writeDouble(prefValue[i]);
                    out.writeInt(prefUnit[i]);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Every export has the same length, as SettingsActivity.restoreContext checks.
            return Arrays.copyOf(bytes.toByteArray(), CONTEXT_SIZE);
        }

        /**
         * Reads the fields in toBytes order and ignores the zero padding after them; data too
         * short for the fields ends in EOFException, rethrown as IllegalStateException.
         */
        static State fromBytes(byte[] data) {
            State st = new State();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                st.model = in.readInt();
                st.x = in.readDouble();
                st.xDim = in.readInt();
                st.xUnit = in.readInt();
                st.y = in.readDouble();
                st.yDim = in.readInt();
                st.yUnit = in.readInt();
                st.op = in.readInt();
                st.newOperand = in.readBoolean();
                st.entering = in.readBoolean();
                st.digits = in.readUTF();
                st.fraction = in.readBoolean();
                st.numerator = in.readUTF();
                st.parts = in.readInt();
                for (int i = 0; i < 3; i++) {
                    st.partDigits[i] = in.readUTF();
                    st.partUnits[i] = in.readInt();
                }
                st.conv = in.readBoolean();
                st.stor = in.readBoolean();
                st.rcl = in.readBoolean();
                for (int i = 0; i < 10; i++) {
                    st.memory[i] = in.readDouble();
                    st.memoryDim[i] = in.readInt();
                    st.memoryUnit[i] = in.readInt();
                }
                st.tapeCount = in.readInt();
                for (int i = 0; i < TAPE_SIZE; i++) {
                    st.tapeValue[i] = in.readDouble();
                    st.tapeDim[i] = in.readInt();
                    st.tapeUnit[i] = in.readInt();
                    st.tapeAnnunc[i] = in.readInt();
                }
                for (int i = 0; i < PREF_KEYS.length; i++) {
                    st.prefValue[i] = in.readDouble();
                    st.prefUnit[i] = in.readInt();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return st;
        }

        /**
         * Numbers go in as an int at 0; other preferences as the value at 0 and the unit at 8.
         */
        void writePreference(int index, ByteBuffer buffer) {
            // Number and toggle preferences travel as whole ints. The others use 12 of the 16
            // bytes that allocatePreference gives.
            if (isNumberType(index)) {
                buffer.putInt(0, (int) prefValue[index]);
            } else {
                buffer.putDouble(0, prefValue[index]);
                buffer.putInt(8, prefUnit[index]);
            }
        }

        /**
         * Uses absolute offsets, so the buffer's position never matters.
         */
        void readPreference(int index, ByteBuffer buffer) {
            if (isNumberType(index)) {
                prefValue[index] = buffer.getInt(0);
            } else {
                prefValue[index] = buffer.getDouble(0);
                prefUnit[index] = buffer.getInt(8);
            }
        }
    }

    /**
     * A saved calculator state. LaureneApplication stacks them; the bottom one is the main
     * calculator's.
     */
    public static class Context {
        private byte[] data;

        /**
         * Captures whatever CalcCore state is live when the Context is constructed.
         */
        public Context() {
            data = state.toBytes();
        }

        /**
         * Call this before another context takes over the static state; otherwise changes made
         * since the last save are lost on restore.
         */
        public void save() {
            data = state.toBytes();
        }

        public void restore() {
            // Replaces the whole live State, including model, memory, tape and preferences, with a
            // fresh decode, so later key presses never modify data.
            state = State.fromBytes(data);
        }

        /**
         * Clears the live calculation, keeping memory, tape and preferences, and saves it here.
         */
        public void clear() {
            state.clearCalculation();
            save();
        }

        public byte[][] exportContext() {
            // Returned as a single part holding a copy, so callers can't alter data in place.
            return new byte[][]{data.clone()};
        }

        public void updatewithdata(byte[][] parts) {
            // Only the first part is kept, and it must be bytes that fromBytes can decode when
            // restore or writePreferences next reads them.
            data = parts[0].clone();
        }

        public void resetAndRestore(int mode) {
            // Init clears the one-second message first; restore then replaces the whole State with
            // the saved one.
            Init(mode);
            restore();
        }

        /**
         * Writes a preference, in the buffer form CalcCore.writePreferences leaves, into this saved
         * state only.
         */
        public void writePreferences(String key, ByteBuffer buffer) {
            int index = prefIndex(key);
            if (index < 0) return;
            // Decodes the saved bytes, changes the one preference and re-encodes them. The live
            // State and the shown value are left alone.
            State saved = State.fromBytes(data);
            saved.readPreference(index, buffer);
            data = saved.toBytes();
        }
    }

    /**
     * One State shared by every caller; Context objects swap it in and out.
     */
    private static State state = new State();
    /**
     * A nonzero message code is shown instead of the value until the next key or updateDisplay.
     */
    private static int message;
    /**
     * Set by the Tape and Preferences keys for callers to act on; only resetTapeorPref and
     * TotalReset clear them.
     */
    private static boolean tape;
    private static boolean preferences;
    /**
     * Set on each KeyPress; record writes to the tape only when the key came from the main keypad.
     */
    private static boolean recording;
    private static int tapeIndex;
    // The value of the entry, as computeEntry leaves it.
    private static double entryValue;
    /**
     * entryDim is 1 when any unit part was typed and PLAIN otherwise; entryUnit is the first
     * part's unit.
     */
    private static int entryDim;
    private static int entryUnit;

    private CalcCore() {
    }

    /**
     * Sets the model (0, or 2 for TrigMode, which adds sin, cos and tan) and clears the
     * calculation.
     */
    public static void Init(int model) {
        state.model = model;
        state.clearCalculation();
        // Memory, tape and preferences survive Init; TotalReset is what clears them.
        message = 0;
    }

    public static int getModel() {
        return state.model;
    }

    /**
     * Everything but the model back to its defaults: memory, tape and preferences too.
     */
    public static void TotalReset() {
        int model = state.model;
        // A fresh State brings back the default preferences, an empty tape and zeroed memory.
        state = new State();
        state.model = model;
        message = 0;
        resetTapeorPref();
    }

    public static void KeyPress(int key, boolean fromMainKeypad) {
        // Clearing the message here makes an error last only until the next key.
        message = 0;
        recording = fromMainKeypad;
        State s = state;
        if (s.conv) {
            s.conv = false;
            // After Conv, digits 7 and 9 select centimeters and millimeters. Any other key cancels
            // Conv and is handled as usual.
            if (key == 7 || key == 9) {
                unitKey(key == 7 ? CENTIMETERS : MILLIMETERS);
                return;
            }
        }
        // Stor and Rcl show until the next key.
        s.stor = false;
        s.rcl = false;
        // Codes 0 to 9 are the digits themselves. The first digit of an entry starts a new one.
        if (key >= 0 && key <= 9) {
            startEntry();
            if (s.digits.length() < 10) s.digits += key;
            return;
        }
        switch (key) {
            case KEY_PLUS:
            case KEY_MINUS:
            case KEY_TIMES:
            case KEY_DIVIDE:
                // An unreadable entry stops here, with the error already shown.
                if (!finishEntry()) return;
                // The operand is recorded only when it is new, so pressing + then × just swaps the
                // pending operator without adding a tape entry.
                if (s.op == 0 || s.newOperand) record(key);
                // Evaluation chains left to right with no precedence: 2 + 3 × computes 5 before ×
                // is taken. A failed compute has already cleared op.
                if (s.op != 0 && s.newOperand && !compute()) return;
                s.y = s.x;
                s.yDim = s.xDim;
                s.yUnit = s.xUnit;
                s.op = key;
                s.newOperand = false;
                break;
            case KEY_EQUALS:
                if (!finishEntry()) return;
                // With nothing pending, = only finishes the entry. Otherwise the tape gets the
                // second operand marked = and then the result marked by annunc(0). Since x still
                // holds the left operand, 2 + = gives 4.
                if (s.op != 0) {
                    record(KEY_EQUALS);
                    if (!compute()) return;
                    record(0);
                    s.op = 0;
                }
                break;
            case KEY_POINT:
                startEntry();
                // Ignored while typing a denominator or after an earlier point; a leading point
                // becomes "0.", so . 5 reads 0.5.
                if (!s.fraction && !s.digits.contains(".")) s.digits = (s.digits.isEmpty() ? "0" : s.digits) + ".";
                break;
            case KEY_CONV:
                s.conv = true;
                break;
            case KEY_FRACTION:
                // Needs a typed whole number: its digits become the numerator and the following
                // digits the denominator, so 1 / 2 reads as 1/2.
                if (s.entering && !s.fraction && !s.digits.isEmpty() && !s.digits.contains(".")) {
                    s.numerator = s.digits;
                    s.digits = "";
                    s.fraction = true;
                }
                break;
            case KEY_BACKSPACE:
                backspace();
                break;
            case KEY_CLEAR:
                // LegacyMode makes this the legacy clear; otherwise a typed entry goes first.
                if (s.prefValue[LEGACY_MODE] == 0 && s.entering
                        && (s.parts > 0 || s.fraction || !s.digits.isEmpty())) {
                    s.clearEntry();
                    break;
                }
                // fall through
            case KEY_LEGACY_CLEAR:
                s.clearCalculation();
                break;
            case KEY_STOR:
                // The entry is finished first, so the typed value, not the previous x, goes to
                // memory.
                if (!finishEntry()) return;
                store();
                s.stor = true;
                break;
            case KEY_RCL:
                recall();
                s.rcl = true;
                break;
            case KEY_TAPE:
                tape = true;
                break;
            case KEY_PREFERENCES:
                preferences = true;
                break;
            case KEY_SIN:
            case KEY_COS:
            case KEY_TAN:
                // These keys do nothing on model 0. The argument is in degrees, so 30 sin shows
                // 0.5, and it must be a plain number.
                if (s.model != 2 || !finishEntry()) return;
                if (s.xDim != PLAIN) {
                    error(LanguageStrings.DIM_ERROR);
                    return;
                }
                double radians = Math.toRadians(s.x);
                s.x = key == KEY_SIN ? Math.sin(radians) : key == KEY_COS ? Math.cos(radians) : Math.tan(radians);
                // The result counts as a new operand, so a pending operator will use it.
                s.newOperand = true;
                break;
            case KEY_METER:
                unitKey(METERS);
                break;
            case KEY_YDS:
                unitKey(YARDS);
                break;
            case KEY_FEET:
                unitKey(FEET);
                break;
            case KEY_INCH:
                unitKey(INCH);
                break;
        }
    }

    /**
     * Ends a one-second message, so the display shows the calculator again.
     */
    public static void updateDisplay() {
        message = 0;
    }

    /**
     * The main line of the display as a user reads it, e.g. "6 FEET 1-1/2 INCH".
     */
    public static String getDisplayString() {
        State s = state;
        if (message != 0) return LanguageStrings.LANGUAGE_STRINGS.getMessage(message);
        // A finished value is formatted with single spaces.
        if (!s.entering) return format(s.x, s.xDim, s.xUnit, 1);
        StringBuilder text = new StringBuilder();
        String current = s.fraction ? s.numerator + "/" + s.digits : s.digits;
        for (int i = 0; i < s.parts; i++) {
            text.append(s.partDigits[i]);
            // A fraction typed after the last part belongs to that part's unit (inches after feet).
            if (s.fraction && i == s.parts - 1 && s.partUnits[i] != FEET) {
                text.append('-').append(current);
                current = "";
            }
            text.append(' ').append(word(s.partUnits[i])).append(' ');
        }
        text.append(current);
        String shown = text.toString().trim();
        // After Clear removes a typed entry, entering stays true with nothing typed, and the
        // display shows 0.
        return shown.isEmpty() ? "0" : shown;
    }

    /**
     * The status line: memory in use, pending Conv, Stor or Rcl, and the pending operator.
     */
    public static String getAnnunciator() {
        State s = state;
        StringBuilder text = new StringBuilder();
        for (double value : s.memory) {
            // Any nonzero slot lights the memory word, though Stor and Rcl use only slot 0.
            if (value != 0) {
                text.append(LanguageStrings.LANGUAGE_STRINGS.getMessage(LanguageStrings.MEMORY)).append(' ');
                break;
            }
        }
        if (s.conv) text.append(LanguageStrings.LANGUAGE_STRINGS.getMessage(LanguageStrings.CONV)).append(' ');
        if (s.stor) text.append(LanguageStrings.LANGUAGE_STRINGS.getMessage(LanguageStrings.STOR)).append(' ');
        if (s.rcl) text.append(LanguageStrings.LANGUAGE_STRINGS.getMessage(LanguageStrings.RCL)).append(' ');
        if (s.op != 0) text.append(LanguageStrings.LANGUAGE_STRINGS.getMessage(annunc(s.op)));
        return text.toString().trim();
    }

    public static boolean is1sMessage() {
        return message != 0;
    }

    public static boolean isPreferences() {
        return preferences;
    }

    public static boolean isTape() {
        return tape;
    }

    public static boolean isConvert() {
        return state.conv;
    }

    public static void resetTapeorPref() {
        tape = false;
        preferences = false;
    }

    public static void clearConvert() {
        state.conv = false;
    }

    public static void clearStore() {
        state.stor = false;
    }

    public static void clearRecall() {
        state.rcl = false;
    }

    public static int numEntriesTape() {
        return state.tapeCount;
    }

    /**
     * Makes entry index what new UnitModel(true) reads.
     */
    public static boolean readTape(int index) {
        // An index out of range leaves tapeIndex as it was.
        if (index < 0 || index >= state.tapeCount) return false;
        tapeIndex = index;
        return true;
    }

    public static int tapeUAnnunc(int index) {
        return index >= 0 && index < state.tapeCount ? state.tapeAnnunc[index] : LanguageStrings.NONE;
    }

    /**
     * Gives the shown value a density unit (100 to 104): a plain number is taken in that unit, a
     * density is shown in it.
     */
    public static void setStackUnit(int unit) {
        State s = state;
        // Codes outside 100 to 104 are ignored, and an unreadable entry stops here with the error
        // shown.
        if (unit < 100 || unit > 104 || !finishEntry()) return;
        if (s.xDim == PLAIN) {
            // A plain number is taken as given in the chosen unit and converted to kg/m³; for
            // example, 2.4 in unit 100 becomes 2400.
            s.x *= DENSITY_FACTOR[unit - 100];
            s.xDim = DENSITY;
        } else if (s.xDim != DENSITY) {
            error(LanguageStrings.DIM_ERROR);
            return;
        }
        // A density is already stored in kg/m³, so only its display unit changes.
        s.xUnit = unit;
    }

    //region Preferences
    public static ByteBuffer allocatePreference() {
        return ByteBuffer.allocate(16);
    }

    /**
     * Returns the preference's type (-1 for a key the core doesn't hold) and puts its value in the
     * buffer; with load, a preference with a unit also becomes the shown value.
     */
    public static int readPreferences(String key, ByteBuffer buffer, boolean load) {
        int index = prefIndex(key);
        if (index < 0) return -1;
        State s = state;
        // The buffer is filled for every key the core holds. load affects only types 1, 5 and 6,
        // which have a shown value.
        s.writePreference(index, buffer);
        if (load && !isNumberType(index)) {
            // The preference becomes a finished shown value, so the keypad can edit it and
            // writePreferences can take it back.
            s.entering = false;
            s.x = s.prefValue[index];
            s.xDim = PREF_DIMS[index];
            s.xUnit = s.prefUnit[index];
        }
        return PREF_TYPES[index];
    }

    public static int readPreferenceInt(ByteBuffer buffer) {
        return buffer.getInt(0);
    }

    public static void setPreference(ByteBuffer buffer, int value) {
        buffer.putInt(0, value);
    }

    /**
     * A number is taken from the buffer; any other preference from the shown value, which must
     * have the preference's dimension, and is then left in the buffer. Returns false if refused.
     */
    public static boolean writePreferences(String key, ByteBuffer buffer) {
        int index = prefIndex(key);
        if (index < 0) return false;
        State s = state;
        if (isNumberType(index)) {
            int value = buffer.getInt(0);
            // A toggle accepts 0 or 1, and FractionalResolution accepts 0 to 5.
            if (value < 0 || value > PREF_MAX[index]) return false;
        } else {
            // A value still being typed is refused, so the entry must be finished (for example
            // with =) and have the preference's dimension.
            if (s.entering || s.xDim != PREF_DIMS[index]) return false;
            buffer.putDouble(0, s.x);
            buffer.putInt(8, s.xUnit);
        }
        // Both paths store through the buffer, so the int and double layouts live only in
        // readPreference.
        s.readPreference(index, buffer);
        return true;
    }
    //endregion

    //region Display values
    /**
     * Fills a UnitModel with the shown value, or with the tape entry readTape chose.
     */
    public static void readValue(UnitModel model, boolean fromTape) {
        State s = state;
        // Relies on readTape having set tapeIndex; no check is made here.
        if (fromTape) {
            model.value = s.tapeValue[tapeIndex];
            model.dimension = s.tapeDim[tapeIndex];
            model.unit = s.tapeUnit[tapeIndex];
        } else if (s.entering && computeEntry()) {
            model.value = entryValue;
            model.dimension = entryDim;
            model.unit = entryUnit;
        } else {
            model.value = s.x;
            model.dimension = s.xDim;
            model.unit = s.xUnit;
        }
    }

    /**
     * A value as a user reads it, its parts apart by spaces (at least one). Feet and inches are
     * rounded to the fractional resolution.
     */
    public static String format(double value, int dimension, int unit, int spaces) {
        // Makes spaces copies of a space, never fewer than one.
        String gap = new String(new char[Math.max(1, spaces)]).replace('\0', ' ');
        if (dimension == DENSITY) {
            // Densities are divided back into their unit; 2400 in unit 100 shows as 2.4.
            return decimal(value / DENSITY_FACTOR[unit - 100], 4) + gap + word(unit);
        }
        // Plain numbers get 8 decimal places; non-fraction lengths, areas and volumes get 4.
        if (dimension == PLAIN) return decimal(value, 8);
        if (dimension == 1 && (unit == FEET || unit == INCH)) {
            // A resolution r gives a denominator of 2^(r+1): the default 3 gives 16ths, and 5
            // gives 64ths.
            long denominator = 2L << (int) state.prefValue[RESOLUTION];
            // Counting in fraction units means rounding happens once. For example, 73.5 inches at
            // 16ths is 1176 units: 6 feet of 192 units each, 24 left, whole 1, numerator 8,
            // reduced by gcd 8, giving 6 FEET 1-1/2 INCH.
            long units = Math.round(Math.abs(value) * denominator);
            // Inch units never carry into feet.
            long perFoot = unit == FEET ? 12 * denominator : Long.MAX_VALUE;
            long feet = units / perFoot;
            long rest = units % perFoot;
            long whole = rest / denominator;
            long numerator = rest % denominator;
            // Feet show when there are any, or when nothing else would, so zero reads 0 FEET and 6
            // inches reads 6 INCH.
            boolean showFeet = unit == FEET && (feet != 0 || rest == 0);
            // The sign is taken from the rounded amount, so a tiny negative that rounds to zero
            // never shows as -0.
            StringBuilder text = new StringBuilder(units != 0 && value < 0 ? "-" : "");
            if (showFeet) text.append(feet).append(gap).append(word(FEET));
            if (rest != 0 || !showFeet) {
                if (showFeet) text.append(gap);
                // A lone fraction drops the whole part, so half an inch reads 1/2 INCH while zero
                // reads 0 INCH.
                if (whole != 0 || numerator == 0) text.append(whole);
                if (numerator != 0) {
                    long divisor = gcd(numerator, denominator);
                    if (whole != 0) text.append('-');
                    text.append(numerator / divisor).append('/').append(denominator / divisor);
                }
                text.append(gap).append(word(INCH));
            }
            return text.toString();
        }
        // Areas and volumes get the square or cubic word and are divided by the unit factor raised
        // to the dimension; 144 square inches in FEET is 144 / 12² = 1.
        String prefix = dimension == 2 ? word(-LanguageStrings.SQUARE) + gap
                : dimension == 3 ? word(-LanguageStrings.CUBIC) + gap : "";
        return decimal(value / Math.pow(FACTOR[unit], dimension), 4) + gap + prefix + word(unit);
    }
    //endregion

    //region Private methods
    private static int prefIndex(String key) {
        return Arrays.asList(PREF_KEYS).indexOf(key);
    }

    private static boolean isNumberType(int index) {
        // Number and toggle preferences travel as ints and never come from the shown value.
        return PREF_TYPES[index] == 3 || PREF_TYPES[index] == 4;
    }

    /**
     * The word of a unit; a negative argument is a message code.
     */
    private static String word(int unit) {
        // Density units map to consecutive message codes starting at LanguageStrings.DENSITY, so
        // unit 102 uses DENSITY + 2.
        int code = unit < 0 ? -unit : unit >= 100 ? LanguageStrings.DENSITY + unit - 100 : UNIT_WORD[unit];
        return LanguageStrings.LANGUAGE_STRINGS.getMessage(code);
    }

    private static String decimal(double value, int places) {
        // Rounds half up from the double's decimal form, then strips trailing zeros; toPlainString
        // avoids exponent notation, so 2.50000 prints as 2.5.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static long gcd(long a, long b) {
        // Euclid's algorithm; format calls it with a nonzero numerator and a power of two.
        return b == 0 ? a : gcd(b, a % b);
    }

    private static int annunc(int key) {
        switch (key) {
            case KEY_PLUS:
                return LanguageStrings.PLUS;
            case KEY_MINUS:
                return LanguageStrings.MINUS;
            case KEY_TIMES:
                return LanguageStrings.TIMES;
            case KEY_DIVIDE:
                return LanguageStrings.DIVIDE;
            case KEY_EQUALS:
                return LanguageStrings.EQUALS;
            default:
                // Any other key, including 0 for a result, reads as the total.
                return LanguageStrings.TOTAL;
        }
    }

    private static void error(int code) {
        State s = state;
        // The message shows until the next key, and any typed entry is dropped.
        message = code;
        // The display comes back with the left operand of the failed operation.
        if (s.op != 0) {
            s.x = s.y;
            s.xDim = s.yDim;
            s.xUnit = s.yUnit;
        }
        s.op = 0;
        s.entering = false;
        s.clearEntry();
    }

    private static void startEntry() {
        State s = state;
        // Only the first key of an entry resets it and marks the coming value as a new operand.
        if (!s.entering) {
            s.entering = true;
            s.newOperand = true;
            s.clearEntry();
        }
    }

    /**
     * Reads "3", "2.5", "1/2" or "3-1/2"; NaN for a fraction without a denominator.
     */
    private static double parse(String text) {
        int slash = text.indexOf('/');
        // An empty string counts as 0, so a missing whole part or numerator adds nothing.
        if (slash < 0) return text.isEmpty() ? 0 : Double.parseDouble(text);
        int dash = text.indexOf('-');
        // For "3-1/2": slash is 3, dash is 1, the denominator is 2, the whole is 3 and the
        // numerator is 1, giving 3.5. Without a dash, the whole part is the empty string.
        double denominator = parse(text.substring(slash + 1));
        // A zero or empty denominator, as in 1/ or 1/0, gives NaN, which computeEntry reports as
        // unreadable.
        if (denominator == 0) return Double.NaN;
        return parse(text.substring(0, Math.max(dash, 0))) + parse(text.substring(dash + 1, slash)) / denominator;
    }

    private static boolean computeEntry() {
        State s = state;
        double value = 0;
        int unit = PLAIN;
        for (int i = 0; i < s.parts; i++) {
            // Each part is converted to inches with its own unit; the entry keeps the first part's
            // unit for display.
            value += parse(s.partDigits[i]) * FACTOR[s.partUnits[i]];
            if (unit == PLAIN) unit = s.partUnits[i];
        }
        // A number typed after the last part has that part's unit, or inches after feet.
        int last = s.parts > 0 ? s.partUnits[s.parts - 1] : PLAIN;
        // For 6 FEET then 3, this gives 6 × 12 + 3 × 1 = 75 inches, shown in feet. With no parts
        // the factor is 1 and the number stays plain.
        value += parse(s.fraction ? s.numerator + "/" + s.digits : s.digits) * FACTOR[last == FEET ? INCH : last];
        entryValue = value;
        entryUnit = unit;
        entryDim = unit == PLAIN ? PLAIN : 1;
        return !Double.isNaN(value);
    }

    /**
     * Puts a typed entry into the shown register. False (with the error shown) if it can't be read.
     */
    private static boolean finishEntry() {
        State s = state;
        // With nothing typed, x is kept and the call succeeds.
        if (!s.entering) return true;
        if (!computeEntry()) {
            error(LanguageStrings.ERROR);
            return false;
        }
        s.entering = false;
        s.clearEntry();
        s.x = entryValue;
        s.xDim = entryDim;
        s.xUnit = entryUnit;
        return true;
    }

    private static void unitKey(int unit) {
        State s = state;
        if (s.entering) {
            // A unit key does nothing with no number typed, including right after the fraction
            // key.
            if (s.digits.isEmpty()) return;
            String number = s.fraction ? s.numerator + "/" + s.digits : s.digits;
            // A fraction with the last part's unit joins that part, as in 3-1/2 INCH.
            if (s.fraction && s.parts > 0 && s.partUnits[s.parts - 1] == unit) {
                // 3 INCH followed by 1/2 INCH makes the part "3-1/2", which parse reads as 3.5.
                s.partDigits[s.parts - 1] += "-" + number;
            } else if (s.parts < 3) {
                s.partDigits[s.parts] = number;
                s.partUnits[s.parts++] = unit;
            } else {
                // A fourth unit part is refused, and the typed number stays in place.
                return;
            }
            s.digits = "";
            s.numerator = "";
            s.fraction = false;
        } else if (s.xDim == PLAIN) {
            // A unit key on a plain result gives it that unit; on a length it converts.
            s.x *= FACTOR[unit];
            // A plain 2 followed by FEET becomes 24 inches shown in feet.
            s.xDim = 1;
            s.xUnit = unit;
        } else if (s.xDim != DENSITY) {
            // Lengths, areas and volumes keep their inch value and change only their unit, which
            // converts the display.
            s.xUnit = unit;
        } else {
            // Densities change unit only through setStackUnit.
            error(LanguageStrings.DIM_ERROR);
        }
    }

    private static void backspace() {
        State s = state;
        // Only a typed entry can be edited; a finished value is left alone.
        if (!s.entering) return;
        if (!s.digits.isEmpty()) {
            s.digits = s.digits.substring(0, s.digits.length() - 1);
        } else if (s.fraction) {
            s.fraction = false;
            s.digits = s.numerator;
            s.numerator = "";
        } else if (s.parts > 0) {
            // The last unit goes; its number, or its fraction, is typed again.
            String part = s.partDigits[--s.parts];
            int slash = part.indexOf('/');
            int dash = part.indexOf('-');
            if (slash < 0) {
                s.digits = part;
            } else {
                s.fraction = true;
                s.numerator = part.substring(dash + 1, slash);
                s.digits = part.substring(slash + 1);
                // For the part "3-1/2" INCH, numerator 1 and digits 2 return to typing with
                // fraction on, and "3" goes back as a part whose INCH unit is still in partUnits
                // at that slot.
                if (dash > 0) s.partDigits[s.parts++] = part.substring(0, dash);
            }
        }
    }

    /**
     * x = y op x, checking dimensions: + and − need equal ones, × adds them up to volumes, ÷
     * subtracts them; a density only scales by plain numbers.
     */
    private static boolean compute() {
        State s = state;
        int left = s.yDim;
        int right = s.xDim;
        int dimension;
        double result;
        switch (s.op) {
            case KEY_PLUS:
            case KEY_MINUS:
                // Mixing dimensions fails: 5 FEET + 2 gives DIM_ERROR.
                dimension = left == right ? left : -1;
                result = s.op == KEY_PLUS ? s.y + s.x : s.y - s.x;
                break;
            case KEY_TIMES:
                // A density times a plain number stays a density, and times anything else it
                // fails. Lengths add dimensions: length times area is a volume (1 + 2 = 3), while
                // area times area (4) is rejected below.
                dimension = left == DENSITY || right == DENSITY
                        ? (left == PLAIN || right == PLAIN ? DENSITY : -1) : left + right;
                result = s.y * s.x;
                break;
            default:
                // Division by zero is checked before dimensions, so it reports ERROR rather than
                // DIM_ERROR.
                if (s.x == 0) {
                    error(LanguageStrings.ERROR);
                    return false;
                }
                // Equal dimensions cancel to a plain ratio, even density by density, and a plain
                // divisor keeps the dividend's dimension. Otherwise the dimensions subtract: area
                // ÷ length is a length, while length ÷ area (−1) fails.
                dimension = left == right ? PLAIN
                        : right == PLAIN ? left : left == DENSITY || right == DENSITY ? -1 : left - right;
                result = s.y / s.x;
        }
        // Since && binds tighter than ||, this rejects negatives and anything above volume except
        // DENSITY.
        if (dimension < 0 || dimension > 3 && dimension != DENSITY) {
            error(LanguageStrings.DIM_ERROR);
            return false;
        }
        if (Double.isNaN(result) || Double.isInfinite(result)) {
            error(LanguageStrings.ERROR);
            return false;
        }
        // The unit comes from the left operand, or from the right when the left is plain, so 3 × 2
        // FEET shows in feet.
        s.xUnit = dimension == PLAIN ? PLAIN : left != PLAIN ? s.yUnit : s.xUnit;
        s.x = result;
        s.xDim = dimension;
        s.newOperand = true;
        return true;
    }

    private static void store() {
        State s = state;
        // Only slot 0 is written, replacing the previous value.
        s.memory[0] = s.x;
        s.memoryDim[0] = s.xDim;
        s.memoryUnit[0] = s.xUnit;
    }

    private static void recall() {
        State s = state;
        s.entering = false;
        s.clearEntry();
        s.x = s.memory[0];
        s.xDim = s.memoryDim[0];
        s.xUnit = s.memoryUnit[0];
        s.newOperand = true;
    }

    /**
     * Adds the shown value to the tape under the key that completed it (0: a result), for keys of
     * the main keypad. A full tape drops its oldest entry.
     */
    private static void record(int key) {
        State s = state;
        // Keys from other keypads change the calculation but leave the tape alone.
        if (!recording) return;
        // When full, every entry moves down one and the oldest is dropped, so index 0 is always
        // the oldest kept.
        if (s.tapeCount == TAPE_SIZE) {
            System.arraycopy(s.tapeValue, 1, s.tapeValue, 0, TAPE_SIZE - 1);
            System.arraycopy(s.tapeDim, 1, s.tapeDim, 0, TAPE_SIZE - 1);
            System.arraycopy(s.tapeUnit, 1, s.tapeUnit, 0, TAPE_SIZE - 1);
            System.arraycopy(s.tapeAnnunc, 1, s.tapeAnnunc, 0, TAPE_SIZE - 1);
            s.tapeCount--;
        }
        // Operator keys record x before compute runs, so the tape holds each operand and then the
        // result.
        s.tapeValue[s.tapeCount] = s.x;
        s.tapeDim[s.tapeCount] = s.xDim;
        s.tapeUnit[s.tapeCount] = s.xUnit;
        s.tapeAnnunc[s.tapeCount++] = annunc(key);
    }
    //endregion
}
