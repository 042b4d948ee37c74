package com.zenvavo.laurene.calccore;

import java.nio.ByteBuffer;

public final class CalcCore {
    private CalcCore() {
    }

    public static class Context {
        public Context() {
        }

        public void save() {
        }

        public void restore() {
        }

        public void clear() {
        }

        public byte[][] exportContext() {
            return new byte[][]{new byte[2048]};
        }

        public void updatewithdata(byte[][] data) {
        }

        public void resetAndRestore(int mode) {
        }

        public boolean writePreferences(String key, ByteBuffer buffer) {
            return true;
        }
    }

    public static void Init(int model) {
    }

    public static int getModel() {
        return 0;
    }

    public static void TotalReset() {
    }

    public static void KeyPress(int key, boolean fromMainKeypad) {
    }

    public static void updateDisplay() {
    }

    public static String getDisplayString() {
        return "0";
    }

    public static String getAnnunciator() {
        return "";
    }

    public static boolean is1sMessage() {
        return false;
    }

    public static boolean isPreferences() {
        return false;
    }

    public static boolean isTape() {
        return false;
    }

    public static boolean isConvert() {
        return false;
    }

    public static void resetTapeorPref() {
    }

    public static void clearConvert() {
    }

    public static void clearStore() {
    }

    public static void clearRecall() {
    }

    public static int numEntriesTape() {
        return 0;
    }

    public static boolean readTape(int index) {
        return false;
    }

    public static int tapeUAnnunc(int index) {
        return 0;
    }

    public static void setStackUnit(int unit) {
    }

    public static ByteBuffer allocatePreference() {
        return ByteBuffer.allocate(16);
    }

    public static int readPreferences(String key, ByteBuffer buffer, boolean load) {
        return -1;
    }

    public static int readPreferenceInt(ByteBuffer buffer) {
        return buffer.getInt(0);
    }

    public static void setPreference(ByteBuffer buffer, int value) {
        buffer.putInt(0, value);
    }

    public static boolean writePreferences(String key, ByteBuffer buffer) {
        return false;
    }
}
