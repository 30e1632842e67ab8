/*
 * Turns an HL7 v2 message into CDA level 1 header data plus XDS metadata, with all mapping done
 * inside the constructor so the getters read finished results. The document relation comes from
 * EVN first, then TXA, then PV1 and then the OBX groups, and configured defaults fill whatever is
 * still empty. mapTXA must run before the other steps, because it resolves the document type code
 * and loads the per-type content map that every later step dereferences. Person data is delegated
 * to CDAL1PersonMapping, and identifiers, custodian and trigger checks come from the base class.
 */
package com.lanbelor.adapter.mapping.cda.level1;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.mapping.PdfAConvert;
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
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java.util.Base64;

/**
 * Mapping of HL7 message data (TXA, PV1, EVN and OBX segments) to CDA level 1 data classes and XDS metadata.
 */
public class CDAL1Mapping extends CDAMappingBase
{
	protected String strTypeCode;

	protected String strConfidentialityCode;

	protected ArrayList<MedicalPerson> objAuthorList;

	protected MedicalPerson objDataEnterer;

	protected ArrayList<MedicalPerson> objInformationRecipientList;

	protected ArrayList<MedicalPerson> objParticipantList;

	protected MedicalPerson objLegalAuthenticator;

	protected DocumentationOf objDocumentationOf;

	protected ArrayList<RelatedDocument> objRelatedDocumentList;

	/**
	 * Relation code such as the configured default RPLC; filled before TXA mapping because
	 * mapTXA2RelatedDocument pairs it with the parent document id.
	 */
	private String strDocumentRelation;

	private String strTitle;

	private Identifier objSetId;

	private String strVersion;

	private ArrayList<Identifier> objTemplateIdList;

	/**
	 * Decoded document content; after mapOBX it is never null, and it is an empty array when no
	 * DOCBLOCK OBX exists.
	 */
	private byte[] byteFile;

	private String strMediaType;

	private String strContentTypeCode;

	private String strFormatCode;

	private String strClassCode;

	private String strHealthcareFacilityTypeCode;

	private String strPracticeSettingCode;

	/**
	 * Holds the single set-id reference string built by mapXDSMetadata.
	 */
	private ArrayList<String> objReferenceIdList; // List of references

	/**
	 * Per-document-type configuration loaded by mapTXA; later steps call it without null checks,
	 * so it must be set before them.
	 */
	private CodeMap objTypeCodeContentMap;

	private PdfAConvert pdfAConvert = null;

	/**
	 * Constructor for initializing and transforming HL7 information into
	 * CDA data.
	 * 
	 * @param a_objArchiveLogMessage
	 *            Instance of ArchiveLogMessage for logging
	 * @param a_objHL7Msg
	 *            (Archive) HL7 message.
	 * @param a_objContentMap
	 *            Content map.
	 * 
	 * @throws Exception
	 *             Throws an exception for any mapping issues.
	 */
	public CDAL1Mapping(ArchiveLogMessage a_objArchiveLogMessage, Message a_objHL7Msg,
		CodeMap a_objContentMap) throws Exception
	{
		super(a_objArchiveLogMessage, a_objHL7Msg, a_objContentMap);

		// Init values
		strTypeCode = "";
		// Text fields start empty, not null, so the empty checks in the fallbacks treat them as
		// not yet mapped; strMediaType and byteFile are left unset here.
		strConfidentialityCode = "";
		strTitle = "";
		objSetId = null;
		strVersion = "";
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

		// The mapping runs right after this, so an instance exists only if every step succeeded;
		// any exception from the steps propagates out of the constructor.
		objReferenceIdList = new ArrayList<String>();

		// Do mapping
		doCDAL1Mapping();
	}

	/**
	 * Runs the steps in a fixed order: relation, TXA (with persons, related documents and
	 * DocumentationOf), encounter, practice setting, OBX overrides, configured defaults, and last
	 * a service event fallback.
	 */
	protected void doCDAL1Mapping() throws Exception
	{
		// Must precede mapTXA, whose mapTXA2RelatedDocument call reads strDocumentRelation.
		setDocumentRelation();

		// Do mapping
		Segment objPV1 = objFinder.findSegment("PV1", 0);
		Segment objTXA = objFinder.findSegment("TXA", 0);

		// Throws when TXA, TXA-2 or its mapping is missing, so no later step runs without a type
		// code and content map.
		mapTXA(objTXA, objPV1);
		mapPV12EncompassingEncounter(objPV1, objTXA);
		mapPV12PracticeSettingCode(objPV1);

		// Runs after mapTXA2DocumentationOf, so a ServiceEvent OBX sets its code on the
		// DocumentationOf already built from TXA-4 and the performers.
		mapOBX(); // Map ServiceEventCode, Title etc. segments.

		// Only fills fields that are still empty after the PV1 and OBX steps, so values found in
		// the message win over configuration.
		mapXDSMetadata();

		// Set default if not provided via OBX segment
		if (objDocumentationOf == null
			|| (objDocumentationOf != null && (objDocumentationOf.getServiceEventCode() == null || !objDocumentationOf
				.getServiceEventCode().hasValue())))
		{
			// Set value from content map
			String strCode = objTypeCodeContentMap.getCIValue("ServiceEventCode", null);

			// Reached when no ServiceEvent OBX set a usable code; the per-type ServiceEventCode is
			// looked up in the ServiceEvent scheme.
			ConceptDescriptor objServiceEventCode = CdaUtilities.createConceptDescriptor(
				SchemeSetDefinition.ServiceEvent, this.strLanguageCode, strCode);

			log.addFine("doCDAL1Mapping: ServiceEventCode: " + objServiceEventCode);
			if (objDocumentationOf != null)
			{
				objDocumentationOf.setServiceEventCode(objServiceEventCode);
			}
			else
			{
				// New DocumentationOf gets the document effective time, which is TXA-22 when that
				// parsed, otherwise the base-class value.
				objDocumentationOf = new DocumentationOf();
				objDocumentationOf.setServiceEventCode(objServiceEventCode);
				objDocumentationOf.setEffectiveTime(this.datEffectiveTime);
			}
		}
	}

