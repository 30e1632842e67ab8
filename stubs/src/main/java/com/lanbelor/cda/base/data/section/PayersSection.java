/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.section.PayersSection:
 * the payers (insurance) section with its Payer entries.
 */
package com.lanbelor.cda.base.data.section;

import com.lanbelor.cda.base.data.entry.Payer;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.ArrayList;

public class PayersSection extends Section {

    private final ArrayList<Payer> objEntryList = new ArrayList<Payer>();

    /** The section's entries in the order added; never null. */
    public ArrayList<Payer> getEntryList() {
        return objEntryList;
    }
}
