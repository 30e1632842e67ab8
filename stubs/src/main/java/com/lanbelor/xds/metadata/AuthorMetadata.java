/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.metadata.AuthorMetadata: one XDS
 * author (authorPerson XCN, authorInstitution XON list, authorRole, authorSpecialty and
 * authorTelecommunication lists), written as an author classification.
 */
package com.lanbelor.xds.metadata;

import java.util.List;

public class AuthorMetadata {

    private List<String> authorInstitution;
    private String authorPerson;
    private List<String> authorRole;
    private List<String> authorSpeciality;
    private List<String> authorTelecommunication;

    public AuthorMetadata(List<String> authorInstitution, String authorPerson, List<String> authorRole) {
        this.authorInstitution = authorInstitution;
        this.authorPerson = authorPerson;
        this.authorRole = authorRole;
    }

    public List<String> getAuthorInstitution() {
        return authorInstitution;
    }

    public void setAuthorInstitution(List<String> authorInstitution) {
        this.authorInstitution = authorInstitution;
    }

    public String getAuthorPerson() {
        return authorPerson;
    }

    public void setAuthorPerson(String authorPerson) {
        this.authorPerson = authorPerson;
    }

    public List<String> getAuthorRole() {
        return authorRole;
    }

    public List<String> getAuthorSpeciality() {
        return authorSpeciality;
    }

    public void setAuthorSpeciality(List<String> authorSpeciality) {
        this.authorSpeciality = authorSpeciality;
    }

    public List<String> getAuthorTelecommunication() {
        return authorTelecommunication;
    }

    public void setAuthorTelecommunication(List<String> authorTelecommunication) {
        this.authorTelecommunication = authorTelecommunication;
    }

    @Override
    public String toString() {
        return "Author[person=" + authorPerson + ", institution=" + authorInstitution + ", role=" + authorRole
                + ", specialty=" + authorSpeciality + ", telecom=" + authorTelecommunication + "]";
    }
}
