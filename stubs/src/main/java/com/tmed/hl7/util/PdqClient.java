/*
 * Stand-in for the maker's absent framework class com.tmed.hl7.util.PdqClient: the IHE PDQ query (ITI-21,
 * QBP^Q22 in HL7 v2.5). getConnection opens a HAPI client connection (MLLP) to the host/port of an HL7
 * network connection; query sends the query over it and maps each returned PID to a PixPatientDto. Also
 * reads ERR segments. Answer time limit: setting hl7.mllp.timeout.ms (default 30000).
 */
package com.tmed.hl7.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.app.Initiator;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;
import com.lanbelor.hl7v3.util.Hl7V2MsgIDGenerator;
import com.lanbelor.system.StandInSettings;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.dto.pix.PixDto;
import com.tmed.dto.pix.PixPatientDto;

public final class PdqClient {

    private static final HapiContext HAPI = new DefaultHapiContext(ValidationContextFactory.noValidation());

    static {
        HAPI.setLowerLayerProtocol(new TmedLowerLayerProtocol());
    }

    /** Receiving application and facility of each open connection (from its device). */
    private static final Map<Connection, String[]> RECEIVERS = Collections.synchronizedMap(new WeakHashMap<>());

    private PdqClient() {
    }

    /** A client connection to the peer of conn (TLS when tls); the device gives the receiver for MSH-5/6. */
    public static Connection getConnection(HL7Device device, HL7NetworkConnection conn, ArchiveLogMessage log,
            boolean tls) throws Exception {
        Connection c = HAPI.newClient(conn.getHostname(), conn.getPort(), tls);
        String[] apps = device == null ? null : device.getHL7ApplicationName();
        RECEIVERS.put(c, new String[] {apps == null || apps.length == 0 ? null : apps[0],
            device == null ? null : device.getHL7FacilityName()});
        log.addInfo("PdqClient connected to " + conn.getHostname() + ":" + conn.getPort());
        return c;
    }

    /**
     * Sends a PDQ query for the identifiers and names of queryDemog (QPD-3), limited to returnDomains
     * (QPD-8), with the search algorithm in QPD-5. Throws when the supplier rejects the query.
     */
    public static HL7QueryResult query(Connection c, String sndApp, String sndFac, PixPatientDto queryDemog,
            IdentityDomainDto[] returnDomains, String algorithm) throws Exception {
        StringBuilder qpd3 = new StringBuilder();
        for (Object o : queryDemog.getPix()) {
            PixDto pix = (PixDto) o;
            IdentityDomainDto dom = pix.getIdentityDom();
            param(qpd3, "@PID.3.1", pix.getPatientID());
            if (dom != null) {
                param(qpd3, "@PID.3.4.1", dom.getAuthNamespaceID());
                param(qpd3, "@PID.3.4.2", dom.getAuthUniversalID());
                param(qpd3, "@PID.3.4.3", dom.getAuthUniversalIDType());
            }
            param(qpd3, "@PID.3.5", pix.getPatientIDType());
        }
        param(qpd3, "@PID.5.1.1", queryDemog.getFamilyName());
        param(qpd3, "@PID.5.2", queryDemog.getGivenName());
        StringBuilder qpd8 = new StringBuilder();
        for (int i = 0; returnDomains != null && i < returnDomains.length; i++) {
            qpd8.append(i == 0 ? "" : "~").append("^^^").append(AdtMsgBuilder.authority(returnDomains[i]));
        }
        String[] rec = RECEIVERS.getOrDefault(c, new String[2]);
        String controlId = Hl7V2MsgIDGenerator.instance().createNewMsgID();
        Message out = AdtMsgBuilder.parse(
                AdtMsgBuilder.msh(sndApp, sndFac, rec[0], rec[1], "QBP^Q22^QBP_Q21", controlId, "2.5")
                + "\rQPD|IHE PDQ Query|" + controlId + "|" + qpd3 + "||" + AdtMsgBuilder.esc(algorithm)
                + "|||" + qpd8 + "\rRCP|I");

        Initiator initiator = c.getInitiator();
        initiator.setTimeoutMillis(StandInSettings.getInt("hl7.mllp.timeout.ms", 30000));
        Message in = initiator.sendAndReceive(out);
        Terser t = new Terser(in);
        String ack = t.get("/MSA-1");
        if (!"AA".equals(ack) && !"CA".equals(ack)) {
            Segment err = (Segment) in.get("ERR");
            throw new Exception("PDQ query rejected: MSA-1=" + ack + " " + t.get("/MSA-3") + " "
                    + (hasError(err) ? extractMessageFromERR(err) : ""));
        }
        return new HL7QueryResult(out, in, PixClient.patients(in));
    }

    /** True when the ERR segment holds an error (not empty and its severity, ERR-4, not W or I). */
    public static boolean hasError(Segment err) throws Exception {
        if (err == null || err.isEmpty()) {
            return false;
        }
        String severity = get(err, 4, 1, 1);
        return !"W".equals(severity) && !"I".equals(severity);
    }

    /** A readable text of the ERR segment: error code and text, location, diagnostics and user message. */
    public static String extractMessageFromERR(Segment err) throws Exception {
        StringBuilder sb = new StringBuilder();
        // ERR-3 code and text (v2.5), ERR-1-4 code and text (v2.3.1), ERR-7 diagnostics, ERR-8 user message
        int[][] parts = { {3, 1, 1}, {3, 2, 1}, {1, 4, 1}, {1, 4, 2}, {7, 1, 1}, {8, 1, 1}};
        for (int[] p : parts) {
            String v = get(err, p[0], p[1], p[2]);
            if (v != null) {
                sb.append(sb.length() == 0 ? "" : ", ").append(v);
            }
        }
        String location = get(err, 2, 1, 1);
        if (location != null) {
            sb.append(" (at ").append(location).append('-').append(get(err, 2, 3, 1)).append(')');
        }
        return sb.length() == 0 ? err.encode() : sb.toString();
    }

    private static String get(Segment seg, int field, int comp, int sub) throws Exception {
        return field > seg.numFields() ? null : Terser.get(seg, field, 0, comp, sub);
    }

    private static void param(StringBuilder qpd3, String field, String value) {
        if (value != null && !value.isEmpty()) {
            qpd3.append(qpd3.length() == 0 ? "" : "~").append(field).append('^').append(AdtMsgBuilder.esc(value));
        }
    }
}
