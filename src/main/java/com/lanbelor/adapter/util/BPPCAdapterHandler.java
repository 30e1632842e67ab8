package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.config.SpiritCdaAdapter;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.cda.bppc.BPPCMapping;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.bppc.BPPCDocument;
import com.lanbelor.cda.bppc.data.BPPCPolicy;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.translation.Translation;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.archive.log.transaction.TransactionTimerSwap;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtouser.IOrganization;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * Builds a BPPC consent CDA document from a received HL7 message and submits it. All of this
 * happens while the object is being constructed.
 */
public class BPPCAdapterHandler extends CdaBaseHandler {

	/**
	 * The CDA adapter configuration taken from the HL7 forwarding.
	 */
	private SpiritCdaAdapter objBPPCAdapter = null;

	
	/**
	 * Initializes a new instance of the BPPCAdapterHandler class.
	 * @param objHL7Msg The received HL7 Message.
	 * @param objLocalPatientId The local Patient ID.
	 * @param objXdsPatientId The XDS Patient ID.
	 * @param objHL7Forward The HL7 Forwarding.
	 * @param log Current archive logging instance.
	 * @throws Exception
	 */
	public BPPCAdapterHandler(Message objHL7Msg, Hl7PatId objLocalPatientId, Hl7PatId objXdsPatientId, SpiritHl7Forward objHL7Forward, ArchiveLogMessage log) throws Exception {
		// Java requires the superclass call first. The null check below therefore tests the
		// message field held by the base class, not the parameter.
		super(log, objHL7Forward, objHL7Msg, "bppcContentMap");
		
		log.addInfo("new BPPC Adapter initialized...");
		log.addInfo("LocalPatientId=" + objLocalPatientId + "\nXdsPatientId=" + objXdsPatientId + "\nHL7Msg=" + objHL7Msg);
		
		// The forwarding's adapter must be a SpiritCdaAdapter, or this cast throws a
		// ClassCastException.
		objBPPCAdapter = (SpiritCdaAdapter) objHL7Forward.getAdapt();
		
		if (this.objHL7Msg == null){throw new Exception("No HL7 Message available.");}
		
		// Mapping, document creation and submission all run here, so any failure surfaces as an
		// exception from the constructor.
		createConsent(objLocalPatientId, objXdsPatientId);
		log.addInfo("Creating BPPC Document with received HL7 message was successful.");
	}

