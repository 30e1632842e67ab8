/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.section.medication.MedicationsSection:
 * the medications section with its Medication entries.
 */
package com.lanbelor.cda.base.data.section.medication;

import com.lanbelor.cda.base.data.entry.Medication;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.ArrayList;

public class MedicationsSection extends Section {

    private final ArrayList<Medication> objEntryList = new ArrayList<Medication>();

    /** The section's entries in the order added; never null. */
    public ArrayList<Medication> getEntryList() {
        return objEntryList;
    }
}
