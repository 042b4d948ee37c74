package com.zenvavo.laurene.data;

public class UnitModel {
    public double value;
    public int unit;
    public int dimension;

    public UnitModel() {
    }

    public UnitModel(boolean fromTape) {
    }

    public String numberWithUnitString(int spaces) {
        return "";
    }
}
