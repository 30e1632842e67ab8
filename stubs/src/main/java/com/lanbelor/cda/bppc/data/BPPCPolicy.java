/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.bppc.data.BPPCPolicy: one consent
 * policy of a BPPC document (its code, display, code system and name) with its validity period.
 */
package com.lanbelor.cda.bppc.data;

import java.util.Date;

public class BPPCPolicy {

    private final String strCode;
    private final String strDisplay;
    private final String strCodeSystem;
    private final String strCodeSystemName;
    private final Date datEffectiveDateFrom;
    private final Date datEffectiveDateTo;

    public BPPCPolicy(String strCode, String strDisplay, String strCodeSystem, String strCodeSystemName,
            Date datEffectiveDateFrom, Date datEffectiveDateTo) {
        this.strCode = strCode;
        this.strDisplay = strDisplay;
        this.strCodeSystem = strCodeSystem;
        this.strCodeSystemName = strCodeSystemName;
        this.datEffectiveDateFrom = datEffectiveDateFrom;
        this.datEffectiveDateTo = datEffectiveDateTo;
    }

    public String getCode() {
        return strCode;
    }

    public String getDisplay() {
        return strDisplay;
    }

    public String getCodeSystem() {
        return strCodeSystem;
    }

    public String getCodeSystemName() {
        return strCodeSystemName;
    }

    /** Start of validity (low), or null. */
    public Date getEffectiveDateFrom() {
        return datEffectiveDateFrom;
    }

    /** End of validity (high), or null. */
    public Date getEffectiveDateTo() {
        return datEffectiveDateTo;
    }

    @Override
    public String toString() {
        return "BPPCPolicy[code=" + strCode + ", display=" + strDisplay + ", codeSystem=" + strCodeSystem + ", from="
                + datEffectiveDateFrom + ", to=" + datEffectiveDateTo + "]";
    }
}
