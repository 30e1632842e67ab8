/*
 * Turns an HL7 MDM_T02 message into an ITK non-coded CDA document and submits it, with all the
 * work done inside the constructor. The superclass constructor runs first, and then
 * createITKNCCDocument loads the patient. It then maps the message through ITKMapping and reads
 * defaults from the content map. It builds a NonCodedDocument with either a multimedia body or
 * sections, derives event codes from the encounter ids and calls submitCdaDocument. handle only
 * logs the adapter name afterwards.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.config.SpiritCdaAdapter;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.cda.itk.ITKMapping;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Multimedia;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.itk.ncc.NonCodedDocument;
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

/**
 * ITKNCCAdapterHandler class transforms a HL7 message into an ITK NCC template
 * and submits the resulting CDA document.
 */

public class ITKNCCAdapterHandler extends CdaBaseHandler {
	
    /*
     * *************************
     * ** Local variables
     * *************************
     */
	private SpiritCdaAdapter objITKNCCAdapter = null;

    /*
     * *************************
     * ** Constructor
     * *************************
     */

	public ITKNCCAdapterHandler(Message objHL7Msg, Hl7PatId objLocalPatientId, Hl7PatId objXdsPatientId,
			SpiritHl7Forward objHL7Forward, ArchiveLogMessage log) throws Exception {
		// The null check below reads the inherited objHL7Msg field, not the constructor parameter.
		super(log, objHL7Forward, objHL7Msg, "nccContentMap");
		log.addInfo("new ITKNCCAdapterHandler initialized...");
		log.addInfo("LocalPatientId=" + objLocalPatientId + "\nXdsPatientId=" + objXdsPatientId + "\nHL7Msg=" + objHL7Msg);

		// Get the CDA adapter and assign to local variable
        this.objITKNCCAdapter = (SpiritCdaAdapter) objHL7Forward.getAdapt();

        // Check if HL7 message is not null
		if( this.objHL7Msg == null )
			throw new Exception("No HL7 Message available.");

		// Call method that actually creates the ITK NCC document
		createITKNCCDocument(objLocalPatientId, objXdsPatientId);
		// Reached only if creation did not throw. Any exception leaves the constructor, so no
		// handler instance exists for a failed message.
		log.addInfo("Creating ITK NCC Document with received HL7 message was successful.");
	}

    /*
     * *************************
     * ** Main methods
     * *************************
     */

