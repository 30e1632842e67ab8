/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.query.stored.parameter.DateTimeRange:
 * a time range (HL7 DTM bounds, each may be null) for the ...From/...To stored query parameters.
 */
package com.lanbelor.xds.query.stored.parameter;

public class DateTimeRange {

    private final String from;
    private final String to;

    public DateTimeRange(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
