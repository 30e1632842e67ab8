/*
 * Stand-in for the maker's absent framework class
 * com.lanbelor.cda.base.data.section.base.NarrativeTextSection: a section made of narrative text only
 * (e.g. an OBX text or the reason for visit), without entries.
 */
package com.lanbelor.cda.base.data.section.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;

import java.util.ArrayList;

public class NarrativeTextSection extends Section {

    private String strNarrativeText;

    public NarrativeTextSection(String strTitle, ConceptDescriptor objCode, String strNarrativeText) {
        this(null, strTitle, objCode, strNarrativeText);
    }

    public NarrativeTextSection(ArrayList<Identifier> objTemplateIdList, String strTitle, ConceptDescriptor objCode,
            String strNarrativeText) {
        super(objTemplateIdList, strTitle, objCode);
        this.strNarrativeText = strNarrativeText;
    }

    public String getNarrativeText() {
        return strNarrativeText;
    }

    public void setNarrativeText(String strNarrativeText) {
        this.strNarrativeText = strNarrativeText;
    }
}