	@Override
	protected void setPersonMapping() throws Exception
	{
		// mapTXA and mapTXA2DocumentationOf cast objPersonMapping to CDAL1PersonMapping, so this
		// override must keep creating that type.
		this.objPersonMapping = new CDAL1PersonMapping(this.log, this.objHL7Msg,
			this.strSendingFacilityOID, this.objContentMap.getCIValueBool(
				"AddDefaultOrganization", true));
	}

	/**
	 * Determine the document relation from the EVN-1 event type code. If none is found, the value
	 * is taken from the content map configuration (default: RPLC).
	 * 
	 * @throws Exception
	 *             Thrown if some severe problem.
	 */
	private void setDocumentRelation() throws Exception
	{
		// Get document relation from event segment
		try
		{
			Segment objEVN = objFinder.findSegment("EVN", 0);

			// EVN-1 component 1: the HL7 event type code.
			String strEventTypeCode = Terser.get(objEVN, 1, 0, 1, 1);
			log.addInfo("setDocumentRelation: Event TypeCode=" + strEventTypeCode);
			if (strEventTypeCode != null && !strEventTypeCode.equals(""))
			{
				// If the lookup finds no code, calling getValue throws, and the catch below logs
				// it, leaving the configured fallback to apply.
				strDocumentRelation = CdaUtilities.getCode(SchemeSetDefinition.HL7DocumentRelation,
					this.strLanguageCode, strEventTypeCode).getValue();
				log.addInfo("setDocumentRelation: " + strEventTypeCode + "="
					+ strDocumentRelation);
			}
		}
		catch (Exception e)
		{
			// Errors here are logged and swallowed so that a missing or bad EVN never stops the
			// mapping.
			log.addError("Exception when try to read EVN segment.", e);
		}

		// If no value found, get it from configuration
		if (strDocumentRelation == null || strDocumentRelation.equals(""))
		{
			// Covers both a missing EVN value and a failed mapping; without a DocumentRelation
			// entry the value is RPLC.
			strDocumentRelation = objContentMap.getCIValue("DocumentRelation", "RPLC");
		}
	}

	/**
	 * Map PV1-3.6 to the practice setting code.
	 * 
	 * @param objPV1
	 *            The PV1 segment where to map the practice setting code from.
	 * @throws Exception
	 *             Thrown if some severe problem.
	 */
	public void mapPV12PracticeSettingCode(Segment objPV1) throws Exception
	{
		// PracticeSettingCode
		String strHL7PracticeSettingCode = Terser.get(objPV1, 3, 0, 6, 1);
		// The HL7 code from PV1-3.6 is translated; an empty result leads to the checks below.
		this.strPracticeSettingCode = CdaUtilities.getPracticeSettingCode(
			strHL7PracticeSettingCode, this.strLanguageCode);

		log.addFine("mapPV12PracticeSettingCode: Mapped HL7 practiceSettingCode '"
			+ strHL7PracticeSettingCode + "' to XDS practiceSettingCode '"
			+ this.strPracticeSettingCode + "'.");

		// Fallback order: the raw PV1-3.6 value if it is already an XDS practice setting code,
		// then the per-type map, then the general content map.
		if (strPracticeSettingCode == null || strPracticeSettingCode.equals(""))
		{
			// PV1-3.6 may already contain an XDS practice setting code
			Code objCode = CdaUtilities.getCode(CodeSystemDef.XdsCodes,
				SchemeSetDefinition.PracticeSettingCode, this.strLanguageCode,
				strHL7PracticeSettingCode);
			// A raw value that is a valid XDS code is kept unchanged.
			if (objCode != null)
			{
				strPracticeSettingCode = strHL7PracticeSettingCode;
			}

			else
			{
				// Uses objTypeCodeContentMap without a null check, which relies on mapTXA having
				// set it.
				strPracticeSettingCode = objTypeCodeContentMap.getCIValue(
					"PracticeSettingCode", null);

				if (strPracticeSettingCode == null || strPracticeSettingCode.equals(""))
				{
					strPracticeSettingCode = objContentMap.getNotNull("PracticeSettingCode");
				}
				log.addFine("mapPV12PracticeSettingCode: PracticeSettingCode="
					+ strPracticeSettingCode);
			}
		}
	}

