/*
 * Stand-in for the maker's absent framework class com.tmed.dto.base.Utilities: makes globally unique
 * ids. generateGUID gives a random UUID in its OID form (2.25.<decimal>, ISO/IEC 9834-8), usable as
 * a file name, a primary key and an XDS uniqueId.
 */
package com.tmed.dto.base;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class Utilities {

    /** A new unique id; the argument (the caller) does not change the result. */
    public static String generateGUID(Object caller) {
        UUID u = UUID.randomUUID();
        byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
        return "2.25." + new BigInteger(1, b);
    }
}
