/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.section.AllergiesSection:
 * the allergies and adverse reactions section (its code and title set by the mapping) with its Allergy entries.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.entry.Allergy;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.ArrayList;

public class AllergiesSection extends Section {

    private final ArrayList<Allergy> objEntryList = new ArrayList<Allergy>();

    /** The section's entries in the order added; never null. */
    public ArrayList<Allergy> getEntryList() {
        return objEntryList;
    }
}