	/**
	 * Reads TXA fields into the type code, effective time, document id, confidentiality and
	 * template ids, then calls the person, in-fulfillment, related document and DocumentationOf
	 * mappings; it throws if TXA, TXA-2 or the type mapping is missing.
	 */
	protected void mapTXA(final Segment a_objTXA, Segment a_objPV1) throws Exception
	{
		if (a_objTXA != null)
		{
			// DocumentTypeCode TXA-2
			String strHL7TypeCode = Terser.get(a_objTXA, 2, 0, 1, 1);

			if (strHL7TypeCode != null && !strHL7TypeCode.equals(""))
			{
				// The resolved code also names the per-type configuration, as "contentMap_" +
				// code; a code X selects contentMap_X.
				strTypeCode = CdaUtilities.getDocumentTypeCode(strHL7TypeCode,
					this.strLanguageCode);
			}
			else
			{
				throw new Exception("No required TypeCode found in TXA-2.");
			}

			// Check type code result
			if (strTypeCode != null && !strTypeCode.equals(""))
			{
				// Prepare type code related content map
				objTypeCodeContentMap = HL7CodeMapper.instance().getMapper()
					.getCodeMap("contentMap_" + strTypeCode);

				// EffectiveTime
				Date datDocumentEffectiveTime = mapTS2Date(Terser.get(a_objTXA, 22, 0, 15, 1));
				// The inherited effective time is replaced only when TXA-22.15 parses to a date.
				if (datDocumentEffectiveTime != null)
				{
					datEffectiveTime = datDocumentEffectiveTime;
				}

				// Document id
				String strDocumentExtension = Terser.get(a_objTXA, 12, 0, 1, 1);
				String strDocumentRoot = Terser.get(a_objTXA, 12, 0, 3, 1);
				// Document id: extension from TXA-12.1, root from TXA-12.3.
				objId = CdaUtilities.getDocumentIdentifier(strDocumentRoot,
					strDocumentExtension, false);

				// ConfidentialityCode
				String strHL7ConfidentialityCode = Terser.get(a_objTXA, 18, 0, 1, 1);
				// This local shadows the field, so the field is assigned through this. below.
				String strConfidentialityCode = CdaUtilities.getCode(
					SchemeSetDefinition.HL7ConfidentialityCode, this.strLanguageCode,
					strHL7ConfidentialityCode).getValue();
				Code objConfidentialityCode = CdaUtilities.getCode(CodeSystemDef.XdsCodes,
					SchemeSetDefinition.ConfidentialityCode, strLanguageCode,
					strConfidentialityCode);

				// The HL7 code from TXA-18 is mapped to a confidentiality value; if that value is
				// not a known XDS confidentiality code, the configured default is used, which is N
				// when unset.
				this.strConfidentialityCode = (objConfidentialityCode != null) ? objConfidentialityCode
					.getCode()
					: objContentMap.getCIValue("ConfidentialityCode", "N");

				// TemplateIds is comma separated and split without trimming; "a,b" yields two
				// identifiers, while "a, b" keeps the leading space in the second.
				String strTemplateIds = objTypeCodeContentMap.getNotNull("TemplateIds");
				String[] strTemplateIdArray = strTemplateIds.split(",");

				// Map template ids
				if (strTemplateIdArray != null && strTemplateIdArray.length > 0)
				{
					for (String strTemplateId : strTemplateIdArray)
					{
						objTemplateIdList.add(new Identifier(strTemplateId));
					}

					// Each person role comes from the TXA segment through the L1 person mapping.
					objAuthorList = ((CDAL1PersonMapping) objPersonMapping)
						.mapTXA2AuthorPerson(a_objTXA);
					objDataEnterer = ((CDAL1PersonMapping) objPersonMapping)
						.mapTXA2DataEnterer(a_objTXA);
					objInformationRecipientList = ((CDAL1PersonMapping) objPersonMapping)
						.mapTXA2IntendedRecipient(a_objTXA);
					objLegalAuthenticator = ((CDAL1PersonMapping) objPersonMapping)
						.mapTXA2LegalAuthenticator(a_objTXA);
					String strPartTemplateId = objTypeCodeContentMap.getCIValue(
						"Participant.TemplateId", null);
					String strPartTypeCode = objTypeCodeContentMap.getCIValue(
						"Participant.TypeCode", null);
					String strPartClassCode = objTypeCodeContentMap.getCIValue(
						"Participant.ClassCode", null);

					log.addFine("mapTXA: Participant.TemplateId=" + strPartTemplateId
						+ ", Participant.TypeCode=" + strPartTypeCode
						+ ", Participant.ClassCode=" + strPartClassCode);

					// Participants are only mapped if fully configured
					if (strPartTemplateId != null && strPartTypeCode != null && strPartClassCode != null) {
						// Participants are appended to the list only when template id, type code
						// and class code are all configured for the document type.
						objParticipantList.addAll(((CDAL1PersonMapping) objPersonMapping)
							.mapTXA2Participant(a_objTXA, strPartTemplateId, strPartTypeCode,
								strPartClassCode));	
					}

					// These run after the template ids and persons; mapTXA2RelatedDocument depends
					// on setDocumentRelation having already run.
					mapTXA2InFulfillmentOf(a_objTXA);
					mapTXA2RelatedDocument(a_objTXA);
					mapTXA2DocumentationOf(a_objTXA, a_objPV1);
				}
				else
				{
					throw new Exception("No TemplateIds found for document type '"
						+ strTypeCode + "'.");
				}
			}
			else
			{
				throw new Exception("No mapping found for TypeCode '" + strHL7TypeCode + "'.");
			}
		}
		else
		{
			throw new Exception("No TXA segment available.");
		}
	}

