/*
 * Stand-in for the maker's absent framework class com.tmed.log.tables.AuditSourceType: the audit
 * source of an ATNA message, with its RFC 3881 audit source type code.
 */
package com.tmed.log.tables;

public enum AuditSourceType {

    /** A PIX consumer, an application server (code 4). */
    IHE_PIX_CONSUMER("4");

    private final String code;

    AuditSourceType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
