/*
 * Stand-in for the maker's absent framework class com.lanbelor.hl7v3.util.Hl7V2MsgIDGenerator: creates
 * unique HL7 v2 message control ids (MSH-10), increasing and based on the clock so they stay unique across
 * restarts.
 */
package com.lanbelor.hl7v3.util;

import java.util.concurrent.atomic.AtomicLong;

public final class Hl7V2MsgIDGenerator {

    private static final Hl7V2MsgIDGenerator INSTANCE = new Hl7V2MsgIDGenerator();

    private final AtomicLong last = new AtomicLong();

    private Hl7V2MsgIDGenerator() {
    }

    public static Hl7V2MsgIDGenerator instance() {
        return INSTANCE;
    }

    /** A new id (at most 20 characters, as MSH-10 allows). */
    public String createNewMsgID() {
        return Long.toString(last.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis())));
    }
}
