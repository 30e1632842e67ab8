/*
 * Stand-in for the maker's absent framework class com.tmed.hl7.util.PixClient: the IHE PIX query (ITI-9,
 * QBP^Q23 in HL7 v2.5). It builds the query, sends it over MLLP with Hl7Send to the host/port of the
 * given connection config and returns query and answer; the answer's PID becomes one PixPatientDto.
 */
package com.tmed.hl7.util;

import java.util.ArrayList;
import java.util.Arrays;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;

import com.lanbelor.hl7v3.util.Hl7V2MsgIDGenerator;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.base.DtoBase;
import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.dto.pix.PixDto;
import com.tmed.hl7.mapping.HL72DTO;
import com.tmed.hl7.util.forwardQ.Hl7Send;
import com.tmed.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

public final class PixClient {

    private PixClient() {
    }

    /**
     * Asks the PIX manager of cfg for all ids of patId in the domain (namespace, universalId,
     * universalIdType). retDoms limits the domains returned (QPD-4); mqnIdentifier/mqnText/mqnCodSys are
     * the message query name (QPD-1), "IHE PIX Query" when mqnIdentifier is null.
     */
    public static HL7QueryResult queryV2V3(String patId, String namespace, String universalId,
            String universalIdType, String sndApp, String sndFac, String recApp, String recFac,
            IdentityDomainDto[] retDoms, String mqnIdentifier, String mqnText, String mqnCodSys,
            SpiritHL7ConnectionCfg cfg, ArchiveLogMessage log) throws Exception {
        IdentityDomainDto dom = new IdentityDomainDto();
        dom.setAuthNamespaceID(namespace);
        dom.setAuthUniversalID(universalId);
        dom.setAuthUniversalIDType(universalIdType);
        PixDto id = new PixDto();
        id.setPatientID(patId);
        id.setIdentityDom(dom);
        ArrayList<PixDto> query = new ArrayList<>();
        query.add(id);
        ArrayList<PixDto> domains = new ArrayList<>();
        if (retDoms != null) {
            for (IdentityDomainDto d : retDoms) {
                PixDto p = new PixDto();
                p.setIdentityDom(d);
                domains.add(p);
            }
        }
        String qpd1 = mqnIdentifier == null ? "IHE PIX Query"
                : AdtMsgBuilder.esc(mqnIdentifier) + "^" + AdtMsgBuilder.esc(mqnText) + "^"
                        + AdtMsgBuilder.esc(mqnCodSys);
        String controlId = Hl7V2MsgIDGenerator.instance().createNewMsgID();
        Message out = AdtMsgBuilder.parse(
                AdtMsgBuilder.msh(sndApp, sndFac, recApp, recFac, "QBP^Q23^QBP_Q21", controlId, "2.5")
                + "\rQPD|" + qpd1 + "|" + controlId + "|" + AdtMsgBuilder.pixList(query, false) + "|"
                + AdtMsgBuilder.pixList(domains, true) + "\rRCP|I");

        Hl7Send send = new Hl7Send();
        Message in;
        try {
            send.connect(cfg, log, "PIX_CLIENT", ", PIX query " + patId);
            in = send.sendHl7(log, cfg, out, false, false, null, null);
        } finally {
            send.closeConnection();
        }
        return new HL7QueryResult(out, in, patients(in));
    }

    /** One PixPatientDto per non-empty PID of the answer's QUERY_RESPONSE groups. */
    static DtoBase[] patients(Message in) throws Exception {
        ArrayList<DtoBase> dtos = new ArrayList<>();
        if (Arrays.asList(in.getNames()).contains("QUERY_RESPONSE")) {
            for (Structure s : in.getAll("QUERY_RESPONSE")) {
                Segment pid = (Segment) ((Group) s).get("PID");
                if (!pid.isEmpty()) {
                    dtos.add(HL72DTO.mapPID2PixPatient((Segment) in.get("MSH"), pid));
                }
            }
        }
        return dtos.toArray(new DtoBase[0]);
    }
}