	/**
	 * Builds the encounter only if the type's setComponentOf setting is not false (it defaults to
	 * true) and PV1 is present; the encounter is kept only if hasValue reports content.
	 */
	private void mapPV12EncompassingEncounter(final Segment a_objPV1, Segment a_objTXA)
		throws Exception
	{
		// Check if the document type supports encompassing encounter
		boolean bolSetComponentOf = (objTypeCodeContentMap != null) ? objTypeCodeContentMap
			.getCIValueBool("setComponentOf", true)
			: true;

		log.addFine("mapPV12EncompassingEncounter: setComponentOf=" + bolSetComponentOf);

		if (bolSetComponentOf)
		{
			if (a_objPV1 != null)
			{
				EncompassingEncounter objEncounter = new EncompassingEncounter();

				String strPatientClass = Terser.get(a_objPV1, 2, 0, 1, 1);

				if (strPatientClass != null && !strPatientClass.equals(""))
				{
					// PV1-2.1 is used both as code and as display, then mapped from the HL7
					// patient class scheme to the PatientClass scheme.
					ConceptDescriptor objPatientClass = CdaUtilities.getMappedCode(
						new ConceptDescriptor(strPatientClass, strPatientClass),
						this.strLanguageCode, SchemeSetDefinition.HL7PatientClass,
						SchemeSetDefinition.PatientClass);
					objEncounter.setCode(objPatientClass);

				}
				else
				{
					// The hospital service (PV1-10.1) is used only when the patient class is
					// empty.
					String strHospitalService = Terser.get(a_objPV1, 10, 0, 1, 1);
					if (strHospitalService != null && !strHospitalService.equals(""))
					{
						objEncounter.setCode(CdaUtilities.createConceptDescriptor(
							SchemeSetDefinition.HL7HospitalService, this.strLanguageCode,
							strHospitalService));
					}
				}

				// Encounterid
				// PV1-19.1 / PV1-19.4 Visit ID
				String strId = Terser.get(a_objPV1, 19, 0, 1, 1);
				// The assigning authority is read from sub-component 2 of PV1-19.4.
				String strAssigningAuthority = Terser.get(a_objPV1, 19, 0, 4, 2);

				// With both id and authority, the id is rooted at the authority; with only one of
				// them, that one alone forms the identifier; with neither, nothing is added.
				if (strAssigningAuthority != null && !strAssigningAuthority.equals("")
					&& (strId != null && !strId.equals("")))
				{
					objEncounter.getEncounterIdList().add(
						new Identifier(strAssigningAuthority, strId));
				}
				else
				{
					if (strId != null && !strId.equals(""))
					{
						objEncounter.getEncounterIdList().add(new Identifier(strId));
					}
					else
					{
						if (strAssigningAuthority != null && !strAssigningAuthority.equals(""))
						{
							objEncounter.getEncounterIdList().add(
								new Identifier(strAssigningAuthority));
						}
					}
				}

				// The alternate visit id in PV1-50 is used only when PV1-19 gave no identifier,
				// and it follows the same three cases.
				if (objEncounter.getEncounterIdList().isEmpty())
				{
					// PV1.50 Alternate Visit ID
					strId = Terser.get(a_objPV1, 50, 0, 1, 1);
					strAssigningAuthority = Terser.get(a_objPV1, 50, 0, 4, 2);

					if (strAssigningAuthority != null && !strAssigningAuthority.equals("")
						&& (strId != null && !strId.equals("")))
					{
						objEncounter.getEncounterIdList().add(
							new Identifier(strAssigningAuthority, strId));
					}
					else
					{
						if (strId != null && !strId.equals(""))
						{
							objEncounter.getEncounterIdList().add(new Identifier(strId));
						}
						else
						{
							if (strAssigningAuthority != null && !strAssigningAuthority.equals(""))
							{
								objEncounter.getEncounterIdList().add(
									new Identifier(strAssigningAuthority));
							}
						}
					}
				}

				// EFFECTIVE TIME
				Date datAdmitDateTime = mapTS2Date(Terser.get(a_objTXA, 4, 0, 1, 1));

				// The admit time is taken from TXA-4.1, the same field mapTXA2DocumentationOf uses
				// as activity time, not from PV1; discharge comes from PV1-45.1.
				objEncounter.setAdmitDateTime(datAdmitDateTime);
				objEncounter.setDischargeDateTime(mapTS2Date(Terser.get(a_objPV1, 45, 0, 1, 1)));

				// XDS
				HealthcareFacility objFacility = new HealthcareFacility();
				// The facility organization is the custodian held by the base class.
				objFacility.setOrganization(objCustodian);
				objEncounter.setHealthcareFacility(objFacility);

				if (objEncounter.hasValue())
				{
					objEncompassingEncounter = objEncounter;
				}
			}
		}
	}

