/*
 * Stand-in for the maker's absent framework class com.tmed.hl7.util.DemogField: one PDQ query parameter of
 * QPD-3, a field path such as "@PID.11.6" and its value.
 */
package com.tmed.hl7.util;

public class DemogField {

    private final String field;
    private final String value;

    public DemogField(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
