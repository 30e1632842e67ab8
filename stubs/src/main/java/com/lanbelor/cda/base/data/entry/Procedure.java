/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.entry.Procedure: a
 * procedure entry: id, procedure type, description, time and priority code.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;

import java.util.Date;

public class Procedure {

    private Identifier objId;
    private ConceptDescriptor objProcedureType;
    private String strDescription;
    private Date datEffectiveTime;
    private ConceptDescriptor objPriorityCode;

    public Identifier getId() {
        return objId;
    }

    public void setId(Identifier objId) {
        this.objId = objId;
    }

    public ConceptDescriptor getProcedureType() {
        return objProcedureType;
    }

    public void setProcedureType(ConceptDescriptor objProcedureType) {
        this.objProcedureType = objProcedureType;
    }

    public String getDescription() {
        return strDescription;
    }

    public void setDescription(String strDescription) {
        this.strDescription = strDescription;
    }

    public Date getEffectiveTime() {
        return datEffectiveTime;
    }

    public void setEffectiveTime(Date datEffectiveTime) {
        this.datEffectiveTime = datEffectiveTime;
    }

    public ConceptDescriptor getPriorityCode() {
        return objPriorityCode;
    }

    public void setPriorityCode(ConceptDescriptor objPriorityCode) {
        this.objPriorityCode = objPriorityCode;
    }

    /** True when an id, type, description, time or priority was set. */
    public boolean hasValue() {
        return (objId != null && objId.hasValue()) || (objProcedureType != null && objProcedureType.hasValue())
                || (strDescription != null && !strDescription.isEmpty()) || datEffectiveTime != null
                || (objPriorityCode != null && objPriorityCode.hasValue());
    }

    @Override
    public String toString() {
        return "Procedure[id=" + objId + ", type=" + objProcedureType + ", description=" + strDescription + ", time="
                + datEffectiveTime + ", priority=" + objPriorityCode + "]";
    }
}
