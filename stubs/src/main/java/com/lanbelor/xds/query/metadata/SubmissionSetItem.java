/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.query.metadata.SubmissionSetItem: a
 * SubmissionSet as a registry query returned it (ResultParser fills it), with its home community.
 */
package com.lanbelor.xds.query.metadata;

import com.lanbelor.xds.metadata.SubmissionSetMetadata;

public class SubmissionSetItem extends SubmissionSetMetadata {

    private String homeCommunityID;

    public String getHomeCommunityID() {
        return homeCommunityID;
    }

    public void setHomeCommunityID(String homeCommunityID) {
        this.homeCommunityID = homeCommunityID;
    }

    @Override
    public String toString() {
        return super.toString() + (homeCommunityID == null ? "" : "  home=" + homeCommunityID + "\n");
    }
}
