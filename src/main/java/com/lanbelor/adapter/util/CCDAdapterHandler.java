/*
 * Turns a received HL7 v2 message into a continuity-of-care CDA document and submits it, all
 * inside the constructor. The content map key "ccdContentMap" goes to CdaBaseHandler.
 * createCCDDocument then looks up the patient, maps the message with CCDMapping and reads document
 * settings with defaults. It builds the CCDDocument, derives one event code per encounter id and
 * submits the resulting DOM with those settings. Each phase runs under its own transaction timer
 * on the shared log, and handle only logs the adapter name.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.config.SpiritCdaAdapter;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.cda.ccd.base.CCDMapping;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.ccd.base.CCDDocument;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.translation.Translation;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.archive.log.transaction.TransactionTimerSwap;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtouser.IOrganization;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;

public class CCDAdapterHandler extends CdaBaseHandler{

	/**
	 * Language tag used for the document title lookup in Translation.
	 */
	private static final String Locale = "en-US";
	/**
	 * Set from the forward's getAdapt in the constructor; in this class it is read only by handle,
	 * for the adapter name.
	 */
	private SpiritCdaAdapter objCCDAdapter = null;

	/** CTR **/
	public CCDAdapterHandler(Message objHL7Msg, Hl7PatId objLocalPatientId, Hl7PatId objXdsPatientId, SpiritHl7Forward objHL7Forward, ArchiveLogMessage log) throws Exception {
		super(log, objHL7Forward, objHL7Msg, "ccdContentMap");
		log.addInfo("new CCDAdapterHandler initialized...");
		log.addInfo("LocalPatientId=" + objLocalPatientId + "\nXdsPatientId=" + objXdsPatientId + "\nHL7Msg=" + objHL7Msg);
		objCCDAdapter = (SpiritCdaAdapter)objHL7Forward.getAdapt();
		// Tests the inherited objHL7Msg field rather than the constructor parameter.
		if(this.objHL7Msg == null) {
			throw new Exception("No HL7 Message available.");
		}
		// Building and submitting happen during construction, so a caller either gets a handler
		// whose document was already submitted or an exception.
		createCCDDocument(objLocalPatientId, objXdsPatientId);
		log.addInfo("Creating CCD Document with received HL7 message was successful.");
	}

	public void createCCDDocument(Hl7PatId objLocalPatientId, Hl7PatId objXdsPatientId) throws Exception {
		TransactionTimer objTimer = log.addOrCreateTransactionTimer("CCDAdapter.getPatient");
		EhrPatientClientDto objPatient = getPatient(objLocalPatientId, objXdsPatientId);
		objTimer.stopTimer();

		objTimer = log.addOrCreateTransactionTimer("CCDAdapter.CCDMapping");
		// There is no message-type check here; every message goes straight into CCDMapping, which
		// supplies every header part and section read below.
		CCDMapping objCCDMapping = new CCDMapping(log, objHL7Msg, this.objContentMap);
		objTimer.stopTimer();

		objTimer = log.addOrCreateTransactionTimer("CCDAdapter.getCfg");

		String strTitle = Translation.translateLabel("cda.CCDDocument", Locale);
		// A result equal to the key itself is treated as "no translation" and replaced by the
		// fixed English title.
		if(strTitle.equals("cda.CCDDocument")) {
			strTitle = "Continuity of Care Document";
		}

		String strPatientVisitScheme = objContentMap.getCIValue("PatientVisitScheme", "PV1.19");
		// Each value comes from the content map by name, with the second argument as the default;
		// Level2Template falls back to the same "level2_config-c32" name the C32 handler uses.
		String strLevel2Template = objContentMap.getCIValue("Level2Template", "level2_config-c32");
		String strFormatCode = objContentMap.getCIValue("FormatCode", "urn:ihe:pcc:xds-ms:2007");
		String strContentTypeCode = objContentMap.getCIValue("ContentTypeCode", "Summarization of episode");
		String strClassCode = objContentMap.getCIValue("ClassCode", "Summarization of episode");
		String strHealthcareFacilityTypeCode = objContentMap.getCIValue("HealthcareFacilityTypeCode", "Hospital");
		String strPracticeSettingCode = objContentMap.getCIValue("PracticeSettingCode", "General Medicine");

		Identifier objId = objCCDMapping.getId();
		String strTypeCode = objCCDMapping.getTypeCode();
		Date datEffectiveTime = objCCDMapping.getEffectiveTime();
		String strConfidentialityCode = objCCDMapping.getConfidentialityCode();
		ArrayList<MedicalPerson> objGuardianList = objCCDMapping.getGuardianList();
		Device objAuthorDevice = objCCDMapping.getAuthorDevice();
		ArrayList<MedicalPerson> objAuthorList = objCCDMapping.getAuthorList();
		MedicalPerson objDataEnterer = objCCDMapping.getDataEnterer();
		IOrganization objCustodian = objCCDMapping.getCustodian();
		ArrayList<MedicalPerson> objInformationRecipientList = objCCDMapping.getInformationRecipientList();
		MedicalPerson objLegalAuthenticator = objCCDMapping.getLegalAuthenticator();
		ArrayList<MedicalPerson> objParticipantList = objCCDMapping.getParticipantList();
		ArrayList<InFulfillmentOf> objInFulfillmentOfList = objCCDMapping.getInFulfillmentOfList();
		DocumentationOf objDocumentationOf = objCCDMapping.getDocumentationOf();
		ArrayList<RelatedDocument> objRelatedDocumentList = objCCDMapping.getRelatedDocumentList();
		// Only the first related document is handed to submission, or null when the list is null
		// or empty; the whole list still goes into the CCDDocument.
		RelatedDocument objRelatedDocument = (objRelatedDocumentList != null && objRelatedDocumentList.size() > 0) ? objRelatedDocumentList.get(0) : null;
		EncompassingEncounter objEncompassingEncounter = objCCDMapping.getEncompassingEncounter();
		ArrayList<Section> objSectionList = objCCDMapping.getSectionList();

		objTimer.stopTimer();

		objTimer = log.addOrCreateTransactionTimer("CCDAdapter.createCCDDocument");

		CCDDocument objCCD = new CCDDocument(objId, strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, objPatient, objGuardianList, objAuthorDevice, objAuthorList, objDataEnterer, objCustodian, objInformationRecipientList, objLegalAuthenticator, objParticipantList, objInFulfillmentOfList, objDocumentationOf, objRelatedDocumentList, objEncompassingEncounter, strLevel2Template, objSectionList);
		Document xmlDocument = objCCD.getCda();

		objTimer.stopTimer();

		objTimer = log.addOrCreateTransactionTimer("CCDAdapter.setVisitNr");

		ArrayList<IHEClassification> objEventCodeList = null;
		// Without encounter ids the list stays null, and submission receives null. Two ids "A" and
		// "B" yield two classifications, with code and display "A" and "B", under the
		// PatientVisitScheme value.
		if (objEncompassingEncounter != null && objEncompassingEncounter.getEncounterIdList().size() > 0) {
			objEventCodeList = new ArrayList<IHEClassification>();
			for(Identifier objEncounterId : objEncompassingEncounter.getEncounterIdList()) {
				String strEncounterId = objEncounterId.getIdentifier();
				IHEClassification objEventCode = new IHEClassification(strEncounterId , strEncounterId , strPatientVisitScheme);
				objEventCodeList.add(objEventCode);
			}
		}

		objTimer.stopTimer();

		// Times only the submission; stopAndReset is skipped if submitCdaDocument throws.
		TransactionTimerSwap objTimerSwap = new TransactionTimerSwap("CCDAdapter.submitCdaDocument", log);

		submitCdaDocument(xmlDocument, strContentTypeCode, strClassCode, strFormatCode, strHealthcareFacilityTypeCode, strPracticeSettingCode, objEventCodeList, objRelatedDocument);

		objTimerSwap.stopAndReset();
	}

	/*
	 * Handle
	 */
	public void handle(){
		// Does no processing, because the constructor has already built and submitted the
		// document.
		log.addInfo("CCDAdapterHandler.handle for adapter=" + objCCDAdapter.getAdapterName());

	}
}
