/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.lab.data.LaboratoryReportItem: one
 * report item of an XD-LAB speciality section: its code and status, the result organizers and the
 * specimens (the lists given are kept, so later additions by the mapping show here).
 */
package com.lanbelor.cda.lab.data;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.entry.Specimen;
import com.lanbelor.constant.EnumStatusCode;

import java.util.ArrayList;

public class LaboratoryReportItem {

    private ConceptDescriptor objReportItemCode;
    private final EnumStatusCode enumStatusCode;
    private final ArrayList<ObservationOrganizer> objObservationOrganizerList;
    private final ArrayList<Specimen> objSpecimenList;

    public LaboratoryReportItem(ConceptDescriptor objReportItemCode, EnumStatusCode enumStatusCode,
            ArrayList<ObservationOrganizer> objObservationOrganizerList, ArrayList<Specimen> objSpecimenList) {
        this.objReportItemCode = objReportItemCode;
        this.enumStatusCode = enumStatusCode;
        this.objObservationOrganizerList = objObservationOrganizerList != null ? objObservationOrganizerList
                : new ArrayList<ObservationOrganizer>();
        this.objSpecimenList = objSpecimenList != null ? objSpecimenList : new ArrayList<Specimen>();
    }

    public ConceptDescriptor getReportItemCode() {
        return objReportItemCode;
    }

    public void setReportItemCode(ConceptDescriptor objReportItemCode) {
        this.objReportItemCode = objReportItemCode;
    }

    public EnumStatusCode getStatusCode() {
        return enumStatusCode;
    }

    public ArrayList<ObservationOrganizer> getObservationOrganizerList() {
        return objObservationOrganizerList;
    }

    public ArrayList<Specimen> getSpecimenList() {
        return objSpecimenList;
    }

    @Override
    public String toString() {
        return "LaboratoryReportItem[code=" + objReportItemCode + ", status=" + enumStatusCode + ", organizers="
                + objObservationOrganizerList.size() + ", specimens=" + objSpecimenList.size() + "]";
    }
}
