/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.metadata.DocumentMetadata: the
 * values of one XDS DocumentEntry (codes, times, ids, authors, slots) as MetadataCreator writes them
 * into an ExtrinsicObject. Times are kept as HL7 DTM text in UTC (yyyyMMddHHmmss); a new entry gets a
 * random urn:uuid entryUUID.
 */
package com.lanbelor.xds.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DocumentMetadata {

    private String uuid = "urn:uuid:" + UUID.randomUUID();
    private String uniqueID;
    private String patientID;
    private String sourceRecordTargetID;
    private List<String> sourceRecordTargetInfo = new ArrayList<>();
    private String name;
    private String description;
    private String languageCode;
    private String legalAuthenticator;
    private String creationTime;
    private String serviceStartTime;
    private String serviceStopTime;
    private String parentDocumentID;
    private String parentDocumentRelationship;
    private MimeType mimeType;
    private IHEClassification classCode;
    private IHEClassification typeCode;
    private IHEClassification formatCode;
    private IHEClassification healthcareFacilityCode;
    private IHEClassification practiceSettingCode;
    private List<IHEClassification> confidentialityCode = new ArrayList<>();
    private List<IHEClassification> eventCode = new ArrayList<>();
    private List<AuthorMetadata> author = new ArrayList<>();
    private List<String> referenceIdList = new ArrayList<>();
    private final Map<String, List<String>> customSlots = new LinkedHashMap<>();

    /** HL7 DTM text (UTC, to the second) of a calendar; null stays null. */
    public static String toDTM(Calendar c) {
        if (c == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getTime());
    }

    /** A new unique id in the OID form 2.25.&lt;UUID as integer&gt;. */
    public String createUniqueID() {
        return "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
    }

    public void addCustomSlot(String slotName, String value) {
        customSlots.computeIfAbsent(slotName, k -> new ArrayList<>()).add(value);
    }

    public Map<String, List<String>> getCustomSlots() {
        return customSlots;
    }

    public void addConfidentialityCode(IHEClassification code) {
        confidentialityCode.add(code);
    }

    public List<IHEClassification> getConfidentialityCode() {
        return confidentialityCode;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public String getPatientID() {
        return patientID;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public String getSourceRecordTargetID() {
        return sourceRecordTargetID;
    }

    public void setSourceRecordTargetID(String sourceRecordTargetID) {
        this.sourceRecordTargetID = sourceRecordTargetID;
    }

    public List<String> getSourceRecordTargetInfo() {
        return sourceRecordTargetInfo;
    }

    public void setSourceRecordTargetInfo(List<String> sourceRecordTargetInfo) {
        this.sourceRecordTargetInfo = sourceRecordTargetInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLegalAuthenticator() {
        return legalAuthenticator;
    }

    public void setLegalAuthenticator(String legalAuthenticator) {
        this.legalAuthenticator = legalAuthenticator;
    }

    /** Creation time as HL7 DTM text. */
    public String getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Calendar creationTime) {
        this.creationTime = toDTM(creationTime);
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public String getServiceStartTime() {
        return serviceStartTime;
    }

    public void setServiceStartTime(Calendar serviceStartTime) {
        this.serviceStartTime = toDTM(serviceStartTime);
    }

    public void setServiceStartTime(String serviceStartTime) {
        this.serviceStartTime = serviceStartTime;
    }

    public String getServiceStopTime() {
        return serviceStopTime;
    }

    public void setServiceStopTime(Calendar serviceStopTime) {
        this.serviceStopTime = toDTM(serviceStopTime);
    }

    public void setServiceStopTime(String serviceStopTime) {
        this.serviceStopTime = serviceStopTime;
    }

    /** entryUUID of the parent document (RPLC, APND, XFRM, ...). */
    public String getParentDocumentID() {
        return parentDocumentID;
    }

    public void setParentDocumentID(String parentDocumentID) {
        this.parentDocumentID = parentDocumentID;
    }

    /** Relationship to the parent, bare ("RPLC") or as association type URN. */
    public String getParentDocumentRelationship() {
        return parentDocumentRelationship;
    }

    public void setParentDocumentRelationship(String parentDocumentRelationship) {
        this.parentDocumentRelationship = parentDocumentRelationship;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public void setMimeType(MimeType mimeType) {
        this.mimeType = mimeType;
    }

    public IHEClassification getClassCode() {
        return classCode;
    }

    public void setClassCode(IHEClassification classCode) {
        this.classCode = classCode;
    }

    public IHEClassification getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(IHEClassification typeCode) {
        this.typeCode = typeCode;
    }

    public IHEClassification getFormatCode() {
        return formatCode;
    }

    public void setFormatCode(IHEClassification formatCode) {
        this.formatCode = formatCode;
    }

    public IHEClassification getHealthcareFacilityCode() {
        return healthcareFacilityCode;
    }

    public void setHealthcareFacilityCode(IHEClassification healthcareFacilityCode) {
        this.healthcareFacilityCode = healthcareFacilityCode;
    }

    public IHEClassification getPracticeSettingCode() {
        return practiceSettingCode;
    }

    public void setPracticeSettingCode(IHEClassification practiceSettingCode) {
        this.practiceSettingCode = practiceSettingCode;
    }

    public List<IHEClassification> getEventCode() {
        return eventCode;
    }

    public void setEventCode(List<IHEClassification> eventCode) {
        this.eventCode = eventCode;
    }

    public List<AuthorMetadata> getAuthor() {
        return author;
    }

    public void setAuthor(List<AuthorMetadata> author) {
        this.author = author;
    }

    /** The live reference id list (urn:ihe:iti:xds:2013:referenceIdList); callers add to it. */
    public List<String> getReferenceIdList() {
        return referenceIdList;
    }

    public void setReferenceIdList(List<String> referenceIdList) {
        this.referenceIdList = referenceIdList;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " uuid=" + uuid + ", uniqueId=" + uniqueID + ", patientId=" + patientID
                + ", sourcePatientId=" + sourceRecordTargetID + ", sourcePatientInfo=" + sourceRecordTargetInfo
                + "\n  title=" + name + ", comments=" + description + ", mimeType=" + mimeType + ", language="
                + languageCode + ", legalAuthenticator=" + legalAuthenticator
                + "\n  creation=" + creationTime + ", serviceStart=" + serviceStartTime + ", serviceStop="
                + serviceStopTime + ", parent=" + parentDocumentID + " (" + parentDocumentRelationship + ")"
                + "\n  class=" + classCode + ", type=" + typeCode + ", format=" + formatCode + ", hcft="
                + healthcareFacilityCode + ", practice=" + practiceSettingCode + "\n  confidentiality="
                + confidentialityCode + ", events=" + eventCode + "\n  authors=" + author + "\n  referenceIds="
                + referenceIdList + ", customSlots=" + customSlots + "\n";
    }
}
