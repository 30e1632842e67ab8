/*
 * Stand-in for the maker's absent framework class com.tmed.hl7.mapping.HL72DTO: maps an HL7 v2 PID segment
 * to a PIX patient DTO (identifiers of PID-3, name, birth date, sex, multiple birth, last update), read with
 * HAPI's Terser.
 */
package com.tmed.hl7.mapping;

import java.util.Date;

import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.primitive.CommonTS;
import ca.uhn.hl7v2.util.Terser;

import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.dto.pix.PixDto;
import com.tmed.dto.pix.PixPatientDto;

public final class HL72DTO {

    private HL72DTO() {
    }

    /**
     * A PID-3 repetition without assigning authority gets the sending facility of the MSH (MSH-4) as its
     * domain.
     */
    public static PixPatientDto mapPID2PixPatient(Segment msh, Segment pid) throws Exception {
        PixPatientDto pat = new PixPatientDto();
        int ids = pid.getField(3).length;
        for (int i = 0; i < ids; i++) {
            PixDto pix = new PixDto();
            pix.setPatientID(Terser.get(pid, 3, i, 1, 1));
            pix.setPatientIDType(Terser.get(pid, 3, i, 5, 1));
            IdentityDomainDto dom = new IdentityDomainDto();
            String ns = Terser.get(pid, 3, i, 4, 1);
            String uid = Terser.get(pid, 3, i, 4, 2);
            String type = Terser.get(pid, 3, i, 4, 3);
            if (ns == null && uid == null && msh != null) {
                ns = Terser.get(msh, 4, 0, 1, 1);
                uid = Terser.get(msh, 4, 0, 2, 1);
                type = Terser.get(msh, 4, 0, 3, 1);
            }
            dom.setAuthNamespaceID(ns);
            dom.setAuthUniversalID(uid);
            dom.setAuthUniversalIDType(type);
            pix.setIdentityDom(dom);
            pat.addPix(pix);
        }
        pat.setFamilyName(Terser.get(pid, 5, 0, 1, 1));
        pat.setGivenName(Terser.get(pid, 5, 0, 2, 1));
        pat.setDegree(Terser.get(pid, 5, 0, 6, 1));
        pat.setBirthDate(date(Terser.get(pid, 7, 0, 1, 1)));
        pat.setSex(Terser.get(pid, 8, 0, 1, 1));
        String multipleBirth = pid.numFields() >= 24 ? Terser.get(pid, 24, 0, 1, 1) : null;
        if (multipleBirth != null) {
            pat.setMultipleBirth("Y".equals(multipleBirth));
        }
        if (pid.numFields() >= 33) {
            pat.setLastUpdtateTime(date(Terser.get(pid, 33, 0, 1, 1)));
        }
        return pat;
    }

    private static Date date(String hl7Ts) throws Exception {
        return hl7Ts == null || hl7Ts.isEmpty() ? null : new CommonTS(hl7Ts).getValueAsDate();
    }
}
