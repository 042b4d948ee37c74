/*
 * Sends analytics events to Firebase Analytics, mostly to record which calculator keys and menu
 * actions a user presses. A CalculatorKey is mapped by a switch to one of the event-name
 * constants; that name, or a constant passed in directly, goes through the String overload, which
 * attaches the item name "button_name". logEvent then builds a one-entry Bundle and hands it to
 * the FirebaseAnalytics instance for the context. Keys without a mapping are dropped without
 * logging, and the class keeps no state of its own.
 */
package com.zenvavo.laurene.external;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zenvavo.laurene.Const;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Exposes only static members and holds no state.
 */
public final class FirebaseHelper {

    /**
     * Namespace for event-name strings; editing a value makes later events log under the new name
     * rather than the old one.
     */
    public static final class FirebaseEvent {
        /**
         * Firebase accepts event names of up to 40 letters, digits and underscores that start with
         * a letter, so any new value must follow that rule.
         */
        public static final class Name {
            /**
             * PRESSED_EMAIL_TAPE through PRESSED_LOAD_TAPE_LIST have no CalculatorKey case in
             * getButtonEventName, so they reach Firebase only when passed to the String overload
             * directly.
             */
            public static final String PRESSED_EMAIL_TAPE = "email_tape";
            public static final String PRESSED_HELP = "help_main";
            public static final String PRESSED_NOTES = "notes_menu";
            public static final String PRESSED_SAVE_TAPE = "save_tape";
            public static final String PRESSED_LOAD_TAPE_LIST = "open_saved_tapes";
            public static final String PRESSED_COST = "cost_button";
            public static final String PRESSED_RISE = "rise_button";
            public static final String PRESSED_RUN = "run_button";
            public static final String PRESSED_PITCH = "pitch_button";
            public static final String PRESSED_DIAG = "diag_button";
            public static final String PRESSED_R_WALL = "rwall_button";
            public static final String PRESSED_HIP_V = "hipv_button";
            public static final String PRESSED_CIRC = "circ_button";
            public static final String PRESSED_COMP_MITER = "comp_miter_button";
            public static final String PRESSED_STAIR = "stair_button";
            public static final String PRESSED_ARC = "arc_button";
            public static final String PRESSED_RADIUS = "radius_button";
            public static final String PRESSED_JACK = "jack_button";
            public static final String PRESSED_IR_JACK = "irregular_jack_button";
            public static final String PRESSED_LENGTH = "length_button";
            public static final String PRESSED_WIDTH = "width_button";
            public static final String PRESSED_ROOF = "roof_button";
            public static final String PRESSED_POLYGON = "polygon_button";
            public static final String PRESSED_IR_PITCH = "irregular_pitch_button";
            public static final String PRESSED_SLOPE = "slope_button";
            public static final String PRESSED_FEET = "feet_button";
            public static final String PRESSED_METER = "meter_button";
            public static final String PRESSED_YARD = "yard_button";
            public static final String PRESSED_INCH = "inch_button";
            public static final String PRESSED_SPRING_ANGLE = "spring_angle_button";
            public static final String PRESSED_RISER_LIMITED = "riser_limited_button";
            public static final String PRESSED_SINE = "sine_button";
            public static final String PRESSED_COS = "cosine_button";
            public static final String PRESSED_TAN = "tangent_button";
            public static final String PRESSED_X_10_Y = "x10y_button";
            public static final String PRESSED_FRACTION = "fraction_button";
            public static final String PRESSED_HEIGHT = "height_button";
            public static final String PRESSED_COLUMN_CONE = "column_cone_button";
            public static final String PRESSED_BLOCK = "blocks_button";
            public static final String PRESSED_DRYWALL = "drywall_button";
            public static final String PRESSED_FOOTING = "footing_button";
            public static final String PRESSED_DMS_DEG = "dms_deg_button";
            public static final String PRESSED_ARCSINE = "arcsine_button";
            public static final String PRESSED_ARCCOS = "arccosine_button";
            public static final String PRESSED_ARCTAN = "arctangent_button";
            public static final String PRESSED_CENTIMETER = "centimeter_button";
            public static final String PRESSED_BOARD_FEET = "board_feet_button";
            public static final String PRESSED_MILLIMETER = "millimeter_button";
            public static final String PRESSED_POUNDS = "pounds_button";
            public static final String PRESSED_STUDS = "studs_button";
            public static final String PRESSED_TON = "ton_button";
            public static final String PRESSED_KILOGRAM = "kilogram_button";
            public static final String PRESSED_ACRE = "acre_button";
            public static final String PRESSED_METRIC_TON = "metric_ton_button";
            public static final String PRESSED_FAST_FRACTION_2 = "fast_fraction_2_button";
            public static final String PRESSED_FAST_FRACTION_4 = "fast_fraction_4_button";
            public static final String PRESSED_FAST_FRACTION_8 = "fast_fraction_8_button";
            public static final String PRESSED_FAST_FRACTION_16 = "fast_fraction_16_button";
            /**
             * Named like a button event but, having no CalculatorKey case, reachable only through
             * the String overload.
             */
            public static final String SUBSCRIBED = "subscribe_button";
        }
    }

