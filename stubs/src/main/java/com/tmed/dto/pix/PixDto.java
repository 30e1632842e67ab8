/*
 * Stand-in for the maker's absent framework class com.tmed.dto.pix.PixDto: one patient id (table
 * PIX): the id, its type (e.g. PI, or PNT for the link-group id) and its identity domain, belonging
 * to a PixPatientDto.
 */
package com.tmed.dto.pix;

import java.util.Collections;
import java.util.List;

import com.tmed.dto.base.DtoBase;
import com.tmed.dto.base.DtoTable;

public class PixDto extends DtoBase {

    public static final int DOMAIN_OBID = 1, PATIENT_OBID = 2, PATIENT_ID = 3, PATIENT_ID_TYPE = 4;

    public static final DtoTable TABLE = new DtoTable("PIX", PixDto::new, "OBID:K", "DOMAIN_OBID:K",
            "PATIENT_OBID:K", "PATIENT_ID:S", "PATIENT_ID_TYPE:S")
            .ref(DOMAIN_OBID, IdentityDomainDto.TABLE).ref(PATIENT_OBID, PixPatientDto.TABLE);

    private IdentityDomainDto identityDom;

    @Override
    public DtoTable getTable() {
        return TABLE;
    }

    public String getPatientID() {
        return str(PATIENT_ID);
    }

    public void setPatientID(String v) {
        values[PATIENT_ID] = v;
    }

    public String getPatientIDType() {
        return str(PATIENT_ID_TYPE);
    }

    public void setPatientIDType(String v) {
        values[PATIENT_ID_TYPE] = v;
    }

    public IdentityDomainDto getIdentityDom() {
        return identityDom;
    }

    public void setIdentityDom(IdentityDomainDto dom) {
        identityDom = dom;
        values[DOMAIN_OBID] = dom == null ? null : dom.getPk();
    }

    @Override
    public List<DtoBase> getRelatedDtos() {
        return identityDom == null ? Collections.emptyList() : List.of(identityDom);
    }

    @Override
    public void addRelatedDto(DtoBase related) {
        if (!(related instanceof IdentityDomainDto)) {
            super.addRelatedDto(related);
        }
        setIdentityDom((IdentityDomainDto) related);
    }
}
