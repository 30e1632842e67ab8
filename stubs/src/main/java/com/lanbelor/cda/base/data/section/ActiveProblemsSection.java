/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.section.ActiveProblemsSection:
 * the active problems section (problem list) with its Problem entries.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.entry.Problem;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.ArrayList;

public class ActiveProblemsSection extends Section {

    private final ArrayList<Problem> objEntryList = new ArrayList<Problem>();

    /** The section's entries in the order added; never null. */
    public ArrayList<Problem> getEntryList() {
        return objEntryList;
    }
}
