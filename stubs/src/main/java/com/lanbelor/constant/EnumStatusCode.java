/*
 * Stand-in for the maker's absent framework enum com.lanbelor.constant.EnumStatusCode: the HL7 v3 act
 * status codes written as statusCode of CDA acts (getCode() is the CDA code, e.g. "completed").
 */
package com.lanbelor.constant;

public enum EnumStatusCode {
    Normal, Active, Completed, Aborted, Cancelled, Held, New, Suspended, Nullified, Obsolete;

    /** The HL7 v3 ActStatus code, as written in the CDA. */
    public String getCode() {
        return name().toLowerCase();
    }

    /** The status named by the text (name or code, any case); null when the text names none. */
    public static EnumStatusCode getStatusCode(String strStatus) {
        if (strStatus != null) {
            for (EnumStatusCode status : values()) {
                if (status.name().equalsIgnoreCase(strStatus.trim())) {
                    return status;
                }
            }
        }
        return null;
    }
}
