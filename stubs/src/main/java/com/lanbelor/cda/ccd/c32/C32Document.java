/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.ccd.c32.C32Document: a HITSP C32
 * summary (a CCD with the C32 sections: allergies, problems, medications, payers, results, procedures).
 * getCda() builds the CDA R2 ClinicalDocument (header from the mapped values, language from the level-2
 * template or the default) with a structuredBody of the given sections and their coded entries.
 */
package com.lanbelor.cda.ccd.c32;

import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.ccd.base.CCDDocument;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtouser.IOrganization;

import java.util.ArrayList;
import java.util.Date;

public class C32Document extends CCDDocument {

    public C32Document(Identifier objId, String strTypeCode, String strTitle, Date datEffectiveTime,
            String strConfidentialityCode, EhrPatientClientDto objPatient, ArrayList<MedicalPerson> objGuardianList,
            Device objAuthorDevice, ArrayList<MedicalPerson> objAuthorList, MedicalPerson objDataEnterer,
            IOrganization objCustodian, ArrayList<MedicalPerson> objInformationRecipientList,
            MedicalPerson objLegalAuthenticator, ArrayList<MedicalPerson> objParticipantList,
            ArrayList<InFulfillmentOf> objInFulfillmentOfList, DocumentationOf objDocumentationOf,
            ArrayList<RelatedDocument> objRelatedDocumentList, EncompassingEncounter objEncompassingEncounter,
            String strLevel2Template, ArrayList<Section> objSectionList) {
        super(objId, strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, objPatient, objGuardianList,
                objAuthorDevice, objAuthorList, objDataEnterer, objCustodian, objInformationRecipientList,
                objLegalAuthenticator, objParticipantList, objInFulfillmentOfList, objDocumentationOf,
                objRelatedDocumentList, objEncompassingEncounter, strLevel2Template, objSectionList);
    }
}
