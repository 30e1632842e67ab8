/*
 * Stand-in for the maker's absent framework class com.tmed.util.Hl7PatIDCreator: creates new, unique
 * patient ids (prefix + an increasing number based on the clock).
 */
package com.tmed.util;

import java.util.concurrent.atomic.AtomicLong;

public final class Hl7PatIDCreator {

    private static final AtomicLong LAST = new AtomicLong();

    private Hl7PatIDCreator() {
    }

    public static String createNewPatID(String prefix) {
        long n = LAST.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()));
        return (prefix == null ? "" : prefix) + n;
    }
}