	/**
	 * Create the BPPC consent based on received HL7 message.
	 * @param objLocalPatientId The local Patient ID.
	 * @param objXdsPatientId The XDS Patient ID.
	 * @throws Exception
	 */
	private void createConsent(Hl7PatId objLocalPatientId, Hl7PatId objXdsPatientId) throws Exception {
		TransactionTimer objTimer = log.addOrCreateTransactionTimer("BPPCAdapter.BPPCMapping");
		
		BPPCMapping objBPPCMapping = new BPPCMapping(log, objHL7Msg, objContentMap);
		objTimer.stopTimer();
		
		ConceptDescriptor objPolicyGroup = objBPPCMapping.getPolicyGroup();
		ConceptDescriptor objPolicy = objBPPCMapping.getPolicy();
		Date datEffectiveDateFrom = objBPPCMapping.getEffectiveDateFrom();
		Date datEffectiveDateTo = objBPPCMapping.getEffectiveDateTo();
		
		// Without a policy code, nothing is built or submitted. The method returns after a
		// warning, and the constructor still logs success.
		if ((objPolicy == null) || (objPolicy.getCode() == null) || (objPolicy.getCode().equals(""))) {
			log.addWarn("BPPCAdapterHandler.createConsent: No Policy defined in PID segment. Cannot set consent for patient.");
			return;
		}
		
		log.addInfo(
				"BPPCAdapterHandler.createConsent: \n" +
				"** PolicyGroup=" + objPolicyGroup + "\n" + 
				"** Policy=" + objPolicy + "\n" +
				"** Validity Period from '" + datEffectiveDateFrom + "' to '" + datEffectiveDateTo + "'"
		);
		
		objTimer = log.addOrCreateTransactionTimer("BPPCAdapter.getPatient");
		EhrPatientClientDto objPatient = getPatient(objLocalPatientId, objXdsPatientId);
		objTimer.stopTimer();
		
		objTimer = log.addOrCreateTransactionTimer("BPPCAdapter.getCfg");
		
		ArrayList<BPPCPolicy> objBPPCPolicyList = new ArrayList<BPPCPolicy>();
		// The consent always carries exactly this one policy. Its validity dates are whatever the
		// mapping returned.
		BPPCPolicy objBPPCPolicy = new BPPCPolicy(objPolicy.getCode(), objPolicy.getDisplay(), objPolicy.getCodeSystem(), objPolicy.getCodeSystemName(), datEffectiveDateFrom, datEffectiveDateTo);
		objBPPCPolicyList.add(objBPPCPolicy);
		
		IHEClassification objHealthcareFacilityTypeCode = null;
		// A facility type classification is only built when the policy group has a value.
		// Otherwise null is passed on, and submission still receives the configured string code.
		if (objPolicyGroup != null && objPolicyGroup.hasValue()) {
			objHealthcareFacilityTypeCode = new IHEClassification(objPolicyGroup.getCode(), objPolicyGroup.getDisplay(), objPolicyGroup.getCodeSystemName());
		}
		
		String strCountryCode = objBPPCMapping.getCountryCode();
		String strLocale = objBPPCMapping.getLocale();
		Date datEffectiveTime = objBPPCMapping.getEffectiveTime();
		Device objAuthoringDevice = objBPPCMapping.getAuthorDevice();
		
		IOrganization objCustodian = objBPPCMapping.getCustodian();
		ArrayList<InFulfillmentOf> objInFulfillmentOfList = objBPPCMapping.getInFulfillmentOfList();
		EncompassingEncounter objEncompassingEncounter = objBPPCMapping.getEncompassingEncounter();
		
		String strTitle = Translation.translateLabel("consent.PatientConsent", strLocale);
		// When the translation gives back the key itself, no label exists for the locale, so an
		// English title is used instead.
		if (strTitle.equals("consent.PatientConsent")) {
			strTitle = "Consent to Share Information";
		}
		
		// Every code below can be overridden in the content map. The second argument is the value
		// used when the map has no entry.
		String strLevel2Template = objContentMap.getCIValue("Level2Template", "level2_config-57016-8");
		String strTypeCode = objContentMap.getCIValue("TypeCode", "57016-8");
		String strConfidentialityCode = objContentMap.getCIValue("ConfidentialityCode", "N");
		String strFormatCode = objContentMap.getCIValue("FormatCode", "urn:ihe:iti:bppc:2007");
		String strContentTypeCode = objContentMap.getCIValue("ContentTypeCode", "57016-8");
		String strClassCode = objContentMap.getCIValue("ClassCode", "57016-8");
		String strHealthcareFacilityTypeCode = objContentMap.getCIValue("HealthcareFacilityTypeCode", "Emergency Department");
		String strPracticeSettingCode = objContentMap.getCIValue("PracticeSettingCode", "General Medicine");
		objTimer.stopTimer();
		
		if (log.shouldLogFine()) {
			log.addFine("BPPCAdapterHandler.createConsent: Title=" + strTitle + ", Level2Template=" + strLevel2Template + ", TypeCode=" + strTypeCode + ", ConfidentialityCode=" + strConfidentialityCode + ", FormatCode=" + strFormatCode + ", ContentTypeCode=" + strContentTypeCode + ", ClassCode=" + strClassCode + ", HealthcareFacilityTypeCode=" + strHealthcareFacilityTypeCode + ", PracticeSettingCode=" + strPracticeSettingCode);
		}
		
		objTimer.stopTimer();
		objTimer = log.addOrCreateTransactionTimer("BPPCAdapter.createBPPCDocument");
		
		Document xmlBPPCDocument = new BPPCDocument(strCountryCode, strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale, objPatient, objAuthoringDevice, objCustodian, objInFulfillmentOfList, objEncompassingEncounter, objBPPCPolicyList, strLevel2Template).getCda();
		
		objTimer.stopTimer();
		objTimer = log.addOrCreateTransactionTimer("BPPCAdapter.serializeBPPCDocument");
		ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
		
		// serialize and parse again to obtain a freshly read document
		new XmlSerializer().serialize(xmlBPPCDocument, objOutStream);
		xmlBPPCDocument = new XmlReader().read(objOutStream.toByteArray());
		objTimer.stopTimer();
		
		TransactionTimerSwap objTimerSwap = new TransactionTimerSwap("BPPCAdapter.submitCdaDocument", log);
		submitCdaDocument(xmlBPPCDocument, strContentTypeCode, strClassCode, strFormatCode, strHealthcareFacilityTypeCode, objHealthcareFacilityTypeCode, strPracticeSettingCode);
		objTimerSwap.stopAndReset();
	}

