/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.metadata.SubmissionSetMetadata: the
 * values of one XDS SubmissionSet as MetadataCreator writes them into a RegistryPackage. The
 * submission time is kept as HL7 DTM text in UTC; a new set gets a random urn:uuid entryUUID.
 */
package com.lanbelor.xds.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class SubmissionSetMetadata {

    private String uuid = "urn:uuid:" + UUID.randomUUID();
    private String uniqueID;
    private String patientID;
    private String sourceID;
    private String name;
    private String description;
    private String submissionTime;
    private IHEClassification contentTypeCode;
    private List<AuthorMetadata> author = new ArrayList<>();
    private List<IntendedRecipient> intendedRecipients = new ArrayList<>();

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

    public String getSourceID() {
        return sourceID;
    }

    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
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

    /** Submission time as HL7 DTM text. */
    public String getSubmissionTime() {
        return submissionTime;
    }

    public void setSubmissionTime(Calendar submissionTime) {
        this.submissionTime = DocumentMetadata.toDTM(submissionTime);
    }

    public void setSubmissionTime(String submissionTime) {
        this.submissionTime = submissionTime;
    }

    public IHEClassification getContentTypeCode() {
        return contentTypeCode;
    }

    public void setContentTypeCode(IHEClassification contentTypeCode) {
        this.contentTypeCode = contentTypeCode;
    }

    public List<AuthorMetadata> getAuthor() {
        return author;
    }

    public void setAuthor(List<AuthorMetadata> author) {
        this.author = author;
    }

    public List<IntendedRecipient> getIntendedRecipients() {
        return intendedRecipients;
    }

    public void setIntendedRecipients(List<IntendedRecipient> intendedRecipients) {
        this.intendedRecipients = intendedRecipients;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " uuid=" + uuid + ", uniqueId=" + uniqueID + ", patientId=" + patientID
                + ", sourceId=" + sourceID + ", submissionTime=" + submissionTime + "\n  title=" + name
                + ", comments=" + description + ", contentType=" + contentTypeCode + "\n  authors=" + author
                + ", intendedRecipients=" + intendedRecipients + "\n";
    }
}
