/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.entry.Observation: a
 * result or diagnosis observation: id, sequence number, status, type, OBX group, authors, values,
 * reference range, interpretation codes, time, method and comment. The value and interpretation lists
 * always exist.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Value;
import com.lanbelor.constant.EnumStatusCode;

import java.util.ArrayList;
import java.util.Date;

public class Observation {

    private Identifier objId;
    private int intSequenceNumber;
    private EnumStatusCode enumStatusCode;
    private ConceptDescriptor objObservationType;
    private String strGroup;
    private ArrayList<MedicalPerson> objAuthorList = new ArrayList<MedicalPerson>();
    private final ArrayList<Value> objObservationValueList = new ArrayList<Value>();
    private Range objReferencedRange;
    private final ArrayList<ConceptDescriptor> objInterpretationCodeList = new ArrayList<ConceptDescriptor>();
    private Date datEffectiveTime;
    private ConceptDescriptor objMethodCode;
    private String strComment;

    public Identifier getId() {
        return objId;
    }

    public void setId(Identifier objId) {
        this.objId = objId;
    }

    /** The set id (OBX-1 / DG1-1); 0 when not given. */
    public int getSequenceNumber() {
        return intSequenceNumber;
    }

    public void setSequenceNumber(int intSequenceNumber) {
        this.intSequenceNumber = intSequenceNumber;
    }

    public EnumStatusCode getStatusCode() {
        return enumStatusCode;
    }

    public void setStatusCode(EnumStatusCode enumStatusCode) {
        this.enumStatusCode = enumStatusCode;
    }

    public ConceptDescriptor getObservationType() {
        return objObservationType;
    }

    public void setObservationType(ConceptDescriptor objObservationType) {
        this.objObservationType = objObservationType;
    }

    /** The observation sub-id (OBX-4) grouping it under an isolate. */
    public String getGroup() {
        return strGroup;
    }

    public void setGroup(String strGroup) {
        this.strGroup = strGroup;
    }

    public ArrayList<MedicalPerson> getAuthorList() {
        return objAuthorList;
    }

    public void setAuthorList(ArrayList<MedicalPerson> objAuthorList) {
        this.objAuthorList = objAuthorList != null ? objAuthorList : new ArrayList<MedicalPerson>();
    }

    public ArrayList<Value> getObservationValueList() {
        return objObservationValueList;
    }

    public Range getReferencedRange() {
        return objReferencedRange;
    }

    public void setReferencedRange(Range objReferencedRange) {
        this.objReferencedRange = objReferencedRange;
    }

    public ArrayList<ConceptDescriptor> getInterpretationCodeList() {
        return objInterpretationCodeList;
    }

    public Date getEffectiveTime() {
        return datEffectiveTime;
    }

    public void setEffectiveTime(Date datEffectiveTime) {
        this.datEffectiveTime = datEffectiveTime;
    }

    public ConceptDescriptor getMethodCode() {
        return objMethodCode;
    }

    public void setMethodCode(ConceptDescriptor objMethodCode) {
        this.objMethodCode = objMethodCode;
    }

    public String getComment() {
        return strComment;
    }

    public void setComment(String strComment) {
        this.strComment = strComment;
    }

    /** True when an id, type, value, time or comment was set. */
    public boolean hasValue() {
        return (objId != null && objId.hasValue()) || (objObservationType != null && objObservationType.hasValue())
                || !objObservationValueList.isEmpty() || datEffectiveTime != null
                || (strComment != null && !strComment.isEmpty());
    }

    @Override
    public String toString() {
        return "Observation[id=" + objId + ", sequence=" + intSequenceNumber + ", status=" + enumStatusCode
                + ", type=" + objObservationType + ", group=" + strGroup + ", values=" + objObservationValueList
                + ", range=" + objReferencedRange + ", interpretation=" + objInterpretationCodeList + ", time="
                + datEffectiveTime + ", method=" + objMethodCode + ", comment=" + strComment + ", authors="
                + objAuthorList.size() + "]";
    }
}
