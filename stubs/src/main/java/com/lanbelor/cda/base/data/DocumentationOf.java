/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.DocumentationOf:
 * documentationOf (typeCode, default DOC) / serviceEvent (classCode, moodCode default EVN, code,
 * effectiveTime low/high) with its performers. The performer list always exists.
 */
package com.lanbelor.cda.base.data;

import java.util.ArrayList;
import java.util.Date;

public class DocumentationOf {

    private String strTypeCode = "DOC";
    private String strClassCode;
    private String strMoodCode = "EVN";
    private Date datEffectiveTime;
    private Date datEndTime;
    private ConceptDescriptor objServiceEventCode;
    private ArrayList<MedicalPerson> objPerformerList = new ArrayList<MedicalPerson>();

    public DocumentationOf() {
    }

    /** Service event of the class with one time and the performers. */
    public DocumentationOf(String strClassCode, Date datEffectiveTime, ArrayList<MedicalPerson> objPerformerList) {
        this(strClassCode, datEffectiveTime, null, objPerformerList);
    }

    /** Service event of the class from datEffectiveTime to datEndTime with the performers. */
    public DocumentationOf(String strClassCode, Date datEffectiveTime, Date datEndTime,
            ArrayList<MedicalPerson> objPerformerList) {
        this.strClassCode = strClassCode;
        this.datEffectiveTime = datEffectiveTime;
        this.datEndTime = datEndTime;
        setPerformerList(objPerformerList);
    }

    public DocumentationOf(String strTypeCode, String strClassCode, String strMoodCode, Date datEffectiveTime,
            ConceptDescriptor objServiceEventCode, ArrayList<MedicalPerson> objPerformerList) {
        this(strClassCode, datEffectiveTime, null, objPerformerList);
        this.strTypeCode = strTypeCode;
        this.strMoodCode = strMoodCode;
        this.objServiceEventCode = objServiceEventCode;
    }

    public String getTypeCode() {
        return strTypeCode;
    }

    /** The serviceEvent classCode (e.g. PCPR). */
    public String getClassCode() {
        return strClassCode;
    }

    public void setClassCode(String strClassCode) {
        this.strClassCode = strClassCode;
    }

    public String getMoodCode() {
        return strMoodCode;
    }

    /** Start (low) of the service event. */
    public Date getEffectiveTime() {
        return datEffectiveTime;
    }

    public void setEffectiveTime(Date datEffectiveTime) {
        this.datEffectiveTime = datEffectiveTime;
    }

    /** End (high) of the service event, or null. */
    public Date getEndTime() {
        return datEndTime;
    }

    public ConceptDescriptor getServiceEventCode() {
        return objServiceEventCode;
    }

    public void setServiceEventCode(ConceptDescriptor objServiceEventCode) {
        this.objServiceEventCode = objServiceEventCode;
    }

    public ArrayList<MedicalPerson> getPerformerList() {
        return objPerformerList;
    }

    private void setPerformerList(ArrayList<MedicalPerson> objPerformerList) {
        this.objPerformerList = objPerformerList != null ? objPerformerList : new ArrayList<MedicalPerson>();
    }

    @Override
    public String toString() {
        return "DocumentationOf[typeCode=" + strTypeCode + ", classCode=" + strClassCode + ", code="
                + objServiceEventCode + ", low=" + datEffectiveTime + ", high=" + datEndTime + ", performers="
                + objPerformerList.size() + "]";
    }
}
