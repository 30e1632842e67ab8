/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.lab.data.LaboratorySpeciality: the
 * laboratory speciality section of an XD-LAB report: its code, its report item and a general comment.
 */
package com.lanbelor.cda.lab.data;

import com.lanbelor.cda.base.data.ConceptDescriptor;

public class LaboratorySpeciality {

    private ConceptDescriptor objSpecialityCode;
    private final LaboratoryReportItem objLaboratoryReportItem;
    private String strGeneralComment;

    public LaboratorySpeciality(LaboratoryReportItem objLaboratoryReportItem) {
        this.objLaboratoryReportItem = objLaboratoryReportItem;
    }

    public ConceptDescriptor getSpecialityCode() {
        return objSpecialityCode;
    }

    public void setSpecialityCode(ConceptDescriptor objSpecialityCode) {
        this.objSpecialityCode = objSpecialityCode;
    }

    public LaboratoryReportItem getLaboratoryReportItem() {
        return objLaboratoryReportItem;
    }

    public String getGeneralComment() {
        return strGeneralComment;
    }

    public void setGeneralComment(String strGeneralComment) {
        this.strGeneralComment = strGeneralComment;
    }

    @Override
    public String toString() {
        return "LaboratorySpeciality[code=" + objSpecialityCode + ", " + objLaboratoryReportItem + ", comment="
                + strGeneralComment + "]";
    }
}
