/*
 * Stand-in for the maker's absent framework class com.tmed.hl7.util.forwardQ.Hl7FQUtil: holds the
 * AdapterHelperListener the host publishes, so that forward-queue code can build child handlers from it.
 */
package com.tmed.hl7.util.forwardQ;

import com.tmed.helper.AdapterHelperListener;

public final class Hl7FQUtil {

    private static volatile AdapterHelperListener globalHelperListener;

    private Hl7FQUtil() {
    }

    /** The host's hook: publishes its helper listener. */
    public static void setGlobalHelperListener(AdapterHelperListener listener) {
        globalHelperListener = listener;
    }

    public static AdapterHelperListener getGlobalHelperListener() {
        return globalHelperListener;
    }
}
