package com.lanbelor.adapter.mapping.cda.level1;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.mapping.cda.base.CDAMappingBase;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.HealthcareFacility;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sun.misc.BASE64Decoder;

/**
 * Maps an HL7 v2 message (TXA, PV1, EVN and OBX groups) to CDA level 1 header data and XDS
 * metadata. The whole mapping runs in the constructor, so a constructed instance is either fully
 * mapped or never returned.
 */
public class CDAL1Mapping extends CDAMappingBase {
	/*------------------------- mapped CDA information - mapping result -------------------------------*/
	protected String strTypeCode = "";
	protected String strConfidentialityCode = "";
	protected ArrayList<MedicalPerson> objAuthorList;
	protected MedicalPerson objDataEnterer;
	protected ArrayList<MedicalPerson> objInformationRecipientList;
	protected ArrayList<MedicalPerson> objParticipantList;
	protected MedicalPerson objLegalAuthenticator;
	protected DocumentationOf objDocumentationOf;
	protected ArrayList<RelatedDocument> objRelatedDocumentList;
	
	private String strDocumentRelation;
	private String strTitle = "";
	private Identifier objSetId = null;
	private String strVersion = "";
	private ArrayList<Identifier> objTemplateIdList;
	
	private byte[] byteFile;
	private String strMediaType;
	private String strContentTypeCode;
	private String strFormatCode;
	private String strClassCode;
	private String strHealthcareFacilityTypeCode;
	private String strPracticeSettingCode;
	private ArrayList<String> objReferenceIdList;
	/*---------------------------- configuration dependend mappings -----------------------------------*/
	private CodeMap objTypeCodeContentMap;