	/**
	 * Generate inFulfillmentOfList
	 * 
	 * @param a_objTXA
	 *            Segment TXA
	 * @throws Exception
	 *             Thrown if some severe problem.
	 */
	protected void mapTXA2InFulfillmentOf(Segment a_objTXA) throws Exception
	{
		// This local list differs from the inherited objInFulfillmentOfList only in the case of F;
		// the inherited list receives the result.
		ArrayList<Identifier> objInFulFillmentOfList = new ArrayList<Identifier>();
		String strExtensionId = null;
		String strRootId = null;

		// Repeated Element 14 of TXA
		if (a_objTXA.getField(14) != null && a_objTXA.getField(14).length > 0)
		{
			// Every repetition of TXA-14 yields one filler order identifier if it has an
			// extension.
			int intRepLen = a_objTXA.getField(14).length;

			for (int intRep = 0; intRep < intRepLen; intRep++)
			{

				strExtensionId = Terser.get(a_objTXA, 14, intRep, 1, 1);

				// Filler order number root from the HD component; if missing,
				// createIdentifier falls back to the sending facility OID
				strRootId = mapHD2ID(a_objTXA, 14, intRep, 3);

				// Returns null when the extension is empty, so repetitions without an id are
				// skipped.
				Identifier objId = createIdentifier(strRootId, strExtensionId);
				if (objId != null && objId.hasValue())
				{
					objInFulFillmentOfList.add(objId);
				}
			}

		}

		if (objInFulFillmentOfList.size() > 0)
		{
			// All identifiers go into one InFulfillmentOf entry; with none, nothing is added.
			InFulfillmentOf objInFulfillmentOf = new InFulfillmentOf("FLFS", "ACT", "RQO",
				objInFulFillmentOfList);
			objInFulfillmentOfList.add(objInFulfillmentOf);
		}
	}

	/**
	 * Generate RelatedDocument list
	 * 
	 * @param a_objTXA
	 *            Segment TXA
	 * @throws Exception
	 *             Thrown if some severe problem.
	 */
	protected void mapTXA2RelatedDocument(Segment a_objTXA) throws Exception
	{
		// ParentDocument
		String strParentExtension = Terser.get(a_objTXA, 13, 0, 1, 1);
		String strParentRoot = Terser.get(a_objTXA, 13, 0, 3, 1);
		// Parent document id from TXA-13.1 (extension) and TXA-13.3 (root); null means no parent
		// was given.
		Identifier objParentId = CdaUtilities.getDocumentIdentifier(strParentRoot,
			strParentExtension, true);

		/*
		 * Trigger validation result: 0 and 1 require a parent document, 2 is an insert trigger
		 */
		int intTriggerResult = this.performTriggerValidation();

		// Any trigger result of 1 or less with a parent makes the parent a related document; a
		// result of 2 with a parent only logs a warning; any other combination, such as no parent
		// with result 2, adds nothing.
		if (objParentId != null && intTriggerResult <= 1)
		{
			// Document will be append/replace/transformed
			RelatedDocument objRelatedDocument = new RelatedDocument(objParentId,
				strDocumentRelation);
			log.addInfo("mapTXA2RelatedDocument: " + objRelatedDocument);
			objRelatedDocumentList.add(objRelatedDocument);
		}
		else if (objParentId != null && intTriggerResult == 2)
		{
			log.addWarn("Insert-Trigger '" + strTrigger
				+ "' doesn't allow replacement or addendum. No parent document information allowed ('"
				+ objParentId + "').");
		}
		else if (objParentId == null
			&& (intTriggerResult == 0 || intTriggerResult == 1))
		{
			// A replace or addendum trigger without a parent is an error and stops the whole
			// mapping.
			log.addError("Replacement/Addendum-Trigger '" + strTrigger
				+ "' doesn't allow insert. No parent document for replacement or addendum ('"
				+ strDocumentRelation + "') is given.");
			throw new Exception("Replacement/Addendum-Trigger '" + strTrigger
				+ "' doesn't allow insert. No parent document for replacement or addendum ('"
				+ strDocumentRelation + "') is given.");
		}
	}

	/**
	 * Generate identifier from the given root or the sending facility OID.
	 * 
	 * @param strRootId
	 *            root of the identifier; if empty, the sending facility OID is used
	 * @param strExtensionId
	 *            id given as extension (filler order number)
	 * @return The constructed identifier, or null if no extension is given
	 * @throws Exception
	 *             Thrown if some severe problem.
	 */
	@Override
	protected Identifier createIdentifier(String strRootId, String strExtensionId)
		throws Exception
	{
		// Example: root "" and extension "123" give an identifier with the sending facility OID as
		// root and "123" as extension; an empty extension gives null.
		Identifier objOrderId = null;

		if (strExtensionId != null && !strExtensionId.equals(""))
		{
			if (strRootId != null && !strRootId.equals(""))
			{
				objOrderId = new Identifier(strRootId, strExtensionId);
			}
			else
			{
				log.addWarn("createIdentifier: No root id given for filler order number. Set facility OID '"
					+ strSendingFacilityOID + "' instead.");
				// Created the order identifier with own organization OID instead
				objOrderId = new Identifier(strSendingFacilityOID, strExtensionId);
			}
		}

		return objOrderId;
	}

