/*
 * Stand-in for the maker's absent framework class com.lanbelor.soap.util.UUID: a random UUID whose
 * text is the canonical 8-4-4-4-12 form (callers prefix "urn:uuid:" themselves).
 */
package com.lanbelor.soap.util;

public class UUID {

    private final java.util.UUID value;

    UUID(java.util.UUID value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
