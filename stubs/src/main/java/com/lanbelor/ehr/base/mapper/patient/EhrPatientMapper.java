/*
 * Stand-in for the maker's absent framework class com.lanbelor.ehr.base.mapper.patient.EhrPatientMapper:
 * maps a PIX patient (as read from a PID segment) to the EHR client patient DTO the CDA documents get:
 * name, birth date (HL7 TS text), sex and one EHR PID (id, id type, assigning authority) per PIX id.
 */
package com.lanbelor.ehr.base.mapper.patient;

import com.tmed.cldtoehr.pat.EhrDomainClientDto;
import com.tmed.cldtoehr.pat.EhrPIDClientDto;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.dto.pix.IdentityDomainDto;
import com.tmed.dto.pix.PixDto;
import com.tmed.dto.pix.PixPatientDto;

import java.text.SimpleDateFormat;

public final class EhrPatientMapper {

    private EhrPatientMapper() {
    }

    /**
     * @param objPixPat the PIX patient
     * @param objTarget the DTO to fill; null for a new one
     * @param strDomainId only ids of this assigning authority (universal id); null for all
     */
    public static EhrPatientClientDto mapPixPat(PixPatientDto objPixPat, EhrPatientClientDto objTarget, String strDomainId) {
        EhrPatientClientDto objPatient = objTarget != null ? objTarget : new EhrPatientClientDto();
        if (objPixPat == null) {
            return objPatient;
        }
        objPatient.setFamilyName(objPixPat.getFamilyName());
        objPatient.setGivenName(objPixPat.getGivenName());
        objPatient.setSex(objPixPat.getSex());
        if (objPixPat.getBirthDate() != null) {
            objPatient.setBirthdate(new SimpleDateFormat("yyyyMMdd").format(objPixPat.getBirthDate()));
        }
        if (objPixPat.getPix() != null) {
            for (PixDto objPix : objPixPat.getPix()) {
                IdentityDomainDto objDom = objPix.getIdentityDom();
                if (objPix.getPatientID() == null || objPix.getPatientID().isEmpty()
                        || strDomainId != null && (objDom == null || !strDomainId.equals(objDom.getAuthUniversalID()))) {
                    continue;
                }
                EhrPIDClientDto objPid = new EhrPIDClientDto();
                objPid.setPatientID(objPix.getPatientID());
                objPid.setPatientIDType(objPix.getPatientIDType());
                EhrDomainClientDto objDomain = new EhrDomainClientDto();
                if (objDom != null) {
                    objDomain.setAuthNamespaceID(objDom.getAuthNamespaceID());
                    objDomain.setAuthUniversalID(objDom.getAuthUniversalID());
                    objDomain.setAuthUniversalIDType(objDom.getAuthUniversalIDType());
                }
                objPid.setDomain(objDomain);
                objPatient.getPid().add(objPid);
            }
        }
        return objPatient;
    }
}