	/**
	 * Generate DocumentationOf - Service Event Element
	 * 
	 * @param a_objTXA
	 *            Segment TXA
	 * @param a_objPV1
	 *            Segment PV1
	 * @throws Exception
	 *             Thrown if some severe problem.
	 */
	protected void mapTXA2DocumentationOf(Segment a_objTXA, Segment a_objPV1) throws Exception
	{
		// Activity time comes from TXA-4.1, discharge time from PV1-45.1.
		Date datActivityTime = mapTS2Date(Terser.get(a_objTXA, 4, 0, 1, 1));
		Date datDischargeTime = mapTS2Date(Terser.get(a_objPV1, 45, 0, 1, 1));

		ArrayList<MedicalPerson> objPerformerList = ((CDAL1PersonMapping) objPersonMapping)
			.mapTXA2Performer(a_objTXA);

		// Add performers from PV1
		if (a_objPV1 != null)
		{
			// Performers from PV1 are added to the same list that the TXA performers are in.
			objPersonMapping.mapPV12Performer(a_objPV1, objPerformerList);
		}

		// At least one of them must have a value
		if (datActivityTime != null || objPerformerList != null && objPerformerList.size() > 0)
		{
			// The service event code starts null and is set later by mapOBX or by the fallback in
			// doCDAL1Mapping.
			objDocumentationOf = new DocumentationOf(null, datActivityTime, datDischargeTime,
				objPerformerList);
		}
	}

