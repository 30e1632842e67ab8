/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.EncompassingEncounter:
 * componentOf/encompassingEncounter: encounter ids, code (patient class), admit and discharge times,
 * encounter participants and the healthcare facility. The id and participant lists always exist.
 */
package com.lanbelor.cda.base.data;

import java.util.ArrayList;
import java.util.Date;

public class EncompassingEncounter {

    private final ArrayList<Identifier> objEncounterIdList = new ArrayList<Identifier>();
    private final ArrayList<MedicalPerson> objEncounterParticipantList = new ArrayList<MedicalPerson>();
    private ConceptDescriptor objCode;
    private Date datAdmitDateTime;
    private Date datDischargeDateTime;
    private HealthcareFacility objHealthcareFacility;

    public ArrayList<Identifier> getEncounterIdList() {
        return objEncounterIdList;
    }

    public ArrayList<MedicalPerson> getEncounterParticipantList() {
        return objEncounterParticipantList;
    }

    public ConceptDescriptor getCode() {
        return objCode;
    }

    public void setCode(ConceptDescriptor objCode) {
        this.objCode = objCode;
    }

    public Date getAdmitDateTime() {
        return datAdmitDateTime;
    }

    public void setAdmitDateTime(Date datAdmitDateTime) {
        this.datAdmitDateTime = datAdmitDateTime;
    }

    public Date getDischargeDateTime() {
        return datDischargeDateTime;
    }

    public void setDischargeDateTime(Date datDischargeDateTime) {
        this.datDischargeDateTime = datDischargeDateTime;
    }

    public HealthcareFacility getHealthcareFacility() {
        return objHealthcareFacility;
    }

    public void setHealthcareFacility(HealthcareFacility objHealthcareFacility) {
        this.objHealthcareFacility = objHealthcareFacility;
    }

    /** True when any id, participant, code, time or facility was set. */
    public boolean hasValue() {
        return !objEncounterIdList.isEmpty() || !objEncounterParticipantList.isEmpty()
                || (objCode != null && objCode.hasValue()) || datAdmitDateTime != null || datDischargeDateTime != null
                || objHealthcareFacility != null;
    }

    @Override
    public String toString() {
        return "EncompassingEncounter[ids=" + objEncounterIdList + ", code=" + objCode + ", admit=" + datAdmitDateTime
                + ", discharge=" + datDischargeDateTime + ", participants=" + objEncounterParticipantList.size()
                + ", facility=" + objHealthcareFacility + "]";
    }
}
