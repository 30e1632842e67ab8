/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.level1.CdaLevel1Document: a CDA level 1
 * document (e.g. ELGA). getCda() builds the CDA R2 ClinicalDocument with the given template ids, setId and
 * versionNumber, and a nonXMLBody carrying the embedded file base64-encoded with its media type.
 */
package com.lanbelor.cda.level1;

import com.lanbelor.cda.base.CdaDocumentBase;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtouser.IOrganization;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import org.w3c.dom.Element;

public class CdaLevel1Document extends CdaDocumentBase {

    private final byte[] byteFile;
    private final String strMediaType;

    public CdaLevel1Document(String strCountryCode, Identifier objId, String strTypeCode, String strTitle,
            Date datEffectiveTime, String strConfidentialityCode, String strLocale, Identifier objSetId, String strVersion,
            EhrPatientClientDto objPatient, ArrayList<Identifier> objTemplateIdList, ArrayList<MedicalPerson> objGuardianList,
            Device objAuthorDevice, ArrayList<MedicalPerson> objAuthorList, MedicalPerson objDataEnterer,
            IOrganization objCustodian, ArrayList<MedicalPerson> objInformationRecipientList,
            MedicalPerson objLegalAuthenticator, ArrayList<MedicalPerson> objParticipantList,
            ArrayList<InFulfillmentOf> objInFulfillmentOfList, DocumentationOf objDocumentationOf,
            ArrayList<RelatedDocument> objRelatedDocumentList, EncompassingEncounter objEncompassingEncounter,
            byte[] byteFile, String strMediaType) {
        super(strCountryCode, objId, strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale, objPatient,
                objGuardianList, objAuthorDevice, objAuthorList, objDataEnterer, objCustodian, objInformationRecipientList,
                objLegalAuthenticator, objParticipantList, objInFulfillmentOfList, objDocumentationOf,
                objRelatedDocumentList, objEncompassingEncounter, null);
        this.objSetId = objSetId;
        this.strVersion = strVersion;
        this.objTemplateIdList = objTemplateIdList;
        this.byteFile = byteFile;
        this.strMediaType = strMediaType;
    }

    @Override
    protected void appendBody(Element elemRoot) {
        String strContent = byteFile == null ? "" : Base64.getEncoder().encodeToString(byteFile);
        appendNonXmlBody(elemRoot, strContent, strMediaType, "B64");
    }
}
