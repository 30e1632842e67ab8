/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.query.metadata.PatientContent: what
 * the registry holds for one patient: documents outside folders, folders with their documents, and
 * the associations between them.
 */
package com.lanbelor.xds.query.metadata;

import java.util.ArrayList;
import java.util.List;

public class PatientContent {

    private String patientID;
    private List<DocumentItem> documents = new ArrayList<>();
    private List<FolderItem> folders = new ArrayList<>();
    private List<AssociationItem> associations = new ArrayList<>();

    public String getPatientID() {
        return patientID;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public List<DocumentItem> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentItem> documents) {
        this.documents = documents;
    }

    public List<FolderItem> getFolders() {
        return folders;
    }

    public void setFolders(List<FolderItem> folders) {
        this.folders = folders;
    }

    public List<AssociationItem> getAssociations() {
        return associations;
    }

    public void setAssociations(List<AssociationItem> associations) {
        this.associations = associations;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PatientContent patientId=" + patientID + "\n");
        for (FolderItem f : folders) {
            sb.append(f.toString(false, true, false));
        }
        if (documents != null) {
            for (DocumentItem d : documents) {
                sb.append(d.toString(false, true, true, false));
            }
        }
        if (associations != null) {
            for (AssociationItem a : associations) {
                sb.append(a);
            }
        }
        return sb.toString();
    }
}
