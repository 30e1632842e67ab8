/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.audit.XdsAuditParameter: who
 * (source, user) acts for which patient in an XDS transaction, plus an optional participant object
 * (e.g. the submission set). audit() writes the ATNA record of one transaction as a log4j line
 * (category com.tmed.log.audit, like the other audit stand-ins).
 */
package com.lanbelor.xds.audit;

import com.tmed.log.base.ParticipantObject;

import org.apache.log4j.Logger;

public class XdsAuditParameter {

    private static final Logger AUDIT = Logger.getLogger("com.tmed.log.audit");

    private final String sourceName;
    private final String userId;
    private final String userName;
    private final String patientID;
    private ParticipantObject participantObject;

    public XdsAuditParameter(String sourceName, String userId, String userName, String patientID) {
        this.sourceName = sourceName;
        this.userId = userId;
        this.userName = userName;
        this.patientID = patientID;
    }

    public String getPatientID() {
        return patientID;
    }

    public void setParticipantObject(ParticipantObject participantObject) {
        this.participantObject = participantObject;
    }

    /** Writes the audit record of a transaction (e.g. "ITI-41") to the given destination. */
    public void audit(String transaction, String destination, boolean success) {
        AUDIT.info("AUDIT " + transaction + " outcome=" + (success ? "0" : "8") + " source=" + sourceName
                + " user=" + userId + (userName == null ? "" : " (" + userName + ")") + " destination="
                + destination + " patient=" + patientID
                + (participantObject == null ? "" : " object={" + participantObject + "}"));
    }
}
