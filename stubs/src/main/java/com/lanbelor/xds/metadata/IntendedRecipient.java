/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.metadata.IntendedRecipient: one
 * intendedRecipient slot value of a submission set (XON and/or XCN, "|"-separated).
 */
package com.lanbelor.xds.metadata;

public class IntendedRecipient {

    private final String value;

    public IntendedRecipient(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
