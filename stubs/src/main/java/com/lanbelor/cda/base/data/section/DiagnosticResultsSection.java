/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.section.DiagnosticResultsSection:
 * the diagnostic results section with its result organizers (ObservationOrganizer entries).
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.ArrayList;

public class DiagnosticResultsSection extends Section {

    private final ArrayList<ObservationOrganizer> objEntryList = new ArrayList<ObservationOrganizer>();

    /** The section's entries in the order added; never null. */
    public ArrayList<ObservationOrganizer> getEntryList() {
        return objEntryList;
    }
}
