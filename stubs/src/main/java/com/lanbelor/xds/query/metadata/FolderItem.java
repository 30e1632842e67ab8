/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.query.metadata.FolderItem: a Folder
 * as a registry query returned it, with its member documents (null when none) and the submission
 * set that created it.
 */
package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.FolderMetadata;

import java.util.ArrayList;
import java.util.List;

public class FolderItem extends FolderMetadata {

    private List<DocumentItem> documents;
    private SubmissionSetItem submissionSet;

    public List<DocumentItem> getDocuments() {
        return documents;
    }

    public void addDocument(DocumentItem doc) {
        if (documents == null) {
            documents = new ArrayList<>();
        }
        documents.add(doc);
    }

    public SubmissionSetItem getSubmissionSet() {
        return submissionSet;
    }

    public void setSubmissionSet(SubmissionSetItem submissionSet) {
        this.submissionSet = submissionSet;
    }

    /** Text form: ids only or full metadata, optionally with the documents and the submission set. */
    public String toString(boolean idsOnly, boolean withDocuments, boolean withSubmissionSet) {
        StringBuilder sb = new StringBuilder(idsOnly ? "FolderItem uuid=" + getUUID() + ", uniqueId="
                + getUniqueID() + "\n" : super.toString());
        if (withDocuments && documents != null) {
            for (DocumentItem d : documents) {
                sb.append("  doc ").append(d.toString(true, false, false, false));
            }
        }
        if (withSubmissionSet && submissionSet != null) {
            sb.append("  in ").append(submissionSet);
        }
        return sb.toString();
    }
}
