/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.entry.Range: a reference
 * range (referenceRange/observationRange) with its value interval and preconditions; both always exist.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ValueInterval;

import java.util.ArrayList;

public class Range {

    private final ValueInterval objValueInterval = new ValueInterval();
    private final ArrayList<Precondition> objPreconditionList = new ArrayList<Precondition>();

    public ValueInterval getValueInterval() {
        return objValueInterval;
    }

    public ArrayList<Precondition> getPreconditionList() {
        return objPreconditionList;
    }

    @Override
    public String toString() {
        return "Range[" + objValueInterval + ", preconditions=" + objPreconditionList + "]";
    }
}
