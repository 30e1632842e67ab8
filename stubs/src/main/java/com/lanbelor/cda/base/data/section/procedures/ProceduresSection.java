/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.section.procedures.ProceduresSection:
 * the procedures section with its Procedure entries.
 */
package com.lanbelor.cda.base.data.section.procedures;

import com.lanbelor.cda.base.data.entry.Procedure;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.ArrayList;

public class ProceduresSection extends Section {

    private final ArrayList<Procedure> objEntryList = new ArrayList<Procedure>();

    /** The section's entries in the order added; never null. */
    public ArrayList<Procedure> getEntryList() {
        return objEntryList;
    }
}
