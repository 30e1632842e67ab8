/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.metadata.FolderMetadata: the
 * values of one XDS Folder (ids, patient, title, comments, code list) as MetadataCreator writes them
 * into a RegistryPackage.
 */
package com.lanbelor.xds.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FolderMetadata {

    private String uuid = "urn:uuid:" + UUID.randomUUID();
    private String uniqueID;
    private String patientID;
    private String name;
    private String description;
    private List<IHEClassification> codeList = new ArrayList<>();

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

    public List<IHEClassification> getCodeList() {
        return codeList;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " uuid=" + uuid + ", uniqueId=" + uniqueID + ", patientId=" + patientID
                + ", title=" + name + ", comments=" + description + ", codes=" + codeList + "\n";
    }
}
