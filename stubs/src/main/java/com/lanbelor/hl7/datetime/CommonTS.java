/*
 * Stand-in for the maker's absent framework class com.lanbelor.hl7.datetime.CommonTS: HL7 TS formatting,
 * handed on to HAPI's CommonTS.
 */
package com.lanbelor.hl7.datetime;

import java.util.GregorianCalendar;

import ca.uhn.hl7v2.model.DataTypeException;

public final class CommonTS {

    private CommonTS() {
    }

    /** The calendar as an HL7 TS value (YYYYMMDDHHMMSS.SSS+ZZZZ). */
    public static String toHl7TSFormat(GregorianCalendar cal) throws DataTypeException {
        return ca.uhn.hl7v2.model.primitive.CommonTS.toHl7TSFormat(cal);
    }
}
