/*
 * Stand-in for the maker's absent framework class com.tmed.log.audittrail2.PatientQueryPIX: the ATNA
 * audit message of a PIX query (ITI-9). send() writes it as one readable line to log4j (category
 * com.tmed.log.audit, level INFO).
 */
package com.tmed.log.audittrail2;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import com.tmed.log.base.ActiveParticipant;
import com.tmed.log.base.ParticipantObject;
import com.tmed.log.tables.AuditSourceType;
import com.tmed.log.tables.ParticipantObjectIDType;

public class PatientQueryPIX {

    private static final Logger AUDIT = Logger.getLogger("com.tmed.log.audit");

    private final String eventOutcome;
    private final String auditEnterpriseSiteID;
    private final AuditSourceType auditSource;
    private final ActiveParticipant source;
    private final ActiveParticipant destination;
    private final ActiveParticipant queryUser;
    private final byte[] query;
    private final String queryDetail;
    private final ParticipantObject patient;
    private final ParticipantObjectIDType idType;
    private final ParticipantObject timestamp;

    public PatientQueryPIX(String eventOutcome, String auditSourceID, String auditEnterpriseSiteID,
            AuditSourceType auditSource, ActiveParticipant source, ActiveParticipant destination,
            ActiveParticipant queryUser, byte[] query, String queryDetail, ParticipantObject patient,
            ParticipantObjectIDType idType, ParticipantObject timestamp) {
        this.eventOutcome = eventOutcome;
        this.auditEnterpriseSiteID = auditEnterpriseSiteID;
        this.auditSource = auditSource;
        this.source = source;
        this.destination = destination;
        this.queryUser = queryUser;
        this.query = query;
        this.queryDetail = queryDetail;
        this.patient = patient;
        this.idType = idType;
        this.timestamp = timestamp;
    }

    /** Writes the audit record, naming the given audit source. */
    public void send(String auditSourceID) {
        String q = query == null ? "" : new String(query, StandardCharsets.UTF_8).replace("\r", " / ");
        AUDIT.info("AUDIT " + idType + " outcome=" + eventOutcome + " auditSource=" + auditSourceID
                + " site=" + auditEnterpriseSiteID + " sourceType=" + (auditSource == null ? null : auditSource.getCode())
                + " source=" + source + " destination=" + destination + " queryUser=" + queryUser
                + " patient={" + patient + "} " + timestamp
                + (queryDetail == null ? "" : " detail=" + queryDetail) + " query=" + q);
    }
}
