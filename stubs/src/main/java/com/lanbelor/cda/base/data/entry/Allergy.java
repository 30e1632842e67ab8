/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.entry.Allergy: an allergy
 * entry: intolerance type, agent (allergen), onset time, severity and reaction description.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.Value;

import java.util.Date;

public class Allergy {

    private Identifier objId;
    private ConceptDescriptor objIntoleranceType;
    private ConceptDescriptor objAgent;
    private Date datEffectiveTime;
    private Value objSeverity;
    private Value objAllergyDescription;

    public Identifier getId() {
        return objId;
    }

    public void setId(Identifier objId) {
        this.objId = objId;
    }

    public ConceptDescriptor getIntoleranceType() {
        return objIntoleranceType;
    }

    public void setIntoleranceType(ConceptDescriptor objIntoleranceType) {
        this.objIntoleranceType = objIntoleranceType;
    }

    public ConceptDescriptor getAgent() {
        return objAgent;
    }

    public void setAgent(ConceptDescriptor objAgent) {
        this.objAgent = objAgent;
    }

    public Date getEffectiveTime() {
        return datEffectiveTime;
    }

    public void setEffectiveTime(Date datEffectiveTime) {
        this.datEffectiveTime = datEffectiveTime;
    }

    public Value getSeverity() {
        return objSeverity;
    }

    public void setSeverity(Value objSeverity) {
        this.objSeverity = objSeverity;
    }

    public Value getAllergyDescription() {
        return objAllergyDescription;
    }

    public void setAllergyDescription(Value objAllergyDescription) {
        this.objAllergyDescription = objAllergyDescription;
    }

    /** True when a type, agent, time, severity or description was set. */
    public boolean hasValue() {
        return (objIntoleranceType != null && objIntoleranceType.hasValue()) || (objAgent != null && objAgent.hasValue())
                || datEffectiveTime != null || objSeverity != null || objAllergyDescription != null;
    }

    @Override
    public String toString() {
        return "Allergy[id=" + objId + ", type=" + objIntoleranceType + ", agent=" + objAgent + ", time="
                + datEffectiveTime + ", severity=" + objSeverity + ", description=" + objAllergyDescription + "]";
    }
}
