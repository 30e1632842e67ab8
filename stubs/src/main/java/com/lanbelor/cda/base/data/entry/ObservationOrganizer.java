/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.data.entry.ObservationOrganizer:
 * a result battery/organizer (OBR): order ids, type, times, status, specimen, comment, its observations,
 * participants, authors, performers, producing devices, and the isolate data of a microbiology isolate.
 * All lists always exist.
 */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.constant.EnumStatusCode;

import java.util.ArrayList;
import java.util.Date;

public class ObservationOrganizer {

    private ArrayList<Identifier> objOrderIdList = new ArrayList<Identifier>();
    private ConceptDescriptor objType;
    private Date datEffectiveTime;
    private Date datEndTime;
    private EnumStatusCode enumStatusCode;
    private Specimen objSpecimen;
    private String strComment;
    private ArrayList<Observation> objObservationList = new ArrayList<Observation>();
    private ArrayList<MedicalPerson> objParticipantList = new ArrayList<MedicalPerson>();
    private ArrayList<MedicalPerson> objAuthorList = new ArrayList<MedicalPerson>();
    private ArrayList<MedicalPerson> objPerformerList = new ArrayList<MedicalPerson>();
    private ArrayList<Device> objProducerDeviceList = new ArrayList<Device>();
    private boolean bolIsolate;
    private String strIsolateGroup;
    private ObservationOrganizer objIsolateObservationOrganizer;

    public ArrayList<Identifier> getOrderIdList() {
        return objOrderIdList;
    }

    public void setOrderIdList(ArrayList<Identifier> objOrderIdList) {
        this.objOrderIdList = objOrderIdList != null ? objOrderIdList : new ArrayList<Identifier>();
    }

    public ConceptDescriptor getType() {
        return objType;
    }

    public void setType(ConceptDescriptor objType) {
        this.objType = objType;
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

    public EnumStatusCode getStatusCode() {
        return enumStatusCode;
    }

    public void setStatusCode(EnumStatusCode enumStatusCode) {
        this.enumStatusCode = enumStatusCode;
    }

    public Specimen getSpecimen() {
        return objSpecimen;
    }

    public void setSpecimen(Specimen objSpecimen) {
        this.objSpecimen = objSpecimen;
    }

    public String getComment() {
        return strComment;
    }

    public void setComment(String strComment) {
        this.strComment = strComment;
    }

    public ArrayList<Observation> getObservationList() {
        return objObservationList;
    }

    public void setObservationList(ArrayList<Observation> objObservationList) {
        this.objObservationList = objObservationList != null ? objObservationList : new ArrayList<Observation>();
    }

    public ArrayList<MedicalPerson> getParticipantList() {
        return objParticipantList;
    }

    public void setParticipantList(ArrayList<MedicalPerson> objParticipantList) {
        this.objParticipantList = objParticipantList != null ? objParticipantList : new ArrayList<MedicalPerson>();
    }

    public ArrayList<MedicalPerson> getAuthorList() {
        return objAuthorList;
    }

    public void setAuthorList(ArrayList<MedicalPerson> objAuthorList) {
        this.objAuthorList = objAuthorList != null ? objAuthorList : new ArrayList<MedicalPerson>();
    }

    public ArrayList<MedicalPerson> getPerformerList() {
        return objPerformerList;
    }

    public void setPerformerList(ArrayList<MedicalPerson> objPerformerList) {
        this.objPerformerList = objPerformerList != null ? objPerformerList : new ArrayList<MedicalPerson>();
    }

    public ArrayList<Device> getProducerDeviceList() {
        return objProducerDeviceList;
    }

    public void setProducerDeviceList(ArrayList<Device> objProducerDeviceList) {
        this.objProducerDeviceList = objProducerDeviceList != null ? objProducerDeviceList : new ArrayList<Device>();
    }

    /** True for the organizer of a microbiology isolate. */
    public boolean isIsolate() {
        return bolIsolate;
    }

    public void setIsolate(boolean bolIsolate) {
        this.bolIsolate = bolIsolate;
    }

    /** The observation sub-id (OBX-4) of the isolate this organizer stands for. */
    public String getIsolateGroup() {
        return strIsolateGroup;
    }

    public void setIsolateGroup(String strIsolateGroup) {
        this.strIsolateGroup = strIsolateGroup;
    }

    public ObservationOrganizer getIsolateObservationOrganizer() {
        return objIsolateObservationOrganizer;
    }

    public void setIsolateObservationOrganizer(ObservationOrganizer objIsolateObservationOrganizer) {
        this.objIsolateObservationOrganizer = objIsolateObservationOrganizer;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ObservationOrganizer[orderIds=").append(objOrderIdList)
                .append(", type=").append(objType).append(", low=").append(datEffectiveTime).append(", high=")
                .append(datEndTime).append(", status=").append(enumStatusCode).append(", isolate=").append(bolIsolate)
                .append(", isolateGroup=").append(strIsolateGroup).append(", specimen=").append(objSpecimen)
                .append(", comment=").append(strComment).append(", authors=").append(objAuthorList.size())
                .append(", participants=").append(objParticipantList.size()).append(", observations:");
        for (Observation objObservation : objObservationList) {
            sb.append("\n  ").append(objObservation);
        }
        return sb.append("]").toString();
    }
}
