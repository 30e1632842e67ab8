/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.query.metadata.DocumentItem: a
 * DocumentEntry as a registry query returned it (ResultParser fills it), with the registry-side
 * values (status, hash, size, URI, repository and home community) and the submission set it came in.
 */
package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.DocumentMetadata;

import java.util.List;

public class DocumentItem extends DocumentMetadata {

    private String documentStatus;
    private String uri;
    private String hash;
    private String size;
    private String homeCommunityID;
    private String repositoryUniqueID;
    private SubmissionSetItem submissionSet;
    private List<DocumentItem> childDocuments;

    /** Status URN, e.g. urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated. */
    public String getDocumentStatus() {
        return documentStatus;
    }

    public void setDocumentStatus(String documentStatus) {
        this.documentStatus = documentStatus;
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getHomeCommunityID() {
        return homeCommunityID;
    }

    public void setHomeCommunityID(String homeCommunityID) {
        this.homeCommunityID = homeCommunityID;
    }

    public String getRepositoryUniqueID() {
        return repositoryUniqueID;
    }

    public void setRepositoryUniqueID(String repositoryUniqueID) {
        this.repositoryUniqueID = repositoryUniqueID;
    }

    public SubmissionSetItem getSubmissionSet() {
        return submissionSet;
    }

    public void setSubmissionSet(SubmissionSetItem submissionSet) {
        this.submissionSet = submissionSet;
    }

    /** Documents nested under this one; null when the result is flat (as ResultParser gives it). */
    public List<DocumentItem> getChildDocuments() {
        return childDocuments;
    }

    public void setChildDocuments(List<DocumentItem> childDocuments) {
        this.childDocuments = childDocuments;
    }

    /**
     * Text form: only the ids when idsOnly, else the full metadata; optionally the registry data
     * (status, repository, hash, size, URI), the submission set and the child documents.
     */
    public String toString(boolean idsOnly, boolean withRegistryData, boolean withSubmissionSet,
            boolean withChildren) {
        StringBuilder sb = new StringBuilder(idsOnly ? "DocumentItem uuid=" + getUUID() + ", uniqueId="
                + getUniqueID() + "\n" : super.toString());
        if (withRegistryData) {
            sb.append("  status=").append(documentStatus).append(", home=").append(homeCommunityID)
                    .append(", repository=").append(repositoryUniqueID).append(", hash=").append(hash)
                    .append(", size=").append(size).append(", URI=").append(uri).append('\n');
        }
        if (withSubmissionSet && submissionSet != null) {
            sb.append("  in ").append(submissionSet);
        }
        if (withChildren && childDocuments != null) {
            for (DocumentItem c : childDocuments) {
                sb.append("  child ").append(c.toString(idsOnly, withRegistryData, false, true));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString(false, true, false, false);
    }
}