    /**
     * Every button event carries the same item name, "button_name", so events are told apart only
     * by eventName. Example: PRESSED_HELP logs event "help_main" with ITEM_NAME "button_name".
     */
    public static void logButtonPressEvent(@NonNull Context context, @NonNull String eventName) {
        logEvent(context, eventName, "button_name");
    }

    /**
     * Example: Pitch maps to "pitch_button", which goes through the overload above and is logged
     * as event "pitch_button" with ITEM_NAME "button_name".
     */
    public static void logButtonPressEvent(@NonNull Context context, @NonNull Const.CalculatorKey calculatorKey) {
        String calculatorName = getButtonEventName(calculatorKey);
        // A null name means the key has no mapping; nothing is logged and no error is raised, so a
        // new CalculatorKey stays silent until a case is added.
        if (calculatorName != null) {
            logButtonPressEvent(context, calculatorName);
        }
    }

    /**
     * Maps each tracked key to its event-name constant. Several labels differ from the constant
     * name (Yds to PRESSED_YARD, BdFt to PRESSED_BOARD_FEET, MetTons to PRESSED_METRIC_TON), so
     * check the constant before copying a pattern.
     */
    private static String getButtonEventName(Const.CalculatorKey key) {
        // A null key throws NullPointerException here, since switching on an enum reads its
        // ordinal; the @NonNull annotations on the public overload document this but do not
        // enforce it.
        switch(key) {
            case Pitch:
                return FirebaseEvent.Name.PRESSED_PITCH;
            case Rise:
                return FirebaseEvent.Name.PRESSED_RISE;
            case Run:
                return FirebaseEvent.Name.PRESSED_RUN;
            case Diag:
                return FirebaseEvent.Name.PRESSED_DIAG;
            case HipV:
                return FirebaseEvent.Name.PRESSED_HIP_V;
            case CompMiter:
                return FirebaseEvent.Name.PRESSED_COMP_MITER;
            case Stair:
                return FirebaseEvent.Name.PRESSED_STAIR;
            case Arc:
                return FirebaseEvent.Name.PRESSED_ARC;
            case Circ:
                return FirebaseEvent.Name.PRESSED_CIRC;
            case Jack:
                return FirebaseEvent.Name.PRESSED_JACK;
            case Meter:
                return FirebaseEvent.Name.PRESSED_METER;
            case Length:
                return FirebaseEvent.Name.PRESSED_LENGTH;
            case Width:
                return FirebaseEvent.Name.PRESSED_WIDTH;
            case Height:
                return FirebaseEvent.Name.PRESSED_HEIGHT;
            case Sine:
                return FirebaseEvent.Name.PRESSED_SINE;
            case Cos:
                return FirebaseEvent.Name.PRESSED_COS;
            case Tan:
                return FirebaseEvent.Name.PRESSED_TAN;
            case Yds:
                return FirebaseEvent.Name.PRESSED_YARD;
            case Feet:
                return FirebaseEvent.Name.PRESSED_FEET;
            case Inch:
                return FirebaseEvent.Name.PRESSED_INCH;
            case Fraction:
                return FirebaseEvent.Name.PRESSED_FRACTION;
            case X10Y:
                return FirebaseEvent.Name.PRESSED_X_10_Y;
            case Slope:
                return FirebaseEvent.Name.PRESSED_SLOPE;
            case RWall:
                return FirebaseEvent.Name.PRESSED_R_WALL;
            case Polygon:
                return FirebaseEvent.Name.PRESSED_POLYGON;
            case Roof:
                return FirebaseEvent.Name.PRESSED_ROOF;
            case IrPitch:
                return FirebaseEvent.Name.PRESSED_IR_PITCH;
            case SpringAngle:
                return FirebaseEvent.Name.PRESSED_SPRING_ANGLE;
            case RiserLimited:
                return FirebaseEvent.Name.PRESSED_RISER_LIMITED;
            case Radius:
                return FirebaseEvent.Name.PRESSED_RADIUS;
            case ColumnCone:
                return FirebaseEvent.Name.PRESSED_COLUMN_CONE;
            case IrJack:
                return FirebaseEvent.Name.PRESSED_IR_JACK;
            case Blocks:
                return FirebaseEvent.Name.PRESSED_BLOCK;
            case Footing:
                return FirebaseEvent.Name.PRESSED_FOOTING;
            case Drywall:
                return FirebaseEvent.Name.PRESSED_DRYWALL;
            case ArcSine:
                return FirebaseEvent.Name.PRESSED_ARCSINE;
            case ArcCos:
                return FirebaseEvent.Name.PRESSED_ARCCOS;
            case ArcTan:
                return FirebaseEvent.Name.PRESSED_ARCTAN;
            case Cm:
                return FirebaseEvent.Name.PRESSED_CENTIMETER;
            case BdFt:
                return FirebaseEvent.Name.PRESSED_BOARD_FEET;
            case Mm:
                return FirebaseEvent.Name.PRESSED_MILLIMETER;
            case Lbs:
                return FirebaseEvent.Name.PRESSED_POUNDS;
            case Studs:
                return FirebaseEvent.Name.PRESSED_STUDS;
            case Tons:
                return FirebaseEvent.Name.PRESSED_TON;
            case Kg:
                return FirebaseEvent.Name.PRESSED_KILOGRAM;
            case Acre:
                return FirebaseEvent.Name.PRESSED_ACRE;
            case MetTons:
                return FirebaseEvent.Name.PRESSED_METRIC_TON;
            case Cost:
                return FirebaseEvent.Name.PRESSED_COST;
            case DmsDeg:
                return FirebaseEvent.Name.PRESSED_DMS_DEG;
            // Frac2 through Frac16 are the fast-fraction keys; each maps to the event carrying the
            // same denominator.
            case Frac2:
                return FirebaseEvent.Name.PRESSED_FAST_FRACTION_2;
            case Frac4:
                return FirebaseEvent.Name.PRESSED_FAST_FRACTION_4;
            case Frac8:
                return FirebaseEvent.Name.PRESSED_FAST_FRACTION_8;
            case Frac16:
                return FirebaseEvent.Name.PRESSED_FAST_FRACTION_16;
            // Any key not listed, including ones added to the enum later, lands here; returning
            // null rather than throwing means an unmapped key press never fails because of
            // analytics.
            default:
                return null;
        }
    }

    /**
     * itemName becomes the ITEM_NAME value. Swapping it with eventName at a call site still
     * compiles but files the event under the wrong name.
     */
    public static void logEvent(@NonNull Context context, @NonNull String eventName, @NonNull String itemName) {
        // getInstance returns the process-wide FirebaseAnalytics object, so fetching it on every
        // call does not create new clients.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // The bundle carries one parameter, under the predefined Firebase ITEM_NAME key.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        // Firebase queues the event and uploads it later in batches, so this call returns without
        // waiting on the network.
        firebaseAnalytics.logEvent(eventName, bundle);
    }
}
