/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.utilities.DateTimeUtilities: formats
 * dates with a SimpleDateFormat pattern.
 */
package com.lanbelor.cda.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTimeUtilities {

    private DateTimeUtilities() {
    }

    /** The date in the pattern (e.g. yyyyMMddHHmmssZ); null for a null date. */
    public static String getDate(Date datDate, String strPattern) {
        return datDate == null ? null : new SimpleDateFormat(strPattern).format(datDate);
    }
}
