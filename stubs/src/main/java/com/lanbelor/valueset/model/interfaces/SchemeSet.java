/*
 * Stand-in for the maker's absent framework interface com.lanbelor.valueset.model.interfaces.SchemeSet:
 * names the value sets of the older value-set API (SchemeSets), looked up through CdaUtilities.getCode.
 */
package com.lanbelor.valueset.model.interfaces;

public interface SchemeSet {

    /** Value sets of the older API. */
    enum SchemeSets {
        ConfidentialityCode
    }
}
