/*
 * Stand-in for the maker's absent framework class com.lanbelor.soap.util.UUIDFactory: hands out random
 * UUIDs from java.util.UUID.
 */
package com.lanbelor.soap.util;

public class UUIDFactory {

    private static final UUIDFactory INSTANCE = new UUIDFactory();

    public static UUIDFactory getInstance() {
        return INSTANCE;
    }

    public UUID newUUID() {
        return new UUID(java.util.UUID.randomUUID());
    }
}
