/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.ValueInterval: an interval
 * (IVL, e.g. IVL_PQ) with a low and a high Value, such as a dose, a rate or a reference range.
 */
package com.lanbelor.cda.base.data;

public class ValueInterval {

    private Value objLow;
    private Value objHigh;

    public ValueInterval() {
    }

    public ValueInterval(Value objLow, Value objHigh) {
        this.objLow = objLow;
        this.objHigh = objHigh;
    }

    public Value getLow() {
        return objLow;
    }

    public void setLow(Value objLow) {
        this.objLow = objLow;
    }

    public Value getHigh() {
        return objHigh;
    }

    public void setHigh(Value objHigh) {
        this.objHigh = objHigh;
    }

    @Override
    public String toString() {
        return "ValueInterval[low=" + objLow + ", high=" + objHigh + "]";
    }
}
