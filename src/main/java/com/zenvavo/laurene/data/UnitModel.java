/*
 * Snapshots one value from the calculator core into plain fields and formats it back through the
 * core. Each constructor fills value, unit and dimension through CalcCore.readValue at once, so an
 * instance reflects the core at the moment it was made.
 */
package com.zenvavo.laurene.data;

import com.zenvavo.laurene.calccore.CalcCore;

/**
 * A value with its unit as the calculator core holds it: the value shown, or the tape entry that
 * CalcCore.readTape read last.
 */
public class UnitModel {
    /**
     * In inches (square or cubic inches for areas and volumes), kg/m³ for a density.
     */
    public double value;
    public int unit;
    public int dimension;

    public UnitModel() {
        this(false);
    }

    public UnitModel(boolean fromTape) {
        CalcCore.readValue(this, fromTape);
    }

    /**
     * The value as a user reads it, e.g. "6 FEET 1-1/2 INCH", its parts apart by the given
     * number of spaces (at least one).
     */
    public String numberWithUnitString(int spaces) {
        return CalcCore.format(value, dimension, unit, spaces);
    }
}