	/**
	 * Create and fill the ITK NCC document
	 *
	 * @param objLocalPatientId
	 *            Local patient id for this health care facility
	 * @param objXdsPatientId
	 *            Global patient id to be used in external systems
	 * @throws Exception
	 *             Throws if critical issues occurred during document generation
	 */
	public void createITKNCCDocument(Hl7PatId objLocalPatientId, Hl7PatId objXdsPatientId) throws Exception {
		
		// Get patient from the local patient id
        TransactionTimer objTimer = log.addOrCreateTransactionTimer("ITKNCCAdapter.getPatient");
        // The patient is fetched first, before the message type is checked, so an unsupported
        // message still performs this lookup.
        EhrPatientClientDto objPatient = getPatient(objLocalPatientId, objXdsPatientId);
        objTimer.stopTimer();

		// Determine the type of HL7 message to be processed
        String strMsgType = this.objHL7Msg.getMessage().getName();
		log.addInfo("createITKNCCDocument: Message Type: " + strMsgType);

		// Initialize ITK NCC mapping; only MDM^T02 messages are supported
		ITKMapping objITKMapping = null;
		// A null type throws, and only "MDM_T02" builds a mapping. Every other type throws, so the
		// code below can assume objITKMapping is non-null.
		if (strMsgType == null)
			throw new Exception("No message type in HL7 message available. Cannot start further processing.");
		else if (strMsgType.equals("MDM_T02")) {
            objTimer = log.addOrCreateTransactionTimer("ITKNCCAdapter.ITKMapping");
			objITKMapping = new ITKMapping(log, objHL7Msg, objContentMap);
            objTimer.stopTimer();
		} else {
			throw new Exception("Unable to process HL7 message. Message type '" + strMsgType + "' is not supported by ITK NCC Adapter.");
		}
		
		// Retrieve additional metadata
        objTimer = log.addOrCreateTransactionTimer("ITKNCCAdapter.getCfg");
		// The "getCfg" timer covers every metadata read up to the multimedia object.
		String strCountry = objITKMapping.getCountryCode();
		String strLocale = objITKMapping.getLocale();

		// Translate the document title
		String strTitle = Translation.translateLabel("cda.ITKNCCDocument", strLocale);
		// A translation equal to its own key means no label was found, so the English default
		// title is used.
		if (strTitle.equals("cda.ITKNCCDocument")) {
			strTitle = "ITK Non Coded Clinical Document"; // Default
		}
		
		// Read ITK specific configurations from the content map
		String strLevel2Template = objContentMap.getCIValue("Level2Template", "level2_config-ccd");

		// Each key is read with a literal fallback, e.g. a missing "PatientVisitScheme" gives
		// "PV1.19", which becomes the scheme of every event code below.
		String strPatientVisitScheme = objContentMap.getCIValue("PatientVisitScheme", "PV1.19");
		String strFormatCode = objContentMap.getCIValue("FormatCode", "urn:ihe:pcc:xds-ms:2007");
		String strContentTypeCode = objContentMap.getCIValue("ContentTypeCode", "Summarization of episode");
		String strClassCode = objContentMap.getCIValue("ClassCode", "Summarization of episode");
		String strHealthcareFacilityTypeCode = objContentMap.getCIValue("HealthcareFacilityTypeCode", "Hospital");
		String strPracticeSettingCode = objContentMap.getCIValue("PracticeSettingCode", "General Medicine");
		
		// Retrieve metadata from mapping class
		Identifier objId = objITKMapping.getId();
		String strTypeCode = objITKMapping.getTypeCode();
		Date datEffectiveTime = objITKMapping.getEffectiveTime();
		String strConfidentialityCode = objITKMapping.getConfidentialityCode();
		ArrayList<MedicalPerson> objGuardianList = objITKMapping.getGuardianList();
		Device objAuthorDevice = objITKMapping.getAuthorDevice();
		ArrayList<MedicalPerson> objAuthorList = objITKMapping.getAuthorList();
		MedicalPerson objDataEnterer = objITKMapping.getDataEnterer();
		IOrganization objCustodian = objITKMapping.getCustodian();
		ArrayList<MedicalPerson> objInformationRecipientList = objITKMapping.getInformationRecipientList();
		MedicalPerson objLegalAuthenticator = objITKMapping.getLegalAuthenticator();
		ArrayList<MedicalPerson> objParticipantList = objITKMapping.getParticipantList();
		ArrayList<InFulfillmentOf> objInFulfillmentOfList = objITKMapping.getInFulfillmentOfList();
		DocumentationOf objDocumentationOf = objITKMapping.getDocumentationOf();
		ArrayList<RelatedDocument> objRelatedDocumentList = objITKMapping.getRelatedDocumentList();

		// Use the first related document, if any
		RelatedDocument objRelatedDocument = null;
		// The whole related-document list goes into the CDA, but only its first entry is passed to
		// submission; with no entries, null is passed.
		if (objRelatedDocumentList != null && objRelatedDocumentList.size() > 0) {
			objRelatedDocument = objRelatedDocumentList.get(0);
		}

		EncompassingEncounter objEncompassingEncounter = objITKMapping.getEncompassingEncounter();

		// Allow non-xml content
		boolean bolNonXmlBody = objITKMapping.isNonXmlBody();

		// Document sections
		ArrayList<Section> objSectionList = objITKMapping.getSectionList();

		// Attach document as media object
		Multimedia objMultimedia = objITKMapping.getMultimedia();
        objTimer.stopTimer();
		
		// Extract main CDA document depending on the document type
		Document xmlDocument = null;
		// A non-XML body gets the Multimedia object. Otherwise the document gets the
		// Level2Template value and the section list. The two timer names tell the branches apart
		// in the log.
		if (bolNonXmlBody) {
            objTimer = log.addOrCreateTransactionTimer("ITKNCCAdapter.createITKNCCDocument.NonXmlBody");
			xmlDocument = new NonCodedDocument(strCountry, objId, strTypeCode, strTitle, 
					datEffectiveTime, strConfidentialityCode, strLocale, 
					objPatient, objGuardianList, objAuthorDevice, objAuthorList, 
					objDataEnterer, objCustodian, objInformationRecipientList, objLegalAuthenticator, 
					objParticipantList, objInFulfillmentOfList, objDocumentationOf, objRelatedDocumentList, 
					objEncompassingEncounter, objMultimedia).getCda();
            objTimer.stopTimer();
		} else {
            objTimer = log.addOrCreateTransactionTimer("ITKNCCAdapter.createITKNCCDocument");
			xmlDocument = new NonCodedDocument(strCountry, objId, strTypeCode, strTitle, 
					datEffectiveTime, strConfidentialityCode, strLocale, 
					objPatient, objGuardianList, objAuthorDevice, objAuthorList, 
					objDataEnterer, objCustodian, objInformationRecipientList, objLegalAuthenticator,					 
					objParticipantList, objInFulfillmentOfList, objDocumentationOf, objRelatedDocumentList, 
					objEncompassingEncounter, strLevel2Template, objSectionList).getCda();
            objTimer.stopTimer();
		}

		// Extract encounter ids as event codes; use encompassing encounter ids for this
        objTimer = log.addOrCreateTransactionTimer("ITKNCCAdapter.setVisitNr");
		ArrayList<IHEClassification> objEventCodeList = null;
		// Each encounter id becomes one classification, with the id as both code and display. Ids
		// "V1" and "V2" with the default scheme give ("V1","V1","PV1.19") and
		// ("V2","V2","PV1.19"). Without an encounter or ids, the list stays null rather than
		// empty. getEncounterIdList must not return null.
		if (objEncompassingEncounter != null && objEncompassingEncounter.getEncounterIdList().size() > 0) {
			objEventCodeList = new ArrayList<IHEClassification>();
			for (Identifier objEncounterId : objEncompassingEncounter.getEncounterIdList()) {
				String strEncounterId = objEncounterId.getIdentifier();
				IHEClassification objEventCode = new IHEClassification(strEncounterId, strEncounterId, strPatientVisitScheme);
				objEventCodeList.add(objEventCode);
			}
		}
        objTimer.stopTimer();

		// Log event codes
		if (log.shouldLogFine() && objEventCodeList != null) {
	    	// Runs only at fine log level and when event codes exist. A null schema prints as
	    	// empty braces.
	    	for (IHEClassification objClassification : objEventCodeList) {
				log.addFine("IHEClassification: Code=" + objClassification.getNodeRepresentation() + ", " + 
						"Display=" + objClassification.getValue() + ", " + 
						"Schema={" + (objClassification.getSchema() != null ? objClassification.getSchema() : "") + "}");
	    	}
		}

		// Submit the CDA document
        TransactionTimerSwap objTimerSwap = new TransactionTimerSwap("ITKNCCAdapter.submitCdaDocument", log);
		// The event code list and the related document may both be null here, as described above.
		submitCdaDocument(xmlDocument, strContentTypeCode, strClassCode, strFormatCode, strHealthcareFacilityTypeCode, strPracticeSettingCode, objEventCodeList, objRelatedDocument);
        objTimerSwap.stopAndReset();
	}

	/**
	 * The document was already created and submitted in the constructor, so this method only logs.
	 * The adapter was cast from getAdapt() there, and any other adapter type fails at
	 * construction.
	 */
	public void handle() {
		log.addInfo("ITKNCCAdapterHandler.handle for adapter=" + objITKNCCAdapter.getAdapterName());
	}

}
