/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.lab.LabDocument: an IHE XD-LAB
 * laboratory report. getCda() builds the CDA R2 ClinicalDocument (header with versionNumber) and a
 * structuredBody with one section per laboratory speciality: the report item's observation organizers
 * (batteries with their observations, values, ranges and interpretations) as narrative list and coded
 * entries, the specimens and the general comment as text.
 */
package com.lanbelor.cda.lab;

import com.lanbelor.cda.base.CdaDocumentBase;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.entry.Specimen;
import com.lanbelor.cda.lab.data.LaboratoryReportItem;
import com.lanbelor.cda.lab.data.LaboratorySpeciality;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtouser.IOrganization;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;

public class LabDocument extends CdaDocumentBase {

    private final LaboratorySpeciality objSpeciality;

    public LabDocument(String strCountryCode, Identifier objId, String strTypeCode, String strTitle, Date datEffectiveTime,
            String strConfidentialityCode, String strLocale, String strVersion, EhrPatientClientDto objPatient,
            Device objAuthorDevice, ArrayList<MedicalPerson> objAuthorList, MedicalPerson objDataEnterer,
            IOrganization objCustodian, ArrayList<MedicalPerson> objInformationRecipientList,
            ArrayList<MedicalPerson> objParticipantList, ArrayList<InFulfillmentOf> objInFulfillmentOfList,
            DocumentationOf objDocumentationOf, EncompassingEncounter objEncompassingEncounter,
            LaboratorySpeciality objSpeciality, String strLevel2Template) {
        super(strCountryCode, objId, strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale, objPatient,
                null, objAuthorDevice, objAuthorList, objDataEnterer, objCustodian, objInformationRecipientList, null,
                objParticipantList, objInFulfillmentOfList, objDocumentationOf, null, objEncompassingEncounter,
                strLevel2Template);
        this.strVersion = strVersion;
        this.objSpeciality = objSpeciality;
    }

    @Override
    protected void appendBody(Element elemRoot) {
        Element elemBody = el(el(elemRoot, "component"), "structuredBody");
        if (objSpeciality == null) {
            return;
        }
        ConceptDescriptor objCode = objSpeciality.getSpecialityCode();
        Element elemSection = appendSection(elemBody, null, objCode, objCode != null ? objCode.getDisplay() : strTitle);
        Element elemText = el(elemSection, "text");
        LaboratoryReportItem objItem = objSpeciality.getLaboratoryReportItem();
        if (objItem != null) {
            if (objItem.getReportItemCode() != null) {
                text(elemText, "paragraph", objItem.getReportItemCode().getDisplay());
            }
            appendOrganizers(elemSection, elemText, objItem.getObservationOrganizerList());
            for (Specimen objSpecimen : nn(objItem.getSpecimenList())) {
                if (objSpecimen.hasValue()) {
                    String strType = objSpecimen.getType() != null ? objSpecimen.getType().getDisplay() : null;
                    String strTime = objSpecimen.getCollectionDateTime() != null ? ", collected " + ts(objSpecimen.getCollectionDateTime()) : "";
                    text(elemText, "paragraph", "Specimen " + (objSpecimen.getId() != null ? objSpecimen.getId().getIdentifier() : "")
                            + (strType != null ? " (" + strType + ")" : "") + strTime);
                }
            }
        }
        paragraphs(elemText, objSpeciality.getGeneralComment());
    }
}
