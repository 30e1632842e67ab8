/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.itk.ncc.NonCodedDocument: an ITK
 * non-coded CDA document. getCda() builds the CDA R2 ClinicalDocument with either a nonXMLBody carrying the
 * multimedia content (base64 HTML or PDF) or a structuredBody of the given sections.
 */
package com.lanbelor.cda.itk.ncc;

import com.lanbelor.cda.base.CdaDocumentBase;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Multimedia;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.base.data.section.base.Section;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtouser.IOrganization;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;

public class NonCodedDocument extends CdaDocumentBase {

    private Multimedia objMultimedia;
    private ArrayList<Section> objSectionList;

    public NonCodedDocument(String strCountryCode, Identifier objId, String strTypeCode, String strTitle,
            Date datEffectiveTime, String strConfidentialityCode, String strLocale, EhrPatientClientDto objPatient,
            ArrayList<MedicalPerson> objGuardianList, Device objAuthorDevice, ArrayList<MedicalPerson> objAuthorList,
            MedicalPerson objDataEnterer, IOrganization objCustodian, ArrayList<MedicalPerson> objInformationRecipientList,
            MedicalPerson objLegalAuthenticator, ArrayList<MedicalPerson> objParticipantList,
            ArrayList<InFulfillmentOf> objInFulfillmentOfList, DocumentationOf objDocumentationOf,
            ArrayList<RelatedDocument> objRelatedDocumentList, EncompassingEncounter objEncompassingEncounter,
            Multimedia objMultimedia) {
        super(strCountryCode, objId, strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale, objPatient,
                objGuardianList, objAuthorDevice, objAuthorList, objDataEnterer, objCustodian, objInformationRecipientList,
                objLegalAuthenticator, objParticipantList, objInFulfillmentOfList, objDocumentationOf,
                objRelatedDocumentList, objEncompassingEncounter, null);
        this.objMultimedia = objMultimedia;
    }

    public NonCodedDocument(String strCountryCode, Identifier objId, String strTypeCode, String strTitle,
            Date datEffectiveTime, String strConfidentialityCode, String strLocale, EhrPatientClientDto objPatient,
            ArrayList<MedicalPerson> objGuardianList, Device objAuthorDevice, ArrayList<MedicalPerson> objAuthorList,
            MedicalPerson objDataEnterer, IOrganization objCustodian, ArrayList<MedicalPerson> objInformationRecipientList,
            MedicalPerson objLegalAuthenticator, ArrayList<MedicalPerson> objParticipantList,
            ArrayList<InFulfillmentOf> objInFulfillmentOfList, DocumentationOf objDocumentationOf,
            ArrayList<RelatedDocument> objRelatedDocumentList, EncompassingEncounter objEncompassingEncounter,
            String strLevel2Template, ArrayList<Section> objSectionList) {
        super(strCountryCode, objId, strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale, objPatient,
                objGuardianList, objAuthorDevice, objAuthorList, objDataEnterer, objCustodian, objInformationRecipientList,
                objLegalAuthenticator, objParticipantList, objInFulfillmentOfList, objDocumentationOf,
                objRelatedDocumentList, objEncompassingEncounter, strLevel2Template);
        this.objSectionList = objSectionList;
    }

    @Override
    protected void appendBody(Element elemRoot) {
        if (objMultimedia != null) {
            appendNonXmlBody(elemRoot, objMultimedia.getContent(), objMultimedia.getMediaType(), objMultimedia.getRepresentation());
        } else {
            appendStructuredBody(elemRoot, objSectionList);
        }
    }
}
