/*
 * Stand-in for the maker's absent framework class com.lanbelor.configuration.abstrac.MultiValueClass:
 * base of the value loaders that give the configuration GUI the allowed values of a field, plain
 * or as (value, label) pairs.
 */
package com.lanbelor.configuration.abstrac;

public abstract class MultiValueClass {

    public abstract String[] getMultiValues();

    public abstract String[] getMultiValues(String currentValue);

    public abstract String[][] getLabeledMultiValues();

    public abstract String[][] getLabeledMultiValues(String currentValue);

    /** Each value as the pair {value, label}, the label being the value itself. */
    protected String[][] toLabeledMultiValues(String[] values) {
        String[][] labeled = new String[values.length][];
        for (int i = 0; i < values.length; i++) {
            labeled[i] = new String[] {values[i], values[i]};
        }
        return labeled;
    }
}
