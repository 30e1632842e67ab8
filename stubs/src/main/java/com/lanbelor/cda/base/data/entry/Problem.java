/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.entry.Problem: a problem
 * concern entry: problem code, observed problem value, onset/resolution times, description, severity
 * and clinical status.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.Value;

import java.util.Date;

public class Problem {

    private Identifier objId;
    private ConceptDescriptor objProblem;
    private Value objObservation;
    private Date datEffectiveTime;
    private Date datEndTime;
    private String strDescription;
    private Value objSeverity;
    private Value objStatus;

    public Identifier getId() {
        return objId;
    }

    public void setId(Identifier objId) {
        this.objId = objId;
    }

    /** The kind of problem (e.g. condition, diagnosis). */
    public ConceptDescriptor getProblem() {
        return objProblem;
    }

    public void setProblem(ConceptDescriptor objProblem) {
        this.objProblem = objProblem;
    }

    /** The observed problem itself. */
    public Value getObservation() {
        return objObservation;
    }

    public void setObservation(Value objObservation) {
        this.objObservation = objObservation;
    }

    public Date getEffectiveTime() {
        return datEffectiveTime;
    }

    public void setEffectiveTime(Date datEffectiveTime) {
        this.datEffectiveTime = datEffectiveTime;
    }

    public Date getEndTime() {
        return datEndTime;
    }

    public void setEndTime(Date datEndTime) {
        this.datEndTime = datEndTime;
    }

    public String getDescription() {
        return strDescription;
    }

    public void setDescription(String strDescription) {
        this.strDescription = strDescription;
    }

    public Value getSeverity() {
        return objSeverity;
    }

    public void setSeverity(Value objSeverity) {
        this.objSeverity = objSeverity;
    }

    public Value getStatus() {
        return objStatus;
    }

    public void setStatus(Value objStatus) {
        this.objStatus = objStatus;
    }

    /** True when an id, observed value, time, description, severity or status was set (the problem kind alone is not). */
    public boolean hasValue() {
        return (objId != null && objId.hasValue()) || objObservation != null || datEffectiveTime != null
                || datEndTime != null || (strDescription != null && !strDescription.isEmpty()) || objSeverity != null
                || objStatus != null;
    }

    @Override
    public String toString() {
        return "Problem[id=" + objId + ", problem=" + objProblem + ", observation=" + objObservation + ", low="
                + datEffectiveTime + ", high=" + datEndTime + ", description=" + strDescription + ", severity="
                + objSeverity + ", status=" + objStatus + "]";
    }
}