	/**
	 * Submits a CDA based document. If a document relation is configured, the
	 * approved related consent document is used as parent document.
	 * @param xmlDocument The XML document as represented by the DOM Document.
	 * @param strContentTypeCode The content type code of the document.
	 * @param strClassCode The class code of the document.
	 * @param strFormatCode The format code of the document.
	 * @param strHealthcareFacilityTypeCode The healthcare facility type code of the document.
	 * @param objHealthcareFacilityTypeCode The healthcare facility type code of the document represented by the IHEClassification instance.
	 * @param strPracticeSettingCode The practice setting code of the document.
	 * @throws Exception
	 */
	public void submitCdaDocument(Document xmlDocument, String strContentTypeCode, String strClassCode, String strFormatCode, String strHealthcareFacilityTypeCode, IHEClassification objHealthcareFacilityTypeCode, String strPracticeSettingCode) throws Exception {
		String strParentDocumentUUID = null;
		// A missing or empty DocumentRelation means the document is submitted without any parent
		// lookup.
		String strParentRelation = objContentMap.getCIValue("DocumentRelation", null);
		
		if ((strParentRelation == null) || (strParentRelation.equals(""))) {
			submitCdaDocument(xmlDocument, strContentTypeCode, strClassCode, strFormatCode, strHealthcareFacilityTypeCode, objHealthcareFacilityTypeCode, strPracticeSettingCode, null, null, null, strParentRelation, null);
			return;
		}
		
		XdsMetadata objXdsMetadata = new XdsMetadata();
		// Only related consents with Approved status qualify. The class and format codes used for
		// the search come from the built document together with the configured values.
		DocumentItem objRelatedDocumentItem = getRelatedConsentDocument(objXdsMetadata.getClassCode(xmlDocument, strClassCode), objXdsMetadata.getFormatCode(xmlDocument, strFormatCode), objHealthcareFacilityTypeCode, new String[] { "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" });
		// When no approved related consent is found, the document is still submitted with the
		// configured relation but without a parent UUID.
		if (objRelatedDocumentItem != null) {
			strParentDocumentUUID = objRelatedDocumentItem.getUUID();
		}
		submitCdaDocument(xmlDocument, strContentTypeCode, strClassCode, strFormatCode, strHealthcareFacilityTypeCode, objHealthcareFacilityTypeCode, strPracticeSettingCode, null, null, strParentDocumentUUID, strParentRelation, null);
	}
	
	/** Logs the adapter this handler belongs to. */
	public void handle() {
		log.addInfo("BPPCAdapterHandler.handle for adapter=" + objBPPCAdapter.getAdapterName());
		return;
	}
}
