/*
 * Stand-in for the maker's absent framework class com.tmed.log.tables.ParticipantObjectIDType: the
 * id type code of an audited participant object (code, code system, display name).
 */
package com.tmed.log.tables;

public enum ParticipantObjectIDType {

    IHE_TRANSACTION_PIXQUERY("ITI-9", "IHE Transactions", "PIX Query");

    private final String code;
    private final String codeSystem;
    private final String displayName;

    ParticipantObjectIDType(String code, String codeSystem, String displayName) {
        this.code = code;
        this.codeSystem = codeSystem;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return code + "^" + displayName + "^" + codeSystem;
    }
}
