/*
 * Groups the enums shared across the app: calculator keys, notification kinds, a subscription
 * migration phase and a forced API error setting. The private constructor means the holder class
 * itself is never instantiated.
 */
package com.zenvavo.laurene;

/**
 * Enumerations shared by the calculator, the analytics helper and the settings.
 */
public final class Const {
    private Const() {
    }

    /**
     * Keys that have an analytics event name (see FirebaseHelper.getButtonEventName).
     */
    public enum CalculatorKey {
        Pitch, Rise, Run, Diag, HipV, CompMiter, Stair, Arc, Circ, Jack, Meter, Length, Width,
        Height, Sine, Cos, Tan, Yds, Feet, Inch, Fraction, X10Y, Slope, RWall, Polygon, Roof,
        IrPitch, SpringAngle, RiserLimited, Radius, ColumnCone, IrJack, Blocks, Footing, Drywall,
        ArcSine, ArcCos, ArcTan, Cm, BdFt, Mm, Lbs, Studs, Tons, Kg, Acre, MetTons, Cost, DmsDeg,
        Frac2, Frac4, Frac8, Frac16
    }

    public enum NotificationType {
        Welcome, Tips
    }

    public enum SubscriptionMigrationPhase {
        Default
    }

    /**
     * Named by the string resource pref_api_forced_error_default.
     */
    public enum ApiForcedError {
        None
    }
}
