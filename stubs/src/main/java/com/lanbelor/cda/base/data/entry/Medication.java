/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.entry.Medication: a
 * medication (substanceAdministration) entry: product, dose and rate, instructions, route, site and time;
 * or, for "no known medication", only the noMedication code.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.ValueInterval;

import java.util.Date;

public class Medication {

    private Identifier objId;
    private Product objMedication;
    private ValueInterval objDoseQuantity;
    private ValueInterval objRateQuantity;
    private String strMedicalInstructions;
    private ConceptDescriptor objRouteOfAdministration;
    private ConceptDescriptor objMedicationSite;
    private Date datEffectiveTime;
    private ConceptDescriptor objNoMedication;

    public Identifier getId() {
        return objId;
    }

    public void setId(Identifier objId) {
        this.objId = objId;
    }

    public Product getMedication() {
        return objMedication;
    }

    public void setMedication(Product objMedication) {
        this.objMedication = objMedication;
    }

    public ValueInterval getDoseQuantity() {
        return objDoseQuantity;
    }

    public void setDoseQuantity(ValueInterval objDoseQuantity) {
        this.objDoseQuantity = objDoseQuantity;
    }

    public ValueInterval getRateQuantity() {
        return objRateQuantity;
    }

    public void setRateQuantity(ValueInterval objRateQuantity) {
        this.objRateQuantity = objRateQuantity;
    }

    public String getMedicalInstructions() {
        return strMedicalInstructions;
    }

    public void setMedicalInstructions(String strMedicalInstructions) {
        this.strMedicalInstructions = strMedicalInstructions;
    }

    public ConceptDescriptor getRouteOfAdministration() {
        return objRouteOfAdministration;
    }

    public void setRouteOfAdministration(ConceptDescriptor objRouteOfAdministration) {
        this.objRouteOfAdministration = objRouteOfAdministration;
    }

    public ConceptDescriptor getMedicationSite() {
        return objMedicationSite;
    }

    public void setMedicationSite(ConceptDescriptor objMedicationSite) {
        this.objMedicationSite = objMedicationSite;
    }

    public Date getEffectiveTime() {
        return datEffectiveTime;
    }

    public void setEffectiveTime(Date datEffectiveTime) {
        this.datEffectiveTime = datEffectiveTime;
    }

    public ConceptDescriptor getNoMedication() {
        return objNoMedication;
    }

    public void setNoMedication(ConceptDescriptor objNoMedication) {
        this.objNoMedication = objNoMedication;
    }

    @Override
    public String toString() {
        return "Medication[id=" + objId + ", " + objMedication + ", dose=" + objDoseQuantity + ", rate="
                + objRateQuantity + ", route=" + objRouteOfAdministration + ", site=" + objMedicationSite + ", time="
                + datEffectiveTime + ", noMedication=" + objNoMedication + "]";
    }
}