	/**
	 * Map the OBX segments of the 'OBXNTE' groups. The key is taken from OBX-3.2, the value from OBX-5.
	 * 
	 * Handled keys: MIME, FORMATCODE, SUBJECT, ServiceEvent, setId, versionNumber, DOCBLOCK (base64 encoded
	 * document content), HealthcareFacilityTypeCode, ClassCode, ContentTypeCode.
	 * 
	 * @throws Exception
	 *             Thrown if some severe problem.
	 */
	public void mapOBX() throws Exception
	{
		// Each OBXNTE group holds one OBX; its key in OBX-3.2 selects which field OBX-5 fills,
		// keys are compared case-insensitively, and an unknown key is ignored.
		Object[] objOBXGroupArray = objHL7Msg.getAll("OBXNTE");

		log.addFine("mapOBX: Found " + objOBXGroupArray.length
			+ " 'OBXNTE' groups in HL7 message.");

		Group objOBXGroup;
		Segment objOBX;

		String strKey;

		String strCode;
		String strDisplay;
		String strCodeSystemName;

		String strSetIdExtension;
		String strSetIdRoot;

		String strDocBlock;
		byte[] b46FileContent;
		// Accumulates the content of every DOCBLOCK OBX in message order, so a document split
		// across several OBX segments is joined before decoding.
		String strB46FileContent = "";

		for (int i = 0; i < objOBXGroupArray.length; i++)
		{
			objOBXGroup = (Group) objOBXGroupArray[i];
			objOBX = (Segment) objOBXGroup.get("OBX");

			strKey = Terser.get(objOBX, 3, 0, 2, 1);

			if (strKey == null || strKey.equals(""))
			{
				strKey = Terser.get(objOBX, 3, 0, 2, 1);
			}

			log.addFine("mapOBX: Key=" + strKey);

			// For a repeated key other than DOCBLOCK, the last OBX wins.
			if (strKey != null && !strKey.equals(""))
			{
				// Media type
				if (strKey.equalsIgnoreCase("MIME"))
				{
					this.strMediaType = Terser.get(objOBX, 5, 0, 1, 1);

					log.addFine("mapOBX: MediaType for embeded document="
						+ this.strMediaType);
				}
				// Format code
				else if (strKey.equalsIgnoreCase("FORMATCODE"))
				{
					// A FORMATCODE OBX is used only when mapOBXFormatCode is enabled, which it is
					// not by default; otherwise mapXDSMetadata takes the format code from
					// configuration.
					boolean bolMapOBXFormatCode = objContentMap.getCIValueBool(
						"mapOBXFormatCode", false);
					log.addFinest("mapOBX: MapOBXFormatCode=" + bolMapOBXFormatCode);
					if (bolMapOBXFormatCode)
					{
						this.strFormatCode = Terser.get(objOBX, 5, 0, 1, 1);
						log.addFine("mapOBX: FormatCode=" + this.strFormatCode);
					}
				}
				// Title
				else if (strKey.equalsIgnoreCase("SUBJECT"))
				{
					this.strTitle = Terser.get(objOBX, 5, 0, 1, 1);
					log.addFine("mapOBX: Title=" + this.strTitle);

					// An empty SUBJECT falls back to the configured Title; with no SUBJECT OBX at
					// all, the title stays empty.
					if (this.strTitle == null || this.strTitle.equals(""))
					{
						this.strTitle = objContentMap.getNotNull("Title");
					}

				}
				// ServiceEvent/ServiceEventCode
				else if (strKey.equalsIgnoreCase("ServiceEvent"))
				{
					// OBX-5
					strCode = Terser.get(objOBX, 5, 0, 1, 1);
					strDisplay = Terser.get(objOBX, 5, 0, 2, 1);
					strCodeSystemName = Terser.get(objOBX, 5, 0, 3, 1); // Oid or
																		// name

					log.addFine("mapOBX: ServiceEventCode: Code=" + strCode + ", Display="
						+ strDisplay + ", CodeSystem/Name=" + strCodeSystemName);

					ConceptDescriptor objServiceEventCode = null;
					if (strCode != null && !strCode.equals(""))
					{
						// With code, display and code system all present, the descriptor is built
						// directly; with only a code, display and system are looked up in the
						// ServiceEvent scheme.
						if (strDisplay != null && !strDisplay.equals("") && strCodeSystemName != null
							&& !strCodeSystemName.equals(""))
						{
							objServiceEventCode = CdaUtilities.createConceptDescriptor(
								strCode, strDisplay, strLanguageCode, strCodeSystemName);
						}
						else
						{
							log.addFinest("mapOBX: ServiceEventCode: Get code information for code '"
								+ strCode
								+ "' in codeMap '"
								+ SchemeSetDefinition.ServiceEvent
								+ "'.");

							objServiceEventCode = CdaUtilities.createConceptDescriptor(
								SchemeSetDefinition.ServiceEvent, this.strLanguageCode,
								strCode);
						}
					}
					else
					{
						// Set value from content map
						strCode = objTypeCodeContentMap.getCIValue("ServiceEventCode", null);

						objServiceEventCode = CdaUtilities.createConceptDescriptor(
							SchemeSetDefinition.ServiceEvent, strLanguageCode, strCode);

					}
					log.addFine("mapOBX: ServiceEventCode: " + objServiceEventCode);

					// Updates the DocumentationOf that mapTXA2DocumentationOf built, or creates
					// one with the document effective time.
					if (objDocumentationOf != null)
					{
						objDocumentationOf.setServiceEventCode(objServiceEventCode);
					}
					else
					{
						objDocumentationOf = new DocumentationOf();
						objDocumentationOf.setServiceEventCode(objServiceEventCode);
						objDocumentationOf.setEffectiveTime(this.datEffectiveTime);
					}
				}
				// setId: extension from OBX-5.1, root from OBX-5.3
				else if (strKey.equalsIgnoreCase("setId"))
				{
					strSetIdExtension = Terser.get(objOBX, 5, 0, 1, 1);
					strSetIdRoot = Terser.get(objOBX, 5, 0, 3, 1);

					// Extension from OBX-5.1, root from OBX-5.3.
					this.objSetId = new Identifier(strSetIdRoot, strSetIdExtension);
					log.addFine("mapOBX: setId=" + this.objSetId);
				}
				// versionNumber
				else if (strKey.equalsIgnoreCase("versionNumber"))
				{
					this.strVersion = Terser.get(objOBX, 5, 0, 1, 1);
					log.addFine("mapOBX: Version=" + this.strVersion);
				}

				// Map document block
				else if (strKey.equalsIgnoreCase("DOCBLOCK"))
				{
					// OBX-5
					strDocBlock = Terser.get(objOBX, 5, 0, 5, 1);
					// The payload is taken from OBX-5.5 when present, otherwise from OBX-5.1.
					if (strDocBlock == null)
					{
						strDocBlock = Terser.get(objOBX, 5, 0, 1, 1);
					}

					if (strDocBlock != null)
					{
						strB46FileContent += strDocBlock;
					}
				}
				// HealthcareFacilityTypeCode
				else if (strKey.equalsIgnoreCase("HealthcareFacilityTypeCode"))
				{
					this.strHealthcareFacilityTypeCode = Terser.get(objOBX, 5, 0, 1, 1);

					log.addFine("mapOBX: HealthcareFacilityTypeCode="
						+ this.strHealthcareFacilityTypeCode);
				}
				// ClassCode
				else if (strKey.equalsIgnoreCase("ClassCode"))
				{
					this.strClassCode = Terser.get(objOBX, 5, 0, 1, 1);
					log.addFine("mapOBX: ClassCode=" + this.strClassCode);
				}
				// ContentTypeCode
				else if (strKey.equalsIgnoreCase("ContentTypeCode"))
				{
					this.strContentTypeCode = Terser.get(objOBX, 5, 0, 1, 1);
					log.addFine("mapOBX: ContentTypeCode=" + this.strContentTypeCode);
				}
			}
			else
			{
				log.warn("No key found in OBX-3.");
			}
		}
		// The MIME decoder skips line separators and other characters outside the Base64 alphabet,
		// so wrapped blocks decode; decoding "" gives an empty array.
		b46FileContent = Base64.getMimeDecoder().decode(strB46FileContent);
		this.byteFile = b46FileContent;
	}

