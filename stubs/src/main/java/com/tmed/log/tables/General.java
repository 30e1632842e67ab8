/*
 * Stand-in for the maker's absent framework class com.tmed.log.tables.General: general ATNA code
 * tables (RFC 3881 event outcome indicator).
 */
package com.tmed.log.tables;

public class General {

    public enum EventOutcomeIndicator {
        SUCCESS("0"),
        SERIOUSFAILURE("8");

        private final String code;

        EventOutcomeIndicator(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
