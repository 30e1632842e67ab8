/*
 * Turns a received HL7 v2 message into a C32 continuity-of-care CDA document and submits it, all
 * while the handler is being constructed. The constructor hands the message and the
 * "c32ContentMap" key to CdaBaseHandler. createC32Document then looks up the patient, picks a
 * mapping by message type and reads document settings from the content map, falling back to
 * defaults. It then builds the C32Document, derives one event code per encounter id and passes
 * everything to submitCdaDocument. Each phase is timed with its own transaction timer on the
 * shared log, and handle only logs the adapter name.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;

import com.lanbelor.adapter.config.SpiritCdaAdapter;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.cda.ccd.base.CCDMapping;
import com.lanbelor.adapter.mapping.cda.ccd.c32.C32Mapping;
import com.lanbelor.adapter.mapping.cda.lab.LaboratoryMapping;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.ccd.c32.C32Document;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;
import com.lanbelor.translation.Translation;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.archive.log.transaction.TransactionTimerSwap;
import com.tmed.cldtoehr.pat.EhrDomainClientDto;
import com.tmed.cldtoehr.pat.EhrPIDClientDto;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtouser.IOrganization;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;

public class C32AdapterHandler 
extends CdaBaseHandler{

	/**
	 * Language tag used for the document title lookup in Translation.
	 */
	private static final String Locale = "en-US";
	/**
	 * Adapter configuration taken from the forward's getAdapt in the constructor; in this class it
	 * is read only by handle, for its name.
	 */
	private SpiritCdaAdapter objC32Adapter = null;

	/** CTR **/
	public C32AdapterHandler(Message objHL7Msg, Hl7PatId objLocalPatientId, Hl7PatId objXdsPatientId, SpiritHl7Forward objHL7Forward, ArchiveLogMessage log) throws Exception {
		super(log, objHL7Forward, objHL7Msg, "c32ContentMap");
		log.addInfo("new C32AdapterHandler initialized...");
		log.addInfo("LocalPatientId=" + objLocalPatientId + "\nXdsPatientId=" + objXdsPatientId + "\nHL7Msg=" + objHL7Msg);
		objC32Adapter = (SpiritCdaAdapter)objHL7Forward.getAdapt();
		// Tests the inherited objHL7Msg field rather than the constructor parameter.
		if(this.objHL7Msg == null) {
			throw new Exception("No HL7 Message available.");
		}
		// Document creation and submission run inside the constructor, so a returned instance has
		// already submitted its document; any failure surfaces as a constructor exception instead.
		createC32Document(objLocalPatientId, objXdsPatientId);
		log.addInfo("Creating C32 Document with received HL7 message was successful.");
	}

	public void createC32Document(Hl7PatId objLocalPatientId, Hl7PatId objXdsPatientId) throws Exception {
		// The patient lookup runs before the message type is checked, so an unsupported type still
		// costs a lookup before the exception further down.
		TransactionTimer objTimer = log.addOrCreateTransactionTimer("C32Adapter.getPatient");
		EhrPatientClientDto objPatient = getPatient(objLocalPatientId, objXdsPatientId);
		objTimer.stopTimer();

		String strMsgType = objHL7Msg.getMessage().getName();
		log.addInfo("createC32Document: Message Type: " + strMsgType);

		C32Mapping objC32Mapping = null;
		// Laboratory results (OUL_R22, ORU_R01) go through LaboratoryMapping and documents
		// (MDM_T02) through CCDMapping. The listed ADT, RDE and PPR events hand the looked-up
		// patient straight to C32Mapping. Any other name, such as ORM_O01, throws; the comparisons
		// are exact and case-sensitive.
		if(strMsgType == null) {
			throw new Exception("No message type in HL7 message available. Cannot start further processing.");
		} else if(strMsgType.equals("OUL_R22") || strMsgType.equals("ORU_R01")) {
			objTimer = log.addOrCreateTransactionTimer("C32Adapter.LabMapping");
			// The lab mapping is built first because C32Mapping takes the finished
			// LaboratoryMapping as a constructor argument.
			LaboratoryMapping objLabMapping = new LaboratoryMapping(log, objHL7Msg, this.objContentMap);
			objTimer.stopTimer();
			
			objTimer = log.addOrCreateTransactionTimer("C32Adapter.C32Mapping");
			objC32Mapping = new C32Mapping(log, objHL7Msg, this.objContentMap, objLabMapping);
			objTimer.stopTimer();
		} else if(strMsgType.equals("MDM_T02")) {
			objTimer = log.addOrCreateTransactionTimer("C32Adapter.CCDMapping");
			CCDMapping objCCDMapping = new CCDMapping(log, objHL7Msg, this.objContentMap);
			objTimer.stopTimer();
			
			objTimer = log.addOrCreateTransactionTimer("C32Adapter.C32Mapping");
			objC32Mapping = new C32Mapping(log, objHL7Msg, this.objContentMap, objCCDMapping);
			objTimer.stopTimer();
		} else if(strMsgType.equals("ADT_A01") || strMsgType.equals("ADT_A03") || strMsgType.equals("ADT_A05") || strMsgType.equals("ADT_A06") || strMsgType.equals("ADT_A09") || strMsgType.equals("ADT_A12") || strMsgType.equals("ADT_A15") || strMsgType.equals("ADT_A16") || strMsgType.equals("ADT_A38")
				|| strMsgType.equals("RDE_O01") || strMsgType.equals("RDE_O11") || strMsgType.equals("RDE_O12")
				|| strMsgType.equals("PPR_PC1") || strMsgType.equals("PPR_PC2") || strMsgType.equals("PPR_PC3")){
			objTimer = log.addOrCreateTransactionTimer("C32Adapter.C32Mapping");
			objC32Mapping = new C32Mapping(log, objHL7Msg, this.objContentMap, objPatient);
			objTimer.stopTimer();
		} else {
			throw new Exception("Unable to process HL7 message. Message type '" + strMsgType + "' is not supported by C32 Adapter.");
		}

		objTimer = log.addOrCreateTransactionTimer("C32Adapter.getCfg");

		// A result equal to the key itself is treated as "no translation" and replaced by the
		// fixed English title.
		String strTitle = Translation.translateLabel("cda.C32Document", Locale);
		if(strTitle.equals("cda.C32Document")) {
			strTitle = "Continuity of Care Document - C32";
		}

		// Each setting is looked up in the content map by the name in the first argument, with the
		// second argument as its default; for example, without a configured PatientVisitScheme,
		// the event codes below use "PV1.19".
		String strPatientVisitScheme = objContentMap.getCIValue("PatientVisitScheme", "PV1.19");
		String strLevel2Template = objContentMap.getCIValue("Level2Template", "level2_config-c32");
		String strFormatCode = objContentMap.getCIValue("FormatCode", "urn:ihe:pcc:xds-ms:2007");
		String strContentTypeCode = objContentMap.getCIValue("ContentTypeCode", "Summarization of episode");
		String strClassCode = objContentMap.getCIValue("ClassCode", "Summarization of episode");
		String strHealthcareFacilityTypeCode = objContentMap.getCIValue("HealthcareFacilityTypeCode", "Hospital");
		String strPracticeSettingCode = objContentMap.getCIValue("PracticeSettingCode", "General Medicine");

		// All header parts, participants and sections come from whichever mapping was built above,
		// so the branch taken decides the document's content.
		Identifier objId = objC32Mapping.getId();
		String strTypeCode = objC32Mapping.getTypeCode();
		Date datEffectiveTime = objC32Mapping.getEffectiveTime();
		String strConfidentialityCode = objC32Mapping.getConfidentialityCode();
		ArrayList<MedicalPerson> objGuardianList = objC32Mapping.getGuardianList();
		Device objAuthorDevice = objC32Mapping.getAuthorDevice();
		ArrayList<MedicalPerson> objAuthorList = objC32Mapping.getAuthorList();
		MedicalPerson objDataEnterer = objC32Mapping.getDataEnterer();
		IOrganization objCustodian = objC32Mapping.getCustodian();
		ArrayList<MedicalPerson> objInformationRecipientList = objC32Mapping.getInformationRecipientList();
		MedicalPerson objLegalAuthenticator = objC32Mapping.getLegalAuthenticator();
		ArrayList<MedicalPerson> objParticipantList = objC32Mapping.getParticipantList();
		ArrayList<InFulfillmentOf> objInFulfillmentOfList = objC32Mapping.getInFulfillmentOfList();
		DocumentationOf objDocumentationOf = objC32Mapping.getDocumentationOf();
		ArrayList<RelatedDocument> objRelatedDocumentList = objC32Mapping.getRelatedDocumentList();
		// Only the first related document is handed to submission, or null when the list is null
		// or empty; the full list still goes into the C32Document.
		RelatedDocument objRelatedDocument = (objRelatedDocumentList != null && objRelatedDocumentList.size() > 0) ? objRelatedDocumentList.get(0) : null;
		EncompassingEncounter objEncompassingEncounter = objC32Mapping.getEncompassingEncounter();
		ArrayList<Section> objSectionList = objC32Mapping.getSectionList();

		objTimer.stopTimer();

		objTimer = log.addOrCreateTransactionTimer("C32Adapter.createC32Document");

		// Uses the translated or fallback title and the configured Level2Template; every other
		// value comes from the patient or the mapping.
		C32Document objC32 = new C32Document(objId, strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, objPatient, objGuardianList, objAuthorDevice, objAuthorList, objDataEnterer, objCustodian, objInformationRecipientList, objLegalAuthenticator, objParticipantList, objInFulfillmentOfList, objDocumentationOf, objRelatedDocumentList, objEncompassingEncounter, strLevel2Template, objSectionList);
		Document xmlDocument = objC32.getCda();

		objTimer.stopTimer();

		objTimer = log.addOrCreateTransactionTimer("C32Adapter.setVisitNr");

		ArrayList<IHEClassification> objEventCodeList = null;
		// Event codes exist only when the encounter has ids; otherwise the list stays null, and
		// submitCdaDocument receives null rather than an empty list. Example: ids "V1" and "V2"
		// give two classifications, with code and display "V1" and "V2" and the PatientVisitScheme
		// value as scheme.
		if (objEncompassingEncounter != null && objEncompassingEncounter.getEncounterIdList().size() > 0) {
			objEventCodeList = new ArrayList<IHEClassification>();
			for(Identifier objEncounterId : objEncompassingEncounter.getEncounterIdList()) {
				String strEncounterId = objEncounterId.getIdentifier();
				IHEClassification objEventCode = new IHEClassification(strEncounterId , strEncounterId , strPatientVisitScheme);
				objEventCodeList.add(objEventCode);
			}
		}

		objTimer.stopTimer();

		// Skips building the fine log strings unless fine logging is on and event codes exist; a
		// null schema prints as empty braces.
		if(log.shouldLogFine() && objEventCodeList!=null){
			for(IHEClassification objClassification : objEventCodeList){
				log.addFine("IHEClassification: Code=" + objClassification.getNodeRepresentation() + ", Display=" + objClassification.getValue() + ", Schema={" + (objClassification.getSchema()!=null?objClassification.getSchema():"") + "}");
			}
		}

		// The swap timer covers only the submission; stopAndReset is not reached if
		// submitCdaDocument throws.
		TransactionTimerSwap objTimerSwap = new TransactionTimerSwap("CCDAdapter.submitCdaDocument", log);

		submitCdaDocument(xmlDocument, strContentTypeCode, strClassCode, strFormatCode, strHealthcareFacilityTypeCode, strPracticeSettingCode, objEventCodeList, objRelatedDocument);

		objTimerSwap.stopAndReset();	
	}

	/*
	 * Handle
	 */
	public void handle() {
		// Does no processing, because the constructor has already built and submitted the
		// document.
		log.addInfo("C32AdapterHandler.handle for adapter=" + objC32Adapter.getAdapterName());
	}

	/*
	 * Test
	 */
	private EhrPatientClientDto createPatData()
	throws Exception
	{

		// Builds a patient DTO from fixed literal values, with a single PID entry typed "PI" and
		// flagged both local PI and local XDS, under an assigning authority of type ISO.
		EhrPatientClientDto  patToInsert = new EhrPatientClientDto();
		patToInsert.setFamilyName("Sample");
		patToInsert.setGivenName("Jane");
		patToInsert.setBirthdate("19830902011200");
		patToInsert.setAccountNumber("2353645645645");
		patToInsert.setSex("F");
		patToInsert.setSubsetPatIdBehavior(2);
		patToInsert.setAllowRemoteSubmit(true);

		patToInsert.setStreetAddress("Example Street 1/2");
		patToInsert.setState("Vienna");
		patToInsert.setBirthPlace("Vienna");
		patToInsert.setCitizenship("Austria");

		ArrayList<EhrPIDClientDto> pids= new ArrayList<EhrPIDClientDto>();
		
		EhrPIDClientDto pid = new EhrPIDClientDto();
		
		pid.setPatientID("887874");
		EhrDomainClientDto domain = new EhrDomainClientDto();
		domain.setAuthUniversalID("2.16.850.1.113213.2.10.1.99.3.1");
		pid.setDomain(domain);
		domain.setAuthUniversalIDType("ISO");
		pid.setFlagLocalPI();
		pid.setPatientIDType("PI");
		pid.setFlagLocalXDS();
		
		pids.add(pid);
		
		patToInsert.setPid(pids);

		return patToInsert;

	}

	/**
	 * Reads an HL7 v2 message from a text file and parses it into a HAPI Message.
	 */
	private static Message readHl7Msg(File f, ArchiveLogMessage log)
	throws Exception
	{

		TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
		GenericParser parser = new GenericParser();
		llp.setLog(log);
		log.addInfo("readHl7Msg >" + f.getAbsolutePath() );
		BufferedReader reader = new BufferedReader(new FileReader(f));

		// readLine strips line endings, so each line is rejoined with a carriage return, the HL7
		// v2 segment separator; the trim then drops the trailing one. Lines "MSH|..." and
		// "PID|..." become "MSH|...\rPID|...".
		String str = "";
		int lineNumber = 0;
		while(true){
			lineNumber++;
			String line = reader.readLine();
			if(line == null) break;
			// Echoes every line to standard output with its 1-based line number.
			System.out.println("TestReadLine (" + lineNumber + ") :" + line);
			str = str + line+"\r";
		}

		str = str.trim();

		// GenericParser accepts either pipe-delimited or XML encoding; a malformed message makes
		// parse throw.
		Message out = parser.parse(str);

		return out;

	}

}
