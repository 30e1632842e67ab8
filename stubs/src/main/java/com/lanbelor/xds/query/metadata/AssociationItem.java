/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.query.metadata.AssociationItem: an
 * ebRIM Association from a query result (type URN, source and target entryUUIDs) and the submission
 * set it belongs to.
 */
package com.lanbelor.xds.query.metadata;

public class AssociationItem {

    private final String id;
    private final String associationType;
    private final String source;
    private final String target;
    private SubmissionSetItem submissionSet;

    public AssociationItem(String id, String associationType, String source, String target) {
        this.id = id;
        this.associationType = associationType;
        this.source = source;
        this.target = target;
    }

    public String getId() {
        return id;
    }

    public String getAssociationType() {
        return associationType;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public SubmissionSetItem getSubmissionSet() {
        return submissionSet;
    }

    public void setSubmissionSet(SubmissionSetItem submissionSet) {
        this.submissionSet = submissionSet;
    }

    public String toString(boolean withSubmissionSet) {
        return "Association id=" + id + ", type=" + associationType + ", source=" + source + ", target=" + target
                + "\n" + (withSubmissionSet && submissionSet != null ? "  in " + submissionSet : "");
    }

    @Override
    public String toString() {
        return toString(false);
    }
}