	/**
	 * If not mapped from OBX etc. configured default values are added to metadata
	 * 
	 * @throws Exception
	 *             Thrown if some severe problem.
	 */
	private void mapXDSMetadata() throws Exception
	{
		// Usually already set by mapPV12PracticeSettingCode; the same two-level fallback is
		// repeated here for an empty value.
		if (strPracticeSettingCode == null || strPracticeSettingCode.equals(""))
		{
			log
				.addFinest("No PracticeSettingCode found in PV1.3.6. Get value from configuration.");

			this.strPracticeSettingCode = objTypeCodeContentMap.getCIValue("PracticeSettingCode", null);

			if (strPracticeSettingCode == null || strPracticeSettingCode.equals(""))
			{
				strPracticeSettingCode = objContentMap.getNotNull("PracticeSettingCode");
			}

			log.addFine("mapXDSMetadata: PracticeSettingCode=" + this.strPracticeSettingCode);
		}

		// FORMATCODE
		if (strFormatCode == null || strFormatCode.equals(""))
		{
			log.addFinest("No FormatCode found in OBX. Get value from configuration.");

			// FormatCode, ClassCode and ContentTypeCode fall back only to the per-type map, while
			// practice setting and facility type also try the general map.
			this.strFormatCode = objTypeCodeContentMap.getNotNull("FormatCode");

			log.addFine("mapXDSMetadata: FormatCode=" + this.strFormatCode);
		}

		// HealthcareFacilityTypeCode
		if (strHealthcareFacilityTypeCode == null || strHealthcareFacilityTypeCode.equals(""))
		{
			log
				.addFinest("No HealthcareFacilityTypeCode found in OBX. Get value from configuration.");

			this.strHealthcareFacilityTypeCode = objTypeCodeContentMap.getCIValue("HealthcareFacilityTypeCode", null);

			if (strHealthcareFacilityTypeCode == null || strHealthcareFacilityTypeCode.equals(""))
			{
				strHealthcareFacilityTypeCode = objContentMap.getNotNull("HealthcareFacilityTypeCode");
			}
			log.addFine("mapXDSMetadata: HealthcareFacilityTypeCode="
				+ this.strHealthcareFacilityTypeCode);
		}

		// ClassCode
		if (strClassCode == null || strClassCode.equals(""))
		{
			log.addFinest("No ClassCode found in OBX. Get value from configuration.");

			// ClassCode is determined by map
			this.strClassCode = objTypeCodeContentMap.getNotNull("ClassCode");

			log.addFine("mapXDSMetadata: ClassCode=" + this.strClassCode);
		}

		// ContentTypeCode
		if (strContentTypeCode == null || strContentTypeCode.equals(""))
		{
			log.addFinest("No ContentTypeCode found in OBX. Get value from configuration.");

			this.strContentTypeCode = objTypeCodeContentMap.getNotNull("ContentTypeCode");

			log.addFine("mapXDSMetadata: ContentTypeCode=" + this.strContentTypeCode);
		}

		// setId
		if (objSetId == null || !objSetId.hasValue())
		{
			log.addWarn("No setId found in OBX. Set Id for setId.");
			// Without a setId OBX, the set id copies the root and extension of the document id
			// from TXA-12.
			objSetId = new Identifier(objId.getRoot(), objId.getExtension());
			log.addFine("mapXDSMetadata: setId=" + this.objSetId);
		}

		// Build SetId as referenceId for document
		String strHomeCommunityId = objContentMap.getNotNull("HomeCommunityId");
		// Builds a reference string with set id extension, root and home community id; an
		// extension "42", root "1.2.3" and home community "1.2.9" give
		// "42^^^&1.2.3&ISO^urn:elga:iti:xds:2014:ownDocument_setId^&1.2.9&ISO"; null parts become
		// empty.
		String strReferenceId = ((objSetId.getExtension() != null) ? objSetId
			.getExtension() : "")
			+ "^^^&"
			+ ((objSetId.getRoot() != null) ? objSetId.getRoot() : "")
			+ "&ISO^urn:elga:iti:xds:2014:ownDocument_setId^&" + strHomeCommunityId + "&ISO";
		objReferenceIdList.add(strReferenceId);
		log.addFine("mapXDSMetadata: referenceIdList - setId=" + strReferenceId);
	}

	public String getTypeCode()
	{
		return strTypeCode;
	}

	public String getConfidentialityCode()
	{
		return strConfidentialityCode;
	}

	/**
	 * The getters return the internal lists themselves, so a caller's changes alter this object's
	 * state.
	 */
	public ArrayList<MedicalPerson> getAuthorList()
	{
		return objAuthorList;
	}

	public MedicalPerson getDataEnterer()
	{
		return objDataEnterer;
	}

	public ArrayList<MedicalPerson> getInformationRecipientList()
	{
		return objInformationRecipientList;
	}

	public ArrayList<MedicalPerson> getParticipantList()
	{
		return objParticipantList;
	}

	public MedicalPerson getLegalAuthenticator()
	{
		return objLegalAuthenticator;
	}

	public DocumentationOf getDocumentationOf()
	{
		return objDocumentationOf;
	}

	public ArrayList<RelatedDocument> getRelatedDocumentList()
	{
		return objRelatedDocumentList;
	}

	public String getTitle()
	{
		return strTitle;
	}

	public Identifier getSetId()
	{
		return objSetId;
	}

	public String getVersion()
	{
		return strVersion;
	}

	public ArrayList<Identifier> getTemplateIdList()
	{
		return objTemplateIdList;
	}

	/**
	 * Empty array, not null, when the message has no DOCBLOCK OBX.
	 */
	public byte[] getFile()
	{
		return byteFile;
	}

	/**
	 * Null when no MIME OBX was present, since the constructor never sets this field.
	 */
	public String getMediaType()
	{
		return strMediaType;
	}

	public String getContentTypeCode()
	{
		return strContentTypeCode;
	}

	public String getFormatCode()
	{
		return strFormatCode;
	}

	public String getClassCode()
	{
		return strClassCode;
	}

	public String getHealthcareFacilityTypeCode()
	{
		return this.strHealthcareFacilityTypeCode;
	}

	public String getPracticeSettingCode()
	{
		return this.strPracticeSettingCode;
	}

	public List<String> getReferenceIdList()
	{
		return objReferenceIdList;
	}
}
