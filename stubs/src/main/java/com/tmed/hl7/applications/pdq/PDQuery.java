/*
 * Stand-in for the maker's absent framework class com.tmed.hl7.applications.pdq.PDQuery: the PDQ search
 * algorithm names sent in QPD-5 of a QBP^Q22 query.
 */
package com.tmed.hl7.applications.pdq;

public final class PDQuery {

    /** Algorithm that returns every patient linked to the queried identifier. */
    public static final String PDQ_ALGORITHM_LINK = "LINK";

    private PDQuery() {
    }
}
