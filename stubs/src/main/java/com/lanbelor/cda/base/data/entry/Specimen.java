/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.entry.Specimen: a lab
 * specimen: id, type, source site, collection and receipt times, collector. compareTo orders specimens
 * by id, type, site and times; 0 means the same specimen (a duplicate).
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;

import java.util.Date;

public class Specimen implements Comparable<Specimen> {

    private Identifier objId;
    private ConceptDescriptor objType;
    private ConceptDescriptor objSourceSite;
    private Date datCollectionDateTime;
    private Date datReceivedDateTime;
    private MedicalPerson objSpecimenCollector;

    public Identifier getId() {
        return objId;
    }

    public void setId(Identifier objId) {
        this.objId = objId;
    }

    public ConceptDescriptor getType() {
        return objType;
    }

    public void setType(ConceptDescriptor objType) {
        this.objType = objType;
    }

    public ConceptDescriptor getSourceSite() {
        return objSourceSite;
    }

    public void setSourceSite(ConceptDescriptor objSourceSite) {
        this.objSourceSite = objSourceSite;
    }

    public Date getCollectionDateTime() {
        return datCollectionDateTime;
    }

    public void setCollectionDateTime(Date datCollectionDateTime) {
        this.datCollectionDateTime = datCollectionDateTime;
    }

    public Date getReceivedDateTime() {
        return datReceivedDateTime;
    }

    public void setReceivedDateTime(Date datReceivedDateTime) {
        this.datReceivedDateTime = datReceivedDateTime;
    }

    public MedicalPerson getSpecimenCollector() {
        return objSpecimenCollector;
    }

    public void setSpecimenCollector(MedicalPerson objSpecimenCollector) {
        this.objSpecimenCollector = objSpecimenCollector;
    }

    /** True when an id, type, source site, time or collector was set. */
    public boolean hasValue() {
        return (objId != null && objId.hasValue()) || (objType != null && objType.hasValue())
                || (objSourceSite != null && objSourceSite.hasValue()) || datCollectionDateTime != null
                || datReceivedDateTime != null || objSpecimenCollector != null;
    }

    @Override
    public int compareTo(Specimen other) {
        return key().compareTo(other.key());
    }

    private String key() {
        return (objId != null ? objId.getIdentifier() : "") + "|" + code(objType) + "|" + code(objSourceSite) + "|"
                + time(datCollectionDateTime) + "|" + time(datReceivedDateTime);
    }

    private static String code(ConceptDescriptor objCode) {
        return objCode == null ? "" : (objCode.getCode() != null ? objCode.getCode() : "") + "^"
                + (objCode.getCodeSystem() != null ? objCode.getCodeSystem() : "");
    }

    private static String time(Date datTime) {
        return datTime == null ? "" : String.format("%020d", datTime.getTime());
    }

    @Override
    public String toString() {
        return "Specimen[id=" + objId + ", type=" + objType + ", sourceSite=" + objSourceSite + ", collected="
                + datCollectionDateTime + ", received=" + datReceivedDateTime + ", collector=" + objSpecimenCollector
                + "]";
    }
}
