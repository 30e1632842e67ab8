/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.section.base.Section: the
 * common part of a CDA body section: template ids, code, title and a priority order by which the
 * document's sections are sorted (compareTo compares the priority order only).
 */
package com.lanbelor.cda.base.data.section.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;

import java.util.ArrayList;

public abstract class Section implements Comparable<Section> {

    private ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
    private String strTitle;
    private ConceptDescriptor objCode;
    private int intPriorityOrder;

    protected Section() {
    }

    protected Section(ArrayList<Identifier> objTemplateIdList, String strTitle, ConceptDescriptor objCode) {
        if (objTemplateIdList != null) {
            this.objTemplateIdList = objTemplateIdList;
        }
        this.strTitle = strTitle;
        this.objCode = objCode;
    }

    /** Template ids of the section; never null. */
    public ArrayList<Identifier> getTemplateIdList() {
        return objTemplateIdList;
    }

    public String getTitle() {
        return strTitle;
    }

    public void setTitle(String strTitle) {
        this.strTitle = strTitle;
    }

    public ConceptDescriptor getCode() {
        return objCode;
    }

    public void setCode(ConceptDescriptor objCode) {
        this.objCode = objCode;
    }

    public int getPriorityOrder() {
        return intPriorityOrder;
    }

    public void setPriorityOrder(int intPriorityOrder) {
        this.intPriorityOrder = intPriorityOrder;
    }

    @Override
    public int compareTo(Section other) {
        return Integer.compare(intPriorityOrder, other.intPriorityOrder);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[title=" + strTitle + ", code=" + objCode + ", priorityOrder="
                + intPriorityOrder + "]";
    }
}