	/**
	 * Create a class for mapping from HL7 to CDA level 1 information.
	 * - lists are initialized in constructor, then the mapping is run; an exception is thrown if required information is missing
	 * 
	 * @param log - logger
	 * @param objHL7Msg - message to parse for mandatory and optional fields
	 * @param objContentMap - configuration with special requirements for mapping
	 * @throws Exception
	 */
	public CDAL1Mapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap) throws Exception {
		// The field initializers for strTypeCode, strTitle, objSetId and strVersion run after
		// super returns and before the lists below are created. The lists must exist before
		// doCDAL1Mapping, because the mapping steps add to them.
		super(log, objHL7Msg, objContentMap);
		
		//global to parse and enter values
		objAuthorList = new ArrayList<MedicalPerson>();
		objDataEnterer = null;
		objInformationRecipientList = new ArrayList<MedicalPerson>();
		objParticipantList = new ArrayList<MedicalPerson>();
		objLegalAuthenticator = null;
		objDocumentationOf = null;
		objRelatedDocumentList = new ArrayList<RelatedDocument>();
		strDocumentRelation = "";
		objTypeCodeContentMap = null;
		objTemplateIdList = new ArrayList<Identifier>();
		strFormatCode = "";
		strContentTypeCode = "";
		strClassCode = "";
		strHealthcareFacilityTypeCode = "";
		strPracticeSettingCode = "";
		objReferenceIdList = new ArrayList<String>();
		
		//run mapping
		doCDAL1Mapping();
	}

	/**
	 * mapping from HL7 to CDA level 1 information.
	 * 
	 * @throws Exception
	 */
	protected void doCDAL1Mapping() throws Exception {
		//prepare values set for all document types
		this.setDocumentRelation();
		//choose segments
		Segment objPV1 = this.objFinder.findSegment("PV1", 0);
		// Order below matters. setDocumentRelation must run before mapTXA because the related
		// document takes strDocumentRelation. mapTXA sets objTypeCodeContentMap, objId and
		// datEffectiveTime, which the later steps read. mapOBX runs after mapTXA so OBX values
		// replace TXA-derived ones. mapXDSMetadata runs last so configuration only fills what HL7
		// left empty.
		Segment objTXA = this.objFinder.findSegment("TXA", 0);
		//map HL7 data to CDAL1 data (e.g. Author)
		this.mapTXA(objTXA, objPV1);
		// The encounter reads setComponentOf from the type configuration, so it must follow
		// mapTXA.
		this.mapPV12EncompassingEncounter(objPV1, objTXA);
		this.mapPV12PracticeSettingCode(objPV1);
		//OBX values may override previously mapped information
		this.mapOBX();
		//missing XDS metadata from configuration
		this.mapXDSMetadata();
		
		//service event code is required in documentationOf, take it from configuration if not set
		if (this.objDocumentationOf == null || (this.objDocumentationOf != null && (this.objDocumentationOf.getServiceEventCode() == null || !this.objDocumentationOf.getServiceEventCode().hasValue()))) {
			// This is reached when neither TXA performers, TXA-4 nor an OBX ServiceEvent produced
			// a service event code.
			String strCode = objTypeCodeContentMap.getCIValue("ServiceEventCode", null);
			ConceptDescriptor objServiceEventCode = CdaUtilities.createConceptDescriptor("ServiceEventCode", strCode);
			log.addFine("doCDAL1Mapping: ServiceEventCode: " + objServiceEventCode);
			//set
			if (this.objDocumentationOf != null) {
				this.objDocumentationOf.setServiceEventCode(objServiceEventCode);
			}
			else {
				this.objDocumentationOf = new DocumentationOf();
				this.objDocumentationOf.setServiceEventCode(objServiceEventCode);
				//time must be set
				this.objDocumentationOf.setEffectiveTime(this.datEffectiveTime);
			}
		}
	}

	/**
	 * mapTXA and mapTXA2DocumentationOf cast objPersonMapping to CDAL1PersonMapping, so this
	 * override must keep creating that type.
	 */
	@Override
	protected void setPersonMapping() throws Exception {
		this.objPersonMapping = new CDAL1PersonMapping(log, objHL7Msg, this.strSendingFacilityOID, objContentMap.getCIValueBool("AddDefaultOrganization", true));
	}

	/**
	 * Maps the EVN-1 event type code to the document relation; falls back to configuration.
	 * 
	 * @throws Exception
	 */
	private void setDocumentRelation() throws Exception {
		// A missing or unreadable EVN segment is only logged. The relation then falls back to
		// configuration, with RPLC as the final default.
		try {
			Segment objEVN = this.objFinder.findSegment("EVN", 0);
			String strEventTypeCode = Terser.get(objEVN, 1, 0, 1, 1);
			log.addInfo("setDocumentRelation: Event TypeCode=" + strEventTypeCode);
			//otherwise doesn't exist or not mapped
			if (strEventTypeCode != null && !strEventTypeCode.equals("")) {
				this.strDocumentRelation = CdaUtilities.getMappedValue("HL7DocumentRelation", strEventTypeCode);
				log.addInfo("setDocumentRelation: " + strEventTypeCode + "=" + this.strDocumentRelation);
			}
		}
		catch (Exception e) {
			log.addError("Exception when try to read EVN segment.", e);
		}
		//if not set take it from configuration
		if (this.strDocumentRelation == null || this.strDocumentRelation.equals("")) {
			// This also covers an EVN-1 code that getMappedValue could not map.
			this.strDocumentRelation = objContentMap.getCIValue("DocumentRelation", "RPLC");
		}
	}

	/**
	 * mapping of HL7 information to practice setting code
	 * 
	 * @param objPV1 - HL7 segment to parse for mandatory and optional fields
	 * @throws Exception
	 */
	public void mapPV12PracticeSettingCode(Segment objPV1) throws Exception {
		//PV1.3.6 - HL7PracticeSettingCode
		String strHL7PracticeSettingCode = Terser.get(objPV1, 3, 0, 6, 1);
		this.strPracticeSettingCode = CdaUtilities.getPracticeSettingCode(strHL7PracticeSettingCode);
		log.addFine("mapPV12PracticeSettingCode: Mapped HL7 practiceSettingCode '" + strHL7PracticeSettingCode + 
				"' to XDS practiceSettingCode '" + this.strPracticeSettingCode + "'.");
	}

	/**
	 * mapping of HL7 TXA information (type code, ids, persons, related documents)
	 * 
	 * @param objTXA - HL7 segment to parse for mandatory and optional fields
	 * @param objPV1 - HL7 segment to parse for mandatory and optional fields
	 * @throws Exception
	 */
	protected void mapTXA(Segment objTXA, Segment objPV1) throws Exception {
		// Checks run in order: TXA present, TXA-2 non-empty, TXA-2 mapped to a type code. Each
		// failure aborts the whole mapping with an exception.
		if (objTXA != null) {
			//TXA-2
			String strHL7TypeCode = Terser.get(objTXA, 2, 0, 1, 1);
			if (strHL7TypeCode != null && !strHL7TypeCode.equals("")) {
				this.strTypeCode = CdaUtilities.getDocumentTypeCode(strHL7TypeCode);
				if (this.strTypeCode != null && !this.strTypeCode.equals("")) {
					//configuration for the document type
					this.objTypeCodeContentMap = HL7CodeMapper.instance().getMapper().getCodeMap("contentMap_" + this.strTypeCode);
					//////////////////// general mapping ////////////////////
					//TXA-22
					Date datDocumentEffectiveTime = mapTS2Date(Terser.get(objTXA, 22, 0, 15, 1));
					// An unparsable or empty TXA-22 keeps the effective time already held by the
					// base class.
					if (datDocumentEffectiveTime != null) {
						this.datEffectiveTime = datDocumentEffectiveTime;
					}
					//TXA-12.1
					String strDocumentExtension = Terser.get(objTXA, 12, 0, 1, 1);
					//TXA-12.3
					String strDocumentRoot = Terser.get(objTXA, 12, 0, 3, 1);
					// The document id is TXA-12.3 as root and TXA-12.1 as extension.
					// mapXDSMetadata later dereferences objId to default the setId.
					this.objId = CdaUtilities.getDocumentIdentifier(strDocumentRoot, strDocumentExtension, false);
					//////////////////// ConfidentialityCode ////////////////////
					//TXA-18.1
					String strHL7ConfidentialityCode = Terser.get(objTXA, 18, 0, 1, 1);
					String strConfidentialityCode = CdaUtilities.getMappedValue("HL7ConfidentialityCode", strHL7ConfidentialityCode);
					Code objConfidentialityCode = CdaUtilities.getCode(CodeSystemDef.XdsCodes, SchemeSet.SchemeSets.ConfidentialityCode, this.strLanguageCode, strConfidentialityCode);
					// Falls back to the configured ConfidentialityCode, default N, when the mapped
					// HL7 value has no entry in the XDS confidentiality code set.
					this.strConfidentialityCode = objConfidentialityCode != null ? objConfidentialityCode.code() : objContentMap.getCIValue("ConfidentialityCode", "N");

					//TemplateIds, required no default
					String strTemplateIds = objTypeCodeContentMap.getNotNull("TemplateIds");
					// Each comma-separated entry becomes one template id, for example
					// "1.2.3,1.2.4" gives two. Entries are not trimmed.
					String[] strTemplateIdArray = strTemplateIds.split(",");
					if (strTemplateIdArray != null && strTemplateIdArray.length > 0) {
						for (String strTemplateId : strTemplateIdArray) {
							this.objTemplateIdList.add(new Identifier(strTemplateId));
						}
						////////////////// authors, enterer, recipients and legal authenticator ///////////////////
						this.objAuthorList = ((CDAL1PersonMapping) this.objPersonMapping).mapTXA2AuthorPerson(objTXA);
						this.objDataEnterer = ((CDAL1PersonMapping) this.objPersonMapping).mapTXA2DataEnterer(objTXA);
						this.objInformationRecipientList = ((CDAL1PersonMapping) this.objPersonMapping).mapTXA2IntendedRecipient(objTXA);
						this.objLegalAuthenticator = ((CDAL1PersonMapping) this.objPersonMapping).mapTXA2LegalAuthenticator(objTXA);
						
						//optional participant defined by the document type configuration
						String strPartTemplateId = this.objTypeCodeContentMap.getCIValue("Participant.TemplateId", null);
						// The participant is added only when all three of its settings are
						// configured.
						String strPartTypeCode = this.objTypeCodeContentMap.getCIValue("Participant.TypeCode", null);
						String strPartClassCode = this.objTypeCodeContentMap.getCIValue("Participant.ClassCode", null);
						log.addFine("mapTXA: Participant.TemplateId=" + strPartTemplateId + ", Participant.TypeCode=" + strPartTypeCode + ", Participant.ClassCode=" + strPartClassCode);
						//map participant only if fully configured
						if (strPartTemplateId != null && strPartTypeCode != null && strPartClassCode != null) {
							this.objParticipantList.addAll(((CDAL1PersonMapping) this.objPersonMapping).mapTXA2Participant(objTXA, strPartTemplateId, strPartTypeCode, strPartClassCode));
						}

						//InFulfillmentOf from TXA-14
						this.mapTXA2InFulfillmentOf(objTXA);
						//RelatedDocument from TXA-13
						this.mapTXA2RelatedDocument(objTXA);
						
						/////////////////// activity time, discharge time and performers ///////////////////
						this.mapTXA2DocumentationOf(objTXA, objPV1);
					}
					else {
						throw new Exception("No TemplateIds found for document type '" + this.strTypeCode + "'.");
					}
				}
				else {
					throw new Exception("No mapping found for TypeCode '" + strHL7TypeCode + "'.");
				}
			}
			else {
				throw new Exception("No required TypeCode found in TXA-2.");
			}
		}
		else {
			throw new Exception("No TXA segment available.");
		}
	}

	/**
	 * mapping of HL7 PV1 information to the encompassing encounter
	 * 
	 * @param objPV1 - HL7 segment to parse for mandatory and optional fields
	 * @param objTXA - HL7 segment to parse for mandatory and optional fields
	 * @throws Exception
	 */
	private void mapPV12EncompassingEncounter(Segment objPV1, Segment objTXA) throws Exception {
		//get configuration to ignore encompassingEncounter
		boolean bolSetComponentOf = (this.objTypeCodeContentMap != null ? this.objTypeCodeContentMap.getCIValueBool("setComponentOf", true) : true);
		log.addFine("mapPV12EncompassingEncounter: setComponentOf=" + bolSetComponentOf);
		//no null pointer exception if no PV1 segment in message
		if (bolSetComponentOf && objPV1 != null) {
			//new EncompassingEncounter
			EncompassingEncounter objEncounter = new EncompassingEncounter();
			//patient class PV1-2.1 (HL7 table 0004)
			String strPatientClass = Terser.get(objPV1, 2, 0, 1, 1);
			if (strPatientClass != null && !strPatientClass.equals("")) {
				ConceptDescriptor objPatientClass = CdaUtilities.getMappedCode(new ConceptDescriptor(strPatientClass, strPatientClass), "HL7PatientClass", "PatientClass");
				objEncounter.setCode(objPatientClass);
			}
			else {
				//if no pv1-2.1 HL7HospitalService at pv1-10.1
				String strHospitalService = Terser.get(objPV1, 10, 0, 1, 1);
				if (strHospitalService != null && !strHospitalService.equals("")) {
					objEncounter.setCode(CdaUtilities.createConceptDescriptor("HL7HospitalService", strHospitalService));
				}
			}

			//visit number : PV1-19
			String strId = Terser.get(objPV1, 19, 0, 1, 1);
			// The assigning authority is taken from PV1-19.4.2. With both parts the id is root
			// plus extension; with only one part, that part alone forms the id.
			String strAssigningAuthority = Terser.get(objPV1, 19, 0, 4, 2);
			if (strAssigningAuthority != null && !strAssigningAuthority.equals("") && strId != null && !strId.equals("")) {
				objEncounter.getEncounterIdList().add(new Identifier(strAssigningAuthority, strId));
			}
			else if (strId != null && !strId.equals("")) {
				objEncounter.getEncounterIdList().add(new Identifier(strId));
			}
			else if (strAssigningAuthority != null && !strAssigningAuthority.equals("")) {
				objEncounter.getEncounterIdList().add(new Identifier(strAssigningAuthority));
			}
			
			//no visit number found, try alternative visit number
			if (objEncounter.getEncounterIdList().isEmpty()) {
				//alternate visit id : PV1-50
				strId = Terser.get(objPV1, 50, 0, 1, 1);
				// PV1-50 is consulted only when PV1-19 gave no id at all, using the same component
				// positions and rules.
				strAssigningAuthority = Terser.get(objPV1, 50, 0, 4, 2);
				if (strAssigningAuthority != null && !strAssigningAuthority.equals("") && strId != null && !strId.equals("")) {
					objEncounter.getEncounterIdList().add(new Identifier(strAssigningAuthority, strId));
				}
				else if (strId != null && !strId.equals("")) {
					objEncounter.getEncounterIdList().add(new Identifier(strId));
				}
				else if (strAssigningAuthority != null && !strAssigningAuthority.equals("")) {
					objEncounter.getEncounterIdList().add(new Identifier(strAssigningAuthority));
				}
			}
			
			//admit time : TXA-4
			Date datAdmitDateTime = mapTS2Date(Terser.get(objTXA, 4, 0, 1, 1));
			// The admit time comes from TXA-4, not from PV1.
			objEncounter.setAdmitDateTime(datAdmitDateTime);
			
			//discharge time : PV1-45.1
			objEncounter.setDischargeDateTime(mapTS2Date(Terser.get(objPV1, 45, 0, 1, 1)));

			//////////////// healthcareFacility/serviceProviderOrganization ///////////////////
			//organization is always custodian
			HealthcareFacility objFacility = new HealthcareFacility();
			// The service provider is always the custodian already held by the base class.
			objFacility.setOrganization(this.objCustodian);
			objEncounter.setHealthcareFacility(objFacility);
			//check mandatory fields
			if (objEncounter.hasValue()) {
				// The encounter is dropped entirely when hasValue() is false.
				// objEncompassingEncounter then keeps its previous value.
				this.objEncompassingEncounter = objEncounter;
			}
		}
	}

	/**
	 * mapping of HL7 order numbers (TXA-14) to inFulfillmentOf
	 * 
	 * @param objTXA - HL7 segment to parse for mandatory and optional fields
	 * @throws Exception
	 */
	protected void mapTXA2InFulfillmentOf(Segment objTXA) throws Exception {
		ArrayList<Identifier> objInFulFillmentOfList = new ArrayList<Identifier>();
		String strExtensionId = null;
		String strRootId = null;
		//TXA-14
		if (objTXA.getField(14) != null && objTXA.getField(14).length > 0) {
			// Every repetition of TXA-14 is read. A repetition with an empty TXA-14.1 yields no
			// identifier and is skipped.
			int intRepLen = objTXA.getField(14).length;
			for (int intRep = 0; intRep < intRepLen; intRep++) {
				//TXA-14.1 
				strExtensionId = Terser.get(objTXA, 14, intRep, 1, 1);
				//TXA-14.3
				strRootId = this.mapHD2ID(objTXA, 14, intRep, 3);
				Identifier objId = this.createIdentifier(strRootId, strExtensionId);
				if (objId != null && objId.hasValue()) {
					objInFulFillmentOfList.add(objId);
				}
			}
		}	

		//set only if at least one order id was found
		if (objInFulFillmentOfList.size() > 0) {
			// All order ids are collected into a single InFulfillmentOf. It is appended to the
			// inherited list rather than replacing it.
			InFulfillmentOf objInFulfillmentOf = new InFulfillmentOf("FLFS", "ACT", "RQO", objInFulFillmentOfList);
			this.objInFulfillmentOfList.add(objInFulfillmentOf);
		}
	}

	/**
	 * mapping of HL7 information to RelatedDocumentList
	 * checks if trigger allows adding parent document
	 * 
	 * @param objTXA - HL7 segment to parse for mandatory and optional fields
	 * @throws Exception
	 */
	protected void mapTXA2RelatedDocument(Segment objTXA) throws Exception {
		//parent
		//TXA-13.1
		String strParentExtension = Terser.get(objTXA, 13, 0, 1, 1);
		//TXA-13.3
		String strParentRoot = Terser.get(objTXA, 13, 0, 3, 1);

		// The last argument here is true, whereas the document id in mapTXA passes false.
		Identifier objParentId = CdaUtilities.getDocumentIdentifier(strParentRoot, strParentExtension, true);
		// check all
		int intTriggerResult = this.performTriggerValidation();
		
		// add related document if allowed in case of replacement or addendum
		if (objParentId != null && intTriggerResult <= 1) { // 0 = replacement ; 1 = addendum
			// Trigger result 0 means replacement and 1 means addendum. Only these cases attach the
			// parent document, with the relation from setDocumentRelation.
			RelatedDocument objRelatedDocument = new RelatedDocument(objParentId, this.strDocumentRelation);
			log.addInfo("mapTXA2RelatedDocument: " + objRelatedDocument);
			this.objRelatedDocumentList.add(objRelatedDocument);
		}
		// insert trigger with parent document
		else if (objParentId != null && intTriggerResult == 2) {
			// With an insert trigger (2), a given parent id is logged and ignored, not mapped.
			log.addWarn("Insert-Trigger '" + this.strTrigger + "' doesn't allow replacement or addendum. No parent document information allowed ('" + objParentId + "').");
		}
		else if (objParentId == null && (intTriggerResult == 0 || intTriggerResult == 1)) {
			// no parent document-id for replacement or addendum trigger
			log.addError("Replacement/Addendum-Trigger '" + this.strTrigger + "' doesn't allow insert. No parent document for replacement or addendum ('" + this.strDocumentRelation + "') is given.");
			// A replacement or addendum without a parent id aborts the mapping. An insert without
			// a parent simply adds nothing.
			throw new Exception("Replacement/Addendum-Trigger '" + this.strTrigger + "' doesn't allow insert. No parent document for replacement or addendum ('" + this.strDocumentRelation + "') is given.");
		}
	}

	@Override
	protected Identifier createIdentifier(String strRootId, String strExtensionId) throws Exception {
		// Returns null when the extension is empty, whatever the root is. Callers must check for
		// null.
		Identifier objOrderId = null;
		if (strExtensionId != null && !strExtensionId.equals("")) {
			if (strRootId != null && !strRootId.equals("")) {
				objOrderId = new Identifier(strRootId, strExtensionId);
			}
			else {
				// A missing root is replaced by the sending facility OID. For example, extension
				// 4711 without a root gives root strSendingFacilityOID with extension 4711.
				log.addWarn("createIdentifier: No root id given for filler order number. Set facility OID '" + strSendingFacilityOID + "' instead.");
				objOrderId = new Identifier(strSendingFacilityOID, strExtensionId);
			}
		}
		return objOrderId;
	}

	/**
	 * helper method for mapping DocumentationOf fields
	 * activity time, discharge time and performers
	 * 
	 * @param objTXA - HL7 segment to parse for mandatory and optional fields
	 * @param objPV1 - HL7 segment to parse for mandatory and optional fields
	 * @throws Exception
	 */
	protected void mapTXA2DocumentationOf(Segment objTXA, Segment objPV1) throws Exception {
		//TXA-4
		Date datActivityTime = mapTS2Date(Terser.get(objTXA, 4, 0, 1, 1));
		//PV1-45
		Date datDischargeTime = mapTS2Date(Terser.get(objPV1, 45, 0, 1, 1));

		// PV1 performers are appended to the same list that TXA filled, so TXA performers come
		// first.
		ArrayList<MedicalPerson> objPerformerList = ((CDAL1PersonMapping) this.objPersonMapping).mapTXA2Performer(objTXA);
		//add performers from PV1 if available
		if (objPV1 != null) {
			this.objPersonMapping.mapPV12Performer(objPV1, objPerformerList);
		}

		//create object only if activity time or performers exist
		if (datActivityTime != null || (objPerformerList != null && objPerformerList.size() > 0)) {		
			// A discharge time alone does not create the object; an activity time or at least one
			// performer is needed. The service event code stays null here and is set by mapOBX or
			// doCDAL1Mapping.
			this.objDocumentationOf = new DocumentationOf(null, datActivityTime, datDischargeTime, objPerformerList);
		}
	}

	/**
	 * helper method for additional, implementation specific HL7 information
	 * OBX-3.2 holds the key, OBX-5 the value
	 * 
	 * @throws Exception
	 */
	public void mapOBX() throws Exception {
		// Starts empty, so the decode after the loop always runs and byteFile is set even when no
		// DOCBLOCK is present.
		String strB46FileContent = "";
		//get all OBX groups
		Object[] objOBXGroupArray = objHL7Msg.getAll("OBXNTE");
		log.addFine("mapOBX: Found " + objOBXGroupArray.length + " 'OBXNTE' groups in HL7 message.");
		for (int i = 0; i < objOBXGroupArray.length; i++) {
			//OBX segment from document
			Group objOBXGroup = (Group) objOBXGroupArray[i];
			// Keys are matched case-insensitively and unknown keys are ignored. If a key repeats,
			// the last OBX wins, except DOCBLOCK, which accumulates.
			Segment objOBX = (Segment) objOBXGroup.get("OBX");
			//key from OBX-3.2
			String strKey = Terser.get(objOBX, 3, 0, 2, 1);

			if (strKey == null || strKey.equals(""))
				strKey = Terser.get(objOBX, 3, 0, 2, 1);
			
			log.addFine("mapOBX: Key=" + strKey);
			if (strKey != null && !strKey.equals("")) {
				//mime type for base64 embedded document
				if (strKey.equalsIgnoreCase("MIME")) {
					this.strMediaType = Terser.get(objOBX, 5, 0, 1, 1);
					log.addFine("mapOBX: MediaType for embeded document=" + this.strMediaType);
				}
				else if (strKey.equalsIgnoreCase("FORMATCODE")) {
					//only accept format code if configuration allows it
					boolean bolMapOBXFormatCode = objContentMap.getCIValueBool("mapOBXFormatCode", false);
					log.addFinest("mapOBX: MapOBXFormatCode=" + bolMapOBXFormatCode);
					if (bolMapOBXFormatCode) {
						// OBX FORMATCODE is ignored unless mapOBXFormatCode is enabled, so by
						// default the format code comes from the type configuration.
						this.strFormatCode = Terser.get(objOBX, 5, 0, 1, 1);
						log.addFine("mapOBX: FormatCode=" + this.strFormatCode);
					}
				}
				//title
				else if (strKey.equalsIgnoreCase("SUBJECT")) {
					this.strTitle = Terser.get(objOBX, 5, 0, 1, 1);
					log.addFine("mapOBX: Title=" + this.strTitle);
					//default title from configuration
					if (this.strTitle == null || this.strTitle.equals("")) {
						// The title default comes from the general configuration, not the
						// type-specific one, and applies only when a SUBJECT OBX exists.
						this.strTitle = objContentMap.getNotNull("Title");
					}
				}
				else if (strKey.equalsIgnoreCase("ServiceEvent")) {
					//read code, display and codeSystem
					String strCode = Terser.get(objOBX, 5, 0, 1, 1);
					String strDisplay = Terser.get(objOBX, 5, 0, 2, 1);
					String strCodeSystemName = Terser.get(objOBX, 5, 0, 3, 1);
					log.addFine("mapOBX: ServiceEventCode: Code=" + strCode + ", Display=" + strDisplay + ", CodeSystem/Name=" + strCodeSystemName);
					ConceptDescriptor objServiceEventCode = null;
					// With code, display and code system all given, the descriptor is built
					// directly. With only a code, it is resolved through the ServiceEventCode map.
					// With no code, the type-configured default is used.
					if (strCode != null && !strCode.equals("")) {
						//all information given in this OBX
						if (strDisplay != null && !strDisplay.equals("") && strCodeSystemName != null && !strCodeSystemName.equals("")) {
							objServiceEventCode = CdaUtilities.createConceptDescriptor(strCode, strDisplay, strCodeSystemName);
						}
						//otherwise use code mapping
						else {
							log.addFinest("mapOBX: ServiceEventCode: Get code information for code '" + strCode + "' in codeMap '" + "ServiceEventCode" + "'.");
							objServiceEventCode = CdaUtilities.createConceptDescriptor("ServiceEventCode", strCode);
						}
					}
					//if no value read from OBX use default
					else {
						strCode = this.objTypeCodeContentMap.getCIValue("ServiceEventCode", null);
						objServiceEventCode = CdaUtilities.createConceptDescriptor("ServiceEventCode", strCode);
					}
					
					log.addFine("mapOBX: ServiceEventCode: " + objServiceEventCode);
					//documentationOf may already exist
					if (this.objDocumentationOf != null) {
						// This replaces any service event code mapped from TXA, but keeps its
						// times and performers.
						this.objDocumentationOf.setServiceEventCode(objServiceEventCode);
					}
					else {
						this.objDocumentationOf = new DocumentationOf();
						this.objDocumentationOf.setServiceEventCode(objServiceEventCode);
						//time must be set
						this.objDocumentationOf.setEffectiveTime(this.datEffectiveTime);
					}					
				}
				else if (strKey.equalsIgnoreCase("setId")) {
					String strSetIdExtension = Terser.get(objOBX, 5, 0, 1, 1);
					String strSetIdRoot = Terser.get(objOBX, 5, 0, 3, 1);
					// OBX-5.3 is the root and OBX-5.1 the extension. An empty result fails
					// hasValue and is later replaced by the document id.
					this.objSetId = new Identifier(strSetIdRoot, strSetIdExtension);
					log.addFine("mapOBX: setId=" + this.objSetId);
				}
				else if (strKey.equalsIgnoreCase("versionNumber")) {
					this.strVersion = Terser.get(objOBX, 5, 0, 1, 1);
					log.addFine("mapOBX: Version=" + this.strVersion);
				}
				else if (strKey.equalsIgnoreCase("DOCBLOCK")) {
					String strDocBlock = Terser.get(objOBX, 5, 0, 5, 1);
					// The fallback to OBX-5.1 applies only when OBX-5.5 is null, not when it is
					// empty.
					if (strDocBlock == null) {
						strDocBlock = Terser.get(objOBX, 5, 0, 1, 1);
					}
					// Blocks are joined in OBX order before decoding. Reordering the OBX groups
					// would corrupt the base64 content.
					strB46FileContent += strDocBlock;
				}
				else if (strKey.equalsIgnoreCase("HealthcareFacilityTypeCode")) {
					this.strHealthcareFacilityTypeCode = Terser.get(objOBX, 5, 0, 1, 1);
					log.addFine("mapOBX: HealthcareFacilityTypeCode=" + this.strHealthcareFacilityTypeCode);
				}
				//PracticeSettingCode only from configuration or PV1.3.6
				else if (strKey.equalsIgnoreCase("ClassCode")) {
					this.strClassCode = Terser.get(objOBX, 5, 0, 1, 1);
					log.addFine("mapOBX: ClassCode=" + this.strClassCode);
				}
				else if (strKey.equalsIgnoreCase("ContentTypeCode")) {
					this.strContentTypeCode = Terser.get(objOBX, 5, 0, 1, 1);
					log.addFine("mapOBX: ContentTypeCode=" + this.strContentTypeCode);
				} 
			}
			else {
				log.warn("No key found in OBX-3.");
			}
		}
		//decode collected base64 document blocks
		this.byteFile = (new BASE64Decoder()).decodeBuffer(strB46FileContent);
	}

	/**
	 * sets XDS metadata not found in HL7 data from configuration
	 * and builds the reference id list from the setId
	 * 
	 * @throws Exception if required metadata is not configured
	 */
	private void mapXDSMetadata() throws Exception {
		//PracticeSettingCode
		if (this.strPracticeSettingCode == null || this.strPracticeSettingCode.equals("")) {
			// Precedence for this code is PV1-3.6, then the type-specific configuration, then the
			// general configuration.
			log.addFinest("No PracticeSettingCode found in PV1.3.6. Get value from configuration.");
			this.strPracticeSettingCode = this.objTypeCodeContentMap.getCIValue("PracticeSettingCode", null);
			if (this.strPracticeSettingCode == null || this.strPracticeSettingCode.equals("")) {
				this.strPracticeSettingCode = objContentMap.getNotNull("PracticeSettingCode");
			}
			log.addFine("mapXDSMetadata: PracticeSettingCode=" + this.strPracticeSettingCode);
		}
		//FormatCode
		if (this.strFormatCode == null || this.strFormatCode.equals("")) {
			log.addFinest("No FormatCode found in OBX. Get value from configuration.");
			// FormatCode, ClassCode and ContentTypeCode have no general fallback. They must be set
			// by OBX or in the type configuration.
			this.strFormatCode = this.objTypeCodeContentMap.getNotNull("FormatCode");
			log.addFine("mapXDSMetadata: FormatCode=" + this.strFormatCode);
		}
		//HealthcareFacilityTypeCode
		if (this.strHealthcareFacilityTypeCode == null || this.strHealthcareFacilityTypeCode.equals("")) {
			log.addFinest("No HealthcareFacilityTypeCode found in OBX. Get value from configuration.");
			this.strHealthcareFacilityTypeCode = this.objTypeCodeContentMap.getCIValue("HealthcareFacilityTypeCode", null);
			if (this.strHealthcareFacilityTypeCode == null || this.strHealthcareFacilityTypeCode.equals("")) {
				this.strHealthcareFacilityTypeCode = objContentMap.getNotNull("HealthcareFacilityTypeCode");
			}
			log.addFine("mapXDSMetadata: HealthcareFacilityTypeCode=" + this.strHealthcareFacilityTypeCode);
		}
		//ClassCode
		if (this.strClassCode == null || this.strClassCode.equals("")){
			log.addFinest("No ClassCode found in OBX. Get value from configuration.");
			this.strClassCode = this.objTypeCodeContentMap.getNotNull("ClassCode");
			log.addFine("mapXDSMetadata: ClassCode=" + this.strClassCode);
		}
		//ContentTypeCode
		if (this.strContentTypeCode == null || this.strContentTypeCode.equals("")) {
			log.addFinest("No ContentTypeCode found in OBX. Get value from configuration.");
			this.strContentTypeCode = this.objTypeCodeContentMap.getNotNull("ContentTypeCode");
			log.addFine("mapXDSMetadata: ContentTypeCode=" + this.strContentTypeCode);
		}
		//setId defaults to the document id
		if (this.objSetId == null || !this.objSetId.hasValue()) {
			log.addWarn("No setId found in OBX. Set Id for setId.");
			// The setId is a new Identifier built from the document id's root and extension.
			this.objSetId = new Identifier(this.objId.getRoot(), this.objId.getExtension());
			log.addFine("mapXDSMetadata: setId=" + this.objSetId);
		}
		
		//////////////// reference id ///////////////////
		String strHomeCommunityId = this.objContentMap.getNotNull("HomeCommunityId");
		// Produces an identifier-with-assigning-authority string. For example, setId extension
		// abc, root 1.2.3 and HomeCommunityId 1.2.9 give
		// "abc^^^&1.2.3&ISO^urn:elga:iti:xds:2014:ownDocument_setId^&1.2.9&ISO". A null root or
		// extension becomes an empty part.
		String strReferenceId = (objSetId.getExtension() != null ? objSetId.getExtension() : "") 
				+ "^^^&" + (objSetId.getRoot() != null ? objSetId.getRoot() : "") 
				+ "&ISO^urn:elga:iti:xds:2014:ownDocument_setId^&" + strHomeCommunityId + "&ISO";
		// Exactly one reference id is added per mapping run.
		this.objReferenceIdList.add(strReferenceId);
		log.addFine("mapXDSMetadata: referenceIdList - setId=" + strReferenceId);
	}
	
	public String getTypeCode() {
		return this.strTypeCode;
	}

	public String getConfidentialityCode() {
		return this.strConfidentialityCode;
	}
	
	/**
	 * Returns the internal list itself, so changes made by callers affect this mapping result.
	 */
	public ArrayList<MedicalPerson> getAuthorList(){
		return this.objAuthorList;
	}
	
	public MedicalPerson getDataEnterer(){
		return this.objDataEnterer;
	}
	
	public ArrayList<MedicalPerson> getInformationRecipientList(){
		return this.objInformationRecipientList;
	}
	
	public ArrayList<MedicalPerson> getParticipantList(){
		return this.objParticipantList;
	}
	
	public MedicalPerson getLegalAuthenticator(){
		return this.objLegalAuthenticator;
	}

	public DocumentationOf getDocumentationOf() {
		return this.objDocumentationOf;
	}
	
	public ArrayList<RelatedDocument> getRelatedDocumentList() {
		return this.objRelatedDocumentList;
	}

	public String getTitle() {
		return this.strTitle;
	}

	public Identifier getSetId() {
		return this.objSetId;
	}

	public String getVersion() {
		return this.strVersion;
	}

	public ArrayList<Identifier> getTemplateIdList() {
		return this.objTemplateIdList;
	}

	public byte[] getFile() {
		return this.byteFile;
	}

	public String getMediaType() {
		return this.strMediaType;
	}

	public String getContentTypeCode() {
		return this.strContentTypeCode;
	}

	public String getFormatCode() {
		return this.strFormatCode;
	}

	public String getClassCode() {
		return this.strClassCode;
	}

	public String getHealthcareFacilityTypeCode() {
		return this.strHealthcareFacilityTypeCode;
	}

	public String getPracticeSettingCode() {
		return this.strPracticeSettingCode;
	}

	public List<String> getReferenceIdList() {
		return this.objReferenceIdList;
	}
}
