/*
 * Stand-in for the maker's absent framework class com.tmed.hl7.util.AdtMsgBuilder: builds an HL7 v2 ADT
 * patient message (A28 new patient / A31 update, structure ADT_A05) from a PIX patient DTO: all its
 * identifiers in PID-3, name, birth date, sex and last update time. The text is parsed by HAPI. Also holds
 * the small ER7 helpers PixClient and PdqClient use to build their queries.
 */
package com.tmed.hl7.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.Escape;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.lanbelor.hl7v3.util.Hl7V2MsgIDGenerator;
import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.dto.pix.PixDto;
import com.tmed.dto.pix.PixPatientDto;

public final class AdtMsgBuilder {

    private static final PipeParser PARSER =
            new DefaultHapiContext(ValidationContextFactory.noValidation()).getPipeParser();

    private AdtMsgBuilder() {
    }

    /** An HL7 v2.3.1 A28 (or A31 when update) with PV1, a new control id and the given sender/receiver. */
    public static Message buildMsg(PixPatientDto pat, boolean update, String sndApp, String sndFac, String recApp,
            String recFac) throws Exception {
        return buildMsg(pat, update, sndApp, sndFac, recApp, recFac, null, null, true, "2.3.1");
    }

    /**
     * @param event trigger event; null gives A28, or A31 when update
     * @param controlId MSH-10; null gives a new id
     * @param addPv1 adds a PV1 with patient class N (not applicable)
     * @param version MSH-12, e.g. "2.5"
     */
    public static Message buildMsg(PixPatientDto pat, boolean update, String sndApp, String sndFac, String recApp,
            String recFac, String event, String controlId, boolean addPv1, String version) throws Exception {
        String ev = event != null ? event : update ? "A31" : "A28";
        StringBuilder sb = new StringBuilder(msh(sndApp, sndFac, recApp, recFac, "ADT^" + ev + "^ADT_A05",
                controlId, version));
        sb.append("\rEVN|").append(ev).append('|').append(ts(new Date(), "yyyyMMddHHmmss"));
        String[] pid = new String[34];
        pid[3] = pixList(pat.getPix(), false);
        pid[5] = esc(pat.getFamilyName()) + "^" + esc(pat.getGivenName()) + "^^^^" + esc(pat.getDegree());
        pid[7] = ts(pat.getBirthDate(), "yyyyMMdd");
        pid[8] = esc(pat.getSex());
        pid[33] = ts(pat.getLastUpdtateTime(), "yyyyMMddHHmmss");
        sb.append("\rPID");
        for (int i = 1; i < pid.length; i++) {
            sb.append('|').append(pid[i] == null ? "" : pid[i]);
        }
        if (addPv1) {
            sb.append("\rPV1||N");
        }
        return parse(sb.toString());
    }

    /** The MSH segment text; a null controlId gives a new one. */
    static String msh(String sndApp, String sndFac, String recApp, String recFac, String msgType, String controlId,
            String version) {
        return "MSH|^~\\&|" + esc(sndApp) + "|" + esc(sndFac) + "|" + esc(recApp) + "|" + esc(recFac) + "|"
                + ts(new Date(), "yyyyMMddHHmmss") + "||" + msgType + "|"
                + (controlId != null ? esc(controlId) : Hl7V2MsgIDGenerator.instance().createNewMsgID()) + "|P|"
                + version;
    }

    /**
     * The identifiers as repetitions of a CX field (id^^^ns&uid&type^idType); with domainsOnly just the
     * assigning authorities (as QPD-4 of a PIX query or QPD-8 of a PDQ query wants them).
     */
    static String pixList(ArrayList pixList, boolean domainsOnly) {
        StringBuilder sb = new StringBuilder();
        if (pixList != null) {
            for (Object o : pixList) {
                PixDto pix = (PixDto) o;
                if (sb.length() > 0) {
                    sb.append('~');
                }
                sb.append(domainsOnly ? "" : esc(pix.getPatientID())).append("^^^")
                        .append(authority(pix.getIdentityDom()));
                if (!domainsOnly && pix.getPatientIDType() != null) {
                    sb.append('^').append(esc(pix.getPatientIDType()));
                }
            }
        }
        return sb.toString();
    }

    /** An assigning authority as HD subcomponents ns&uid&type. */
    static String authority(IdentityDomainDto dom) {
        if (dom == null) {
            return "";
        }
        String s = esc(dom.getAuthNamespaceID()) + "&" + esc(dom.getAuthUniversalID()) + "&"
                + esc(dom.getAuthUniversalIDType());
        return s.equals("&&") ? "" : s;
    }

    static String esc(String value) {
        return value == null ? "" : Escape.escape(value, EncodingCharacters.defaultInstance());
    }

    static String ts(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses segments separated by CR (no validation). */
    static Message parse(String er7) throws Exception {
        return PARSER.parse(er7);
    }
}
