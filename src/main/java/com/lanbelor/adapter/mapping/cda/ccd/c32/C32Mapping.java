/*
 * Builds a C32 continuity-of-care document model from an HL7 v2 message by filling typed CDA
 * sections with entries mapped from single segments. Each constructor first creates the section
 * objects it needs. It then either walks the message or takes entries from a laboratory mapping,
 * and ends with validateSections, which puts placeholder entries into required sections left
 * empty, registers sections through addSection and supplies a default documentationOf. Walking
 * picks one of three recursive traversals (RDE, ADT, PPR) by message type; each visits every
 * segment in group order and hands known segments to a map method. The map methods share the
 * section fields, the observation list, the author, participant and guardian lists inherited from
 * CCDMapping, and objPersonMapping cast to C32PersonMapping for people and organizations.
 */
package com.lanbelor.adapter.mapping.cda.ccd.c32;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.mapping.cda.ccd.base.CCDMapping;
import com.lanbelor.adapter.mapping.cda.lab.LaboratoryMapping;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Value;
import com.lanbelor.cda.base.data.ValueInterval;
import com.lanbelor.cda.base.data.entry.Allergy;
import com.lanbelor.cda.base.data.entry.Medication;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.entry.Payer;
import com.lanbelor.cda.base.data.entry.Problem;
import com.lanbelor.cda.base.data.entry.Procedure;
import com.lanbelor.cda.base.data.entry.Product;
import com.lanbelor.cda.base.data.section.ActiveProblemsSection;
import com.lanbelor.cda.base.data.section.AllergiesSection;
import com.lanbelor.cda.base.data.section.DiagnosticResultsSection;
import com.lanbelor.cda.base.data.section.PayersSection;
import com.lanbelor.cda.base.data.section.ResolvedProblemsSection;
import com.lanbelor.cda.base.data.section.base.NarrativeTextSection;
import com.lanbelor.cda.base.data.section.medication.MedicationsSection;
import com.lanbelor.cda.base.data.section.procedures.ProceduresSection;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.constant.EnumStatusCode;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;

import java.util.ArrayList;
import java.util.Date;

/**
 * Sections are kept in fields because the map methods append to their entry lists as segments are
 * met, and validateSections later decides which sections reach the document and which get
 * placeholder entries.
 */
public class C32Mapping extends CCDMapping {
	
	//members
	private EhrPatientClientDto objPatient;
	/**
	 * Collects the DG1 diagnoses, which validateSections wraps in a single results organizer. It
	 * is set to null by the CCDMapping-based constructor and never assigned by the laboratory
	 * constructor, so on those two paths no organizer is built.
	 */
	private ArrayList<Observation> objObservationList;

	//sections
	private AllergiesSection objAllergiesSection;
	/**
	 * A section field stays null when the running constructor does not create it. The message
	 * constructor creates all seven, the laboratory constructor four and the CCDMapping
	 * constructor three, and validateSections checks the optional ones for null before touching
	 * them.
	 */
	private ResolvedProblemsSection objResolvedProblemsSection;
	private ActiveProblemsSection objActiveProblemsSection;
	private MedicationsSection objMedicationsSection;
	private PayersSection objPayersSection;
	private DiagnosticResultsSection objDiagnosticResultsSection;
	private ProceduresSection objProceduresSection;

	//CONSTRUCTOR	
	public C32Mapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap, EhrPatientClientDto objPatient) throws Exception {
		// Sections must exist before doC32Mapping runs, because every map method appends straight
		// to a section's entry list. validateSections must come last so it sees the final list
		// sizes when it decides on placeholders and on which sections to add.
		super(log, objHL7Msg, objContentMap);
		this.objPatient = objPatient;
		this.objObservationList = new ArrayList<Observation>();
		
		//create sections
		createAllergiesSection();
		createActiveProblemsSection();
		createResolvedProblemsSection();
		createMedicationsSection();
		createPayersSection();
		createDiagnosticResultsSection();
		createProceduresSection();
		
		//mapping
		doC32Mapping();
		validateSections();
	}
	
	//construct from a laboratory mapping
	public C32Mapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap, LaboratoryMapping objLabMapping) throws Exception {
		// The header data (ids, effective time, locale, author device, custodian, encounter,
		// authors, data enterer, recipients, participants, in-fulfillment-of) is taken over from
		// the laboratory mapping. This constructor walks no segments itself; only the laboratory
		// organizers become content.
		super(log, objHL7Msg, objContentMap, objLabMapping.getSendingFacilityOID(), objLabMapping.getCountryCode(), objLabMapping.getId(), objLabMapping.getEffectiveTime(),
				objLabMapping.getLocale(), objLabMapping.getAuthorDevice(), objLabMapping.getCustodian(), objLabMapping.getEncompassingEncounter(),
				objLabMapping.getAuthorList(), objLabMapping.getDataEnterer(), objLabMapping.getInformationRecipientList(), objLabMapping.getParticipantList(),
				objLabMapping.getInFulfillmentOfList());
		
		//create sections
		createAllergiesSection();
		// No active problems, payers or procedures sections are created here, so validateSections
		// skips them, and the results section can only hold the laboratory organizers.
		createMedicationsSection();
		createResolvedProblemsSection();
		createDiagnosticResultsSection();
		
		//mapping
		createLaboratoryResult(objLabMapping.getObservationOrganizerList());
		// Allergies, medications and resolved problems are still empty at this point, so each
		// receives its placeholder entry. The results section is added only if the laboratory
		// mapping supplied at least one organizer.
		validateSections(); 
	}

	//construct from a existing CCDMapping
	public C32Mapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap, CCDMapping objCCDMapping) throws Exception {
		// Header data comes from an existing CCDMapping. No patient is kept and the observation
		// list is null, because no segments are mapped on this path.
		super(log, objHL7Msg, objContentMap, objCCDMapping);
		this.objPatient = null;
		this.objObservationList = null;
		
		//create sections
		createAllergiesSection();
		createMedicationsSection();
		createResolvedProblemsSection();
		
		// All three created sections are empty, so validateSections gives each its placeholder
		// entry. Every other section field is null and is skipped.
		validateSections();
	}

	//CCD Attributes
	// -----------------------------------------------------------------------------------------------------------------
	//C32
	@Override 
	protected void doCCDMapping() throws Exception {
		// Hook override for the document type and confidentiality codes. Both are read from the
		// content map through getCIValue under the keys TypeCode and ConfidentialityCode, each
		// passed together with a literal code.
		strTypeCode = objContentMap.getCIValue("TypeCode", "34133-9");
		strConfidentialityCode = objContentMap.getCIValue("ConfidentialityCode", "N");
	}
	
	@Override
	protected void setPersonMapping() throws Exception {
		// Installs a C32PersonMapping. The map methods below cast objPersonMapping to that class
		// for NK1, GT1, IN1 and provider fields, so another implementation here would make those
		// casts fail. The AddDefaultOrganization flag comes from the content map as a boolean.
		objPersonMapping = new C32PersonMapping(log, objHL7Msg, strSendingFacilityOID, objContentMap.getCIValueBool("AddDefaultOrganization", true));
	}

	/**
	 * Only the structure names listed below are mapped. Any other message type is only logged,
	 * which leaves every section empty, so validateSections later fills the required ones with
	 * placeholders. ORM_O01 goes through the RDE traversal together with the two pharmacy order
	 * types.
	 */
	private void doC32Mapping() throws Exception {
		final String cnstMethod = "doC32Mapping: ";
		
		// getMessage returns the root message, whose name is the HAPI structure name, such as
		// ADT_A01, that the dispatch compares against.
		String strMsgVersion = objHL7Msg.getMessage().getVersion();
		String strMsgType = objHL7Msg.getMessage().getName();
		log.addInfo(cnstMethod + "Message Type: " + strMsgType + ", Message Version: "+ strMsgVersion);
		
		//determine msgtype; other message types are not mapped
		if (strMsgType == null) {
			// A missing type name aborts construction with an exception instead of yielding a
			// document made of placeholders.
			throw new Exception("No message type in HL7 message available. Cannot start further processing.");                
		}
        else if (strMsgType.equals("RDE_O01") || strMsgType.equals("RDE_O11") || strMsgType.equals("ORM_O01")) {
        	//special medication message ... all groups with segments
			doRDEMapping(objHL7Msg);
        }
        else if (strMsgType.equals("ADT_A01") || strMsgType.equals("ADT_A03") || strMsgType.equals("ADT_A05") || strMsgType.equals("ADT_A06") || 
        		strMsgType.equals("ADT_A09") || strMsgType.equals("ADT_A12") || strMsgType.equals("ADT_A15") || strMsgType.equals("ADT_A16") ||
        		strMsgType.equals("ADT_A38")) {
        	//all groups with segments
			doADTMapping(objHL7Msg);
        }
        else if (strMsgType.equals("PPR_PC1") || strMsgType.equals("PPR_PC2") || strMsgType.equals("PPR_PC3")) {
        	//all groups with segments
			doPPRMapping(objHL7Msg);
        }
	}
	
	// -----------------------------------------------------------------------------------------------------------
	//    ADT-MAPPING
	// -----------------------------------------------------------------------------------------------------------
	private void doADTMapping(Group objGroup) throws Exception {
		//overall groups of this message
		String[] strChildNameArray = objGroup.getNames();
		
		//iterate over all groups / segments
		for (int i=0;i<strChildNameArray.length;i++) {
			//get the number of repetitions
			Structure[] objRepArray = objGroup.getAll(strChildNameArray[i]);
			
			//iterate over all groups / segments
			for (int j=0; j < objRepArray.length; j++) {
				//get the structure
				if (objRepArray[j] instanceof Segment) {
					// Depth-first walk: children are taken in the order getNames lists them, and
					// every repetition from getAll is visited. Repeated AL1, DG1, PR1 or IN1
					// segments therefore each produce their own entry, in message order.
					Segment objSegment = (Segment)objRepArray[j];
					String strSegmentName = objSegment.getName();

					log.addFinest("doADTMapping: " + objGroup.getName() + "= --- Segment found: " + strSegmentName);
					
					// documentationOf is reassigned on every PV1, so when a message holds several
					// PV1 segments the value built from the last one is kept.
					if (strSegmentName.equals("PV1")) {
						mapPV12EncompassingEncounter(objSegment);
						objDocumentationOf = mapDocumentationOf(objSegment);
					}
					else if (strSegmentName.equals("PV2")) {
						mapPV22ReasonForVisit(objSegment);
					}
					else if (strSegmentName.equals("AL1")) {
						// Allergies go straight into the allergies section. Whether anything is
						// added depends on the segment having mappable content.
						mapAL12Allergy(objSegment);
					}
					else if (strSegmentName.equals("PR1")) {
						mapPR12Procedure(objSegment);
					}
					else if (strSegmentName.equals("DG1")) {
						// Diagnoses do not go into a section here. They are gathered in
						// objObservationList and reach the document only through the organizer
						// built in validateSections.
						mapDG12Diagnosis(objSegment);
					}
					else if (strSegmentName.equals("NK1")) {
						((C32PersonMapping)objPersonMapping).mapNK12Participant(objSegment, objParticipantList);
					}
					else if (strSegmentName.equals("IN1")) {
						// An insurance segment ends up in the payers section only when a coverage
						// payer with content can be mapped from it.
						mapIN12Insurance(objSegment);
					}
					else if (strSegmentName.equals("GT1")) {
						((C32PersonMapping)objPersonMapping).mapGT12Guardian(objSegment, objGuardianList);
					}
				}
				else if (objRepArray[j] instanceof Group) {
					// Nested groups are walked with the same dispatch, so segments inside groups
					// at any depth are mapped like top-level ones.
					this.doADTMapping((Group)objRepArray[j]);
				}
			}
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------
	//    PPR-MAPPING
	// -----------------------------------------------------------------------------------------------------------
	private void doPPRMapping(Group objGroup) throws Exception {
		//overall groups of this message
		String[] strChildNameArray = objGroup.getNames();
		
		//iterate over all groups / segments
		for (int i=0;i<strChildNameArray.length;i++) {
			
			//get the number of repetitions
			Structure[] objRepArray = objGroup.getAll(strChildNameArray[i]);
			
			//iterate over all groups / segments
			for (int j=0; j < objRepArray.length; j++) {
				
				//get the structure
				if (objRepArray[j] instanceof Segment) {
					// Patient problem messages map only PV1, PV2 and PRB. Every other segment is
					// logged at finest level and otherwise ignored.
					Segment objSegment = (Segment)objRepArray[j];
					String strSegmentName = objSegment.getName();
					
					log.addFinest("doPPRMapping: " + objGroup.getName() + "= --- Segment found: " + strSegmentName);
					
					if (strSegmentName.equals("PV1")) {
						mapPV12EncompassingEncounter(objSegment);
						objDocumentationOf = mapDocumentationOf(objSegment);
					}
					else if (strSegmentName.equals("PV2")) {
						mapPV22ReasonForVisit(objSegment);
					}
					else if (strSegmentName.equals("PRB")) {
						// Each PRB becomes a problem in either the active or the resolved problems
						// section, depending on whether an end time is found for it.
						mapPRB2Problem(objSegment);
					}
				}
				else if (objRepArray[j] instanceof Group) {
					this.doPPRMapping((Group)objRepArray[j]);
				}
			}
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------
	//    RDE-MAPPING
	// -----------------------------------------------------------------------------------------------------------
	private void doRDEMapping(Group objGroup) throws Exception {
		//medication of the last RXO/RXE segment, completed by following RXR segments
		Medication objCurrentMedication = null;
		
		//overall groups of this message
		String[] strChildNameArray = objGroup.getNames();
		
		//iterate over all groups / segments
		for (int i=0;i<strChildNameArray.length;i++) {
			
			//get the number of repetitions
			Structure[] objRepArray = objGroup.getAll(strChildNameArray[i]);
			
			//iterate over all groups / segments
			for (int j=0; j < objRepArray.length; j++) {
				
				//get the structure
				if (objRepArray[j] instanceof Segment) {
					// objCurrentMedication is local to each call, and a recursive call for a
					// nested group starts with null. An RXR therefore only completes an RXO or RXE
					// that came before it in the same group.
					Segment objSegment = (Segment)objRepArray[j];
					String strSegmentName = objSegment.getName();

					log.addFinest("doRDEMapping: " + objGroup.getName() + "= --- Segment found: " + strSegmentName);
					
					if (strSegmentName.equals("PV1")) {
						mapPV12EncompassingEncounter(objSegment);
						objDocumentationOf = mapDocumentationOf(objSegment);
					}
					else if (strSegmentName.equals("PV2")) {
						mapPV22ReasonForVisit(objSegment);
					}
					else if (strSegmentName.equals("AL1")) {
						mapAL12Allergy(objSegment);
					}
					else if (strSegmentName.equals("IN1")) {
						mapIN12Insurance(objSegment);
					}
					else if (strSegmentName.equals("GT1")) {
						((C32PersonMapping)objPersonMapping).mapGT12Guardian(objSegment, objGuardianList);
					}
					else if (strSegmentName.equals("ORC")) {
						// ORC starts a new order. Clearing the current medication keeps an RXR
						// that follows the next ORC from changing the previous order's medication.
						mapORC2InFulfillmentOf(objSegment);
						objCurrentMedication = null;
					}
					else if (strSegmentName.equals("RXO") && !objSegment.isEmpty()) {
						// Empty RXO segments are passed over, so they neither add an entry nor
						// replace the current medication. RXE has no such check.
						objCurrentMedication = mapRXO2Medication(objSegment);
						if (objCurrentMedication != null) {
							objMedicationsSection.getEntryList().add(objCurrentMedication);
						}
					}
					else if (strSegmentName.equals("RXE")) {
						// An RXE after an RXO in the same group becomes the current medication, so
						// later RXR segments complete the RXE-based entry. The RXO-based entry
						// stays in the section unchanged.
						objCurrentMedication = mapRXE2Medication(objSegment);
						if (objCurrentMedication != null) {
							objMedicationsSection.getEntryList().add(objCurrentMedication);
						}
					}
					else if (strSegmentName.equals("RXR")) {
						// With no current medication, mapRXR2Medication does nothing and the route
						// and site from this RXR are dropped.
						mapRXR2Medication(objSegment, objCurrentMedication);
					}
				}
				else if (objRepArray[j] instanceof Group) {
					this.doRDEMapping((Group)objRepArray[j]);
				}
			}
		}
	}

	// initializes the results organizer with the collected observations
	private ObservationOrganizer initializeResultsOrganizer() throws Exception{
		// Wraps all collected DG1 observations in one organizer. It gets a newly generated OID as
		// order id, the document effective time, status Completed, and the same section type code
		// that createDiagnosticResultsSection uses.
		ObservationOrganizer objResultsOrganizer = new ObservationOrganizer();
		
		objResultsOrganizer.setObservationList(this.objObservationList);
		objResultsOrganizer.getOrderIdList().add(new Identifier(CdaUtilities.generateOID()));
		objResultsOrganizer.setEffectiveTime(this.datEffectiveTime);
		objResultsOrganizer.setStatusCode(EnumStatusCode.Completed);
		
		//type = results
		objResultsOrganizer.setType(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.SectionTypeCodes, this.strLanguageCode, "30954-2"));
		return objResultsOrganizer;
	}
	
	// -----------------------------------------------------------------------------------------------------------
	//    VALIDATION
	// -----------------------------------------------------------------------------------------------------------
	private void validateSections() throws Exception {
		// Allergies, resolved problems, medications and, when created, active problems are always
		// added, each with a placeholder entry if nothing was mapped. Payers, results and
		// procedures are added only when they hold entries.
		if (objAllergiesSection.getEntryList().size() <= 0) {
			objAllergiesSection.getEntryList().add(createUnknownAllergy());
		}
		addSection(objAllergiesSection);

		if (objResolvedProblemsSection.getEntryList().size() <= 0) {
			objResolvedProblemsSection.getEntryList().add(createUnknownProblem());
		}
		addSection(objResolvedProblemsSection);
		
		// The active problems section exists only on the message path, so it is added only there.
		if (objActiveProblemsSection != null) {
			if (objActiveProblemsSection.getEntryList().size() <= 0) {
				objActiveProblemsSection.getEntryList().add(createUnknownProblem());
			}
			addSection(objActiveProblemsSection);
		}
		
		if (objMedicationsSection.getEntryList().size() <= 0) {
			objMedicationsSection.getEntryList().add(createUnknownMedication());
		}
		addSection(objMedicationsSection);

		if (objPayersSection != null && objPayersSection.getEntryList().size() > 0) {
			addSection(objPayersSection);
		}

		// This must run before the results check below, because the organizer can be the only
		// entry. For example, an ADT message with two DG1 segments and no laboratory data yields a
		// results section holding one organizer with two observations.
		if (this.objObservationList != null && this.objObservationList.size() > 0) {
			objDiagnosticResultsSection.getEntryList().add(initializeResultsOrganizer());
		}
		if (objDiagnosticResultsSection != null && objDiagnosticResultsSection.getEntryList().size() > 0) {
			addSection(objDiagnosticResultsSection);
		}
		
		if (objProceduresSection != null && objProceduresSection.getEntryList().size() > 0) {
			addSection(objProceduresSection);
		}
		
		// When no PV1 supplied a documentationOf, a default is used with class code PCPR and the
		// document effective time.
		if (objDocumentationOf == null) {
			objDocumentationOf = new DocumentationOf();
			objDocumentationOf.setClassCode("PCPR");
			objDocumentationOf.setEffectiveTime(datEffectiveTime);
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------
	//    SPECIFIC MAPPINGS
	// -----------------------------------------------------------------------------------------------------------
	private void mapAL12Allergy(Segment objAL1) throws Exception {
		// The allergy is assembled from AL1 fields and kept only when hasValue reports content, so
		// an AL1 from which nothing maps adds no entry.
		Allergy objAllergy = new Allergy();
		
		//allergy-type: AL1-2
		ConceptDescriptor objIntoleranceType = this.mapCE(objAL1, 2);
		// Coded fields are translated from their HL7 code system into the target value set by
		// getMappedCode. The allergen may land in either the allergy code set or the
		// unknown-allergy code set.
		objIntoleranceType = CdaUtilities.getMappedCode(objIntoleranceType, this.strLanguageCode, SchemeSetDefinition.HL7AllergyCode, SchemeSetDefinition.AllergyCode);
		objAllergy.setIntoleranceType(objIntoleranceType);
		
		//allergen: AL1-3
		ConceptDescriptor objAllergen = this.mapCE(objAL1, 3);
		objAllergen = CdaUtilities.getMappedCode(objAllergen, this.strLanguageCode, SchemeSetDefinition.HL7AllergyCode, new SchemeSetDefinition[]{SchemeSetDefinition.AllergyCode, SchemeSetDefinition.UnknownAllergyCode});
		objAllergy.setAgent(objAllergen);
		
		//effective-time: AL1-6
		objAllergy.setEffectiveTime(mapTS2Date(Terser.get(objAL1, 6, 0, 1, 1)));
		
		//Severity: AL1-4
		ConceptDescriptor objSeverity = this.mapCE(objAL1, 4);
		objSeverity = CdaUtilities.getMappedCode(objSeverity, this.strLanguageCode, SchemeSetDefinition.HL7AllergySeverity, SchemeSetDefinition.Severity);
		// Severity is set only when getMappedCode returns a code, so a severity that cannot be
		// mapped leaves the field unset.
		if (objSeverity != null) {
			objAllergy.setSeverity(new Value("CD", objSeverity));
		}
		
		//description: AL1-5
		if (objAL1.getField(5) != null && objAL1.getField(5).length > 0) {
			// Each repetition of AL1-5 contributes its first component, and the parts are
			// concatenated with no separator. For example, repetitions Rash and Hives give
			// RashHives. An empty result leaves the description unset.
			String strReaction = "";
			for (int intRep=0; intRep<objAL1.getField(5).length; intRep++) {
				strReaction += Terser.get(objAL1, 5, intRep, 1, 1);
			}
			if (!strReaction.equals("")) {
				objAllergy.setAllergyDescription(new Value("ST", new ConceptDescriptor(null, strReaction, null, null)));
			}
		}
		
		if (objAllergy.hasValue()) {
			//generate some content
			objAllergy.setId(new Identifier(CdaUtilities.generateOID())); //generate id
			// A kept allergy always gets a new OID as id, and it gets the document effective time
			// when AL1-6 gave none.
			if (objAllergy.getEffectiveTime() == null) {
				objAllergy.setEffectiveTime(datEffectiveTime);
			}
			//add to list
			objAllergiesSection.getEntryList().add(objAllergy);
		}
	}

	private void mapPRB2Problem(Segment objPRB) throws Exception {
		Problem objProblem = new Problem();
		
		//problem: Fix problem-code
		CodeItem objItem = objContentMap.getCodeItem("ProblemCode");
		// The problem code is one fixed value from the content map item ProblemCode, the same for
		// every PRB. If the item is missing or blank, the code stays unset.
		if (objItem != null && objItem.getValue() != null && !objItem.getValue().equals("")) {
			objProblem.setProblem(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.ProblemCode, this.strLanguageCode, objItem.getValue()));
		}
		
		//observation: PRB-3
		objProblem.setObservation(this.mapCE2Value(objPRB, 3));
		
		//id: PRB-4
		objProblem.setId(this.mapEI(objPRB, 4));
		
		//effective-time-low: PRB-16
		objProblem.setEffectiveTime(mapTS2Date(Terser.get(objPRB, 16, 0, 1, 1)));
		// Onset falls back from PRB-16 to PRB-7. The end time below falls back from PRB-9 to PRB-8
		// in the same way.
		if (objProblem.getEffectiveTime() == null) {
			//if PRB-16 is not mapped -> map from PRB-7
			objProblem.setEffectiveTime(mapTS2Date(Terser.get(objPRB, 7, 0, 1, 1)));
		}
		
		//effective-time-high: PRB-9
		objProblem.setEndTime(mapTS2Date(Terser.get(objPRB, 9, 0, 1, 1)));
		// The end time decides the target section later. For example, PRB-9 empty and PRB-8 filled
		// still yields an end time, so the problem goes to resolved problems.
		if (objProblem.getEndTime() == null) {
			//if PRB-9 is not mapped -> map from PRB-8
			objProblem.setEndTime(mapTS2Date(Terser.get(objPRB, 8, 0, 1, 1)));
		}
		
		//description: PRB-17 + PRB-24
		String strDescription = "";
		// The first components of PRB-17 and PRB-24 are joined with strTextDelimiter. The
		// description is set even when both are empty, as an empty string.
		String strOnsetText = Terser.get(objPRB, 17, 0, 1, 1);
		if (strOnsetText != null && !strOnsetText.equals("")) {
			strDescription = CdaUtilities.appendText(strDescription, strOnsetText, strTextDelimiter);
		}
		String strAwarenessOfProblem = Terser.get(objPRB, 24, 0, 1, 1);
		if (strAwarenessOfProblem != null && !strAwarenessOfProblem.equals("")) {
			strDescription = CdaUtilities.appendText(strDescription, strAwarenessOfProblem, strTextDelimiter);
		}
		objProblem.setDescription(strDescription);
		
		//severity: PRB-19
		ConceptDescriptor objSeverity = this.mapCE(objPRB, 19);
		// PRB-19 is mapped from the certainty-of-problem code system into the severity value set,
		// and the result is wrapped as a CD value only when a code comes back.
		objSeverity = CdaUtilities.getMappedCode(objSeverity, this.strLanguageCode, SchemeSetDefinition.HL7CertaintyOfProblem, SchemeSetDefinition.Severity);
		if (objSeverity != null) {
			objProblem.setSeverity(new Value("CD", objSeverity));
		}
		
		//ProblemStatus: PRB-14
		ConceptDescriptor objProblemStatus = this.mapCE(objPRB, 14);
		objProblemStatus = CdaUtilities.getMappedCode(objProblemStatus, this.strLanguageCode, SchemeSetDefinition.HL7ProblemStatus, SchemeSetDefinition.ClinicalStatusCode);
		if (objProblemStatus != null) {
			objProblem.setStatus(new Value("CD", objProblemStatus));
		}
		
		// Only problems with content are kept. A missing id gets a generated OID and a missing
		// onset gets the document effective time. Problems with an end time go to resolved
		// problems and the rest go to active problems; that section exists because only the
		// message path calls this method.
		if (objProblem.hasValue()) {
			//generate some content
			if (objProblem.getId() == null) {
				objProblem.setId(new Identifier(CdaUtilities.generateOID())); //generate id
			}
			if (objProblem.getEffectiveTime() == null) {
				objProblem.setEffectiveTime(this.datEffectiveTime);
			}
			if (objProblem.getEndTime() != null) {
				//list has resolved problems
				objResolvedProblemsSection.getEntryList().add(objProblem);
			}
			else {
				//list has active problems
				objActiveProblemsSection.getEntryList().add(objProblem);
			}
		}
	}
	
	private void mapDG12Diagnosis(Segment objDG1) throws Exception {
		// A null segment yields no observation and leaves the author list unchanged.
		if (objDG1 == null) return;
		
		Observation objObservation = new Observation();
		
		//Identifaction: DG1-20
		objObservation.setId(this.mapEI(objDG1, 20));
		
		//sequence-number: DG1-1
		String strSequenceNumber = Terser.get(objDG1, 1, 0, 1, 1); 
		// DG1-1 goes through Integer.parseInt, so a non-numeric sequence number throws
		// NumberFormatException and aborts construction.
		if (strSequenceNumber != null && !strSequenceNumber.equals("")) {
			objObservation.setSequenceNumber(Integer.parseInt(strSequenceNumber));
		}
		
		//status-code: DG1-6
		String strDiagnosisType = Terser.get(objDG1, 6, 0, 1, 1);
		// DG1-6 is looked up in the HL7 diagnosis type value set, and that code's value is turned
		// into an EnumStatusCode. An unknown or empty type passes an empty string to
		// getStatusCode.
		Code objCode = CdaUtilities.getCode(SchemeSetDefinition.HL7DiagnosisType, this.strLanguageCode, strDiagnosisType);
		String strStatusCode = (objCode != null ? objCode.getValue() : "");
		objObservation.setStatusCode(EnumStatusCode.getStatusCode(strStatusCode));
		
		//type: DG1-3
		objObservation.setObservationType(this.mapCE(objDG1, 3));
		
		//Kommentar: DG1-4
		objObservation.setComment(Terser.get(objDG1, 4, 0, 1, 1));
		
		//Diagnosedate: DG1-5
		objObservation.setEffectiveTime(mapTS2Date(Terser.get(objDG1, 5, 0, 1, 1)));
		
		//Diagnosticor (Author): DG1-16
		((C32PersonMapping)this.objPersonMapping).mapAuthor(objDG1, 16, this.objAuthorList);
		
		// The DG1-16 author was already added to the document author list above, so it stays there
		// even when this observation is dropped.
		if (objObservation.hasValue()) {
			// A kept observation without a status code gets Completed.
			if (objObservation.getStatusCode() == null || objObservation.getStatusCode().equals("")) {
				objObservation.setStatusCode(EnumStatusCode.Completed);
			}
			objObservationList.add(objObservation);
		}	
	}
	
	private void mapPR12Procedure(Segment objPR1) throws Exception {
		// A null segment is ignored, so no procedure, participant or author is added.
		if (objPR1 == null) return;
		
		Procedure objProcedure = new Procedure();
		
		//Identification: PR1-19
		objProcedure.setId(this.mapEI(objPR1, 19));
		
		//procedure-type: PR1-3
		objProcedure.setProcedureType(this.mapCE(objPR1, 3));
		
		//description: PR1-4
		objProcedure.setDescription(Terser.get(objPR1, 4, 0, 1, 1));
		
		//effective-time: PR1-5
		objProcedure.setEffectiveTime(mapTS2Date(Terser.get(objPR1, 5, 0, 1, 1)));

		//PriorityCode: PR1-14
		String strPriorityCode = Terser.get(objPR1, 14, 0, 1, 1);
		// PR1-14 is used as a raw code in the priority concept, without any value set mapping.
		if (strPriorityCode != null && !strPriorityCode.equals("")) {
			objProcedure.setPriorityCode(new ConceptDescriptor(strPriorityCode));
		}
		
		//Performer: PR1-8
		((C32PersonMapping)this.objPersonMapping).mapAuthenticator(objPR1, 8, this.objParticipantList);
		
		//Surgeon: PR1-11
		((C32PersonMapping)this.objPersonMapping).mapAuthenticator(objPR1, 11, this.objParticipantList);
		
		//Ambulating Physician (Author): PR1-12
		((C32PersonMapping)this.objPersonMapping).mapAuthor(objPR1, 12, this.objAuthorList);
		
		// The performer (PR1-8), surgeon (PR1-11) and author (PR1-12) are recorded in the document
		// participant and author lists whether or not the procedure itself is kept.
		if (objProcedure.hasValue()) {
			//add to list
			objProceduresSection.getEntryList().add(objProcedure);
		}
		
	}
	
	/**
	 * Returns null only for a null segment. Otherwise it always returns a Medication, with no
	 * hasValue check, and doRDEMapping adds it to the medications section. The ordering provider
	 * and verifier are added to the document author and participant lists along the way.
	 */
	private Medication mapRXO2Medication(Segment objRXO) throws Exception {
		Medication objMedication = null;
		
		if (objRXO != null) {
			//OrderingProvider: RXO-14
			((C32PersonMapping)this.objPersonMapping).mapAuthor(objRXO, 14, this.objAuthorList);

			//VerifiedByPerformer: RXO-15
			((C32PersonMapping)this.objPersonMapping).mapVerifier(objRXO, 15, this.objParticipantList);

			//Medication: RXO-1
			ConceptDescriptor objMedicationCode = this.mapCE(objRXO, 1);
			//DoseUnit: RXO-4
			ConceptDescriptor objUnit = this.mapCE(objRXO, 4);
			//DoseMin: RXO-2
			String strMinAmount = Terser.get(objRXO, 2, 0, 1, 1);
			//DoseMax: RXO-3
			String strMaxAmount = Terser.get(objRXO, 3, 0, 1, 1);
			// The dose becomes a PQ interval with RXO-2 as low, RXO-3 as high and RXO-4 as unit.
			ValueInterval objDoseQuantity = CdaUtilities.createValueInterval(strMinAmount, strMaxAmount, objUnit, "PQ");
			
			//PharmacyInstructions: RXO-6, RXO-5, RXO-7
			//DosageForm: RXO-5
			ConceptDescriptor objDosageForm = this.mapCE(objRXO, 5);
			//PharmacyInstruction: RXO-6
			ConceptDescriptor objPharmacyInstructions = this.mapCE(objRXO, 6);
			//AdministrationInstructions: RXO-7
			ConceptDescriptor objAdministrationInstructions = this.mapCE(objRXO, 7);
			// The instruction text joins, in this order, dosage form RXO-5, administration
			// instructions RXO-7 and pharmacy instructions RXO-6. Each contributes its display, or
			// its code when the display is empty. For example, RXO-5 with display Tablet and RXO-7
			// with only code BID give Tablet, then strTextDelimiter, then BID.
			String strMedicalInstructions = "";
			if (objDosageForm != null) {
				if (objDosageForm.getDisplay() != null && !objDosageForm.getDisplay().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objDosageForm.getDisplay(), this.strTextDelimiter);
				}
				else if (objDosageForm.getCode() != null && !objDosageForm.getCode().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objDosageForm.getCode(), this.strTextDelimiter);
				}
			}
			if (objAdministrationInstructions != null) {
				if (objAdministrationInstructions.getDisplay() != null && !objAdministrationInstructions.getDisplay().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objAdministrationInstructions.getDisplay(), this.strTextDelimiter);
				}
				else if (objAdministrationInstructions.getCode() != null && !objAdministrationInstructions.getCode().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objAdministrationInstructions.getCode(), this.strTextDelimiter);
				}
			}
			if (objPharmacyInstructions != null) {
				if (objPharmacyInstructions.getDisplay() != null && !objPharmacyInstructions.getDisplay().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objPharmacyInstructions.getDisplay(), this.strTextDelimiter);
				}
				else if (objPharmacyInstructions.getCode() != null && !objPharmacyInstructions.getCode().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objPharmacyInstructions.getCode(), this.strTextDelimiter);
				}
			}
			
			//RateQuantity: RXO-22 & RXO-21
			ConceptDescriptor objRateUnit = this.mapCE(objRXO, 22);
			String strRateAmount = Terser.get(objRXO, 21, 0, 1, 1);
			// The rate has a single amount, passed as low, with no high value.
			ValueInterval objRateQuantity = CdaUtilities.createValueInterval(strRateAmount, null, objRateUnit, "PQ");

			//generate medication object
			objMedication = new Medication();
			
			objMedication.setMedication(new Product(objMedicationCode, objMedicationCode.getDisplay()));
			objMedication.setDoseQuantity(objDoseQuantity);
			objMedication.setRateQuantity(objRateQuantity);
			objMedication.setMedicalInstructions(strMedicalInstructions);
			// The dosage form also serves as route of administration once mapped from HL7 route
			// codes. A following RXR whose first field has a value replaces it.
			if (objDosageForm != null && objDosageForm.hasValue()) {
				objDosageForm = CdaUtilities.getMappedCode(objDosageForm, this.strLanguageCode, 
						SchemeSetDefinition.HL7RouteOfAdministration, SchemeSetDefinition.RouteOfAdministration);
				objMedication.setRouteOfAdministration(objDosageForm);
			}
		}
		
		return objMedication;
	}

	/**
	 * Works like mapRXO2Medication on RXE positions: providers from 13 and 14, medication from 2,
	 * dose from 3 to 5, instructions from 6, 7 and 21, rate from 23 and 24, and additionally an
	 * effective time from 32.
	 */
	private Medication mapRXE2Medication(Segment objRXE) throws Exception {
		Medication objMedication = null;
		
		if (objRXE != null) {
			//OrderingProvider: RXE-13
			((C32PersonMapping)this.objPersonMapping).mapAuthor(objRXE, 13, this.objAuthorList);

			//VerifiedByPerformer: RXE-14
			((C32PersonMapping)this.objPersonMapping).mapVerifier(objRXE, 14, this.objParticipantList);

			//Medication: RXE-2
			ConceptDescriptor objMedicationCode = this.mapCE(objRXE, 2);
			//DoseUnit: RXE-5
			ConceptDescriptor objUnit = this.mapCE(objRXE, 5);
			//DoseMin: RXE-3
			String strMinAmount = Terser.get(objRXE, 3, 0, 1, 1);
			//DoseMax: RXE-4
			String strMaxAmount = Terser.get(objRXE, 4, 0, 1, 1);
			ValueInterval objDoseQuantity = CdaUtilities.createValueInterval(strMinAmount, strMaxAmount, objUnit, "PQ");
			
			//PharmacyInstructions: RXE-6, RXE-7, RXE-21
			//DosageForm: RXE-6
			ConceptDescriptor objDosageForm = this.mapCE(objRXE, 6);
			//ProvidersInstructions: RXE-7
			ConceptDescriptor objProvidersInstructions = this.mapCE(objRXE, 7);
			//PharmacyInstructions: RXE-21
			ConceptDescriptor objPharmacyInstructions = this.mapCE(objRXE, 21);
			// Parts are appended in the order dosage form RXE-6, provider instructions RXE-7,
			// pharmacy instructions RXE-21. Each uses its display, or its code when the display is
			// empty.
			String strMedicalInstructions = "";
			if (objDosageForm != null) {
				if (objDosageForm.getDisplay() != null && !objDosageForm.getDisplay().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objDosageForm.getDisplay(), this.strTextDelimiter);
				}
				else if (objDosageForm.getCode() != null && !objDosageForm.getCode().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objDosageForm.getCode(), this.strTextDelimiter);
				}
			}
			if (objProvidersInstructions != null) {
				if (objProvidersInstructions.getDisplay() != null && !objProvidersInstructions.getDisplay().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objProvidersInstructions.getDisplay(), this.strTextDelimiter);
				}
				else if (objProvidersInstructions.getCode() != null && !objProvidersInstructions.getCode().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objProvidersInstructions.getCode(), this.strTextDelimiter);
				}
			}
			if (objPharmacyInstructions != null) {
				if (objPharmacyInstructions.getDisplay() != null && !objPharmacyInstructions.getDisplay().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objPharmacyInstructions.getDisplay(), this.strTextDelimiter);
				}
				else if (objPharmacyInstructions.getCode() != null && !objPharmacyInstructions.getCode().equals("")) {
					strMedicalInstructions = CdaUtilities.appendText(strMedicalInstructions, objPharmacyInstructions.getCode(), this.strTextDelimiter);
				}
			}
			
			//RateQuantity: RXE-24 & RXE-23
			ConceptDescriptor objRateUnit = this.mapCE(objRXE, 24);
			String strRateAmount = Terser.get(objRXE, 23, 0, 1, 1);
			ValueInterval objRateQuantity = CdaUtilities.createValueInterval(strRateAmount, null, objRateUnit, "PQ");

			//EffectiveTime: RXE-32
			Date datEffectiveTime = mapTS2Date(Terser.get(objRXE, 32, 0, 1, 1));
			
			//generate medication object
			objMedication = new Medication();
			objMedication.setMedication(new Product(objMedicationCode, objMedicationCode.getDisplay()));
			// The local datEffectiveTime hides the field of the same name, so the medication time
			// comes from RXE-32 alone, with no fallback to the document time.
			objMedication.setEffectiveTime(datEffectiveTime);
			objMedication.setDoseQuantity(objDoseQuantity);
			objMedication.setRateQuantity(objRateQuantity);
			objMedication.setMedicalInstructions(strMedicalInstructions);
			if (objDosageForm != null && objDosageForm.hasValue()) {
				objDosageForm = CdaUtilities.getMappedCode(objDosageForm, this.strLanguageCode, 
						SchemeSetDefinition.HL7RouteOfAdministration, SchemeSetDefinition.RouteOfAdministration);
				objMedication.setRouteOfAdministration(objDosageForm);
			}
		}
		
		return objMedication;
	}
	
	private void mapRXR2Medication(Segment objRXR, Medication objMedication) throws Exception {
		// Without both the segment and a medication to complete, nothing changes.
		if (objRXR != null && objMedication != null) {
			//RouteOfAdministration: RXR-1
			ConceptDescriptor objRouteOfAdministration = this.mapCE(objRXR, 1);
			//MedicationSite: RXR-2
			ConceptDescriptor objMedicationSite = this.mapCE(objRXR, 2);
			
			// The route is replaced only when RXR-1 maps to something. Otherwise the route taken
			// from the dosage form stays.
			if (objRouteOfAdministration != null && objRouteOfAdministration.hasValue()) {
				objRouteOfAdministration = CdaUtilities.getMappedCode(objRouteOfAdministration, this.strLanguageCode, 
						SchemeSetDefinition.HL7RouteOfAdministration, SchemeSetDefinition.RouteOfAdministration);
				objMedication.setRouteOfAdministration(objRouteOfAdministration);
			}
			// The site is set unconditionally, so each RXR overwrites any site an earlier RXR
			// stored on the same medication with what mapCE returns here.
			objMedication.setMedicationSite(objMedicationSite);
		}
	}

	// CREATION HELP MAPPINGS
	// -----------------------------------------------------------------------------------------------------------
	private void createAllergiesSection() throws Exception {
		//code = allergy
		objAllergiesSection= new AllergiesSection();
		// Each create method builds its section code from SectionTypeCodes in the document
		// language and uses that code's display as the title, so titles follow strLanguageCode.
		objAllergiesSection.setCode(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.SectionTypeCodes, this.strLanguageCode, "48765-2"));
		objAllergiesSection.setTitle(objAllergiesSection.getCode().getDisplay());
	}

	private void createActiveProblemsSection() throws Exception {
		//code = problem-list
		objActiveProblemsSection= new ActiveProblemsSection();
		objActiveProblemsSection.setCode(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.SectionTypeCodes, this.strLanguageCode, "11450-4"));
		objActiveProblemsSection.setTitle(objActiveProblemsSection.getCode().getDisplay());
	}
	
	private void createResolvedProblemsSection() throws Exception {
		//code = resolved problems
		objResolvedProblemsSection= new ResolvedProblemsSection();
		objResolvedProblemsSection.setCode(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.SectionTypeCodes, this.strLanguageCode, "11348-0"));
		objResolvedProblemsSection.setTitle(objResolvedProblemsSection.getCode().getDisplay());
	}

	private void createMedicationsSection() throws Exception {
		//code = medication
		objMedicationsSection = new MedicationsSection();
		objMedicationsSection.setCode(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.SectionTypeCodes, this.strLanguageCode, "10160-0"));
		objMedicationsSection.setTitle(objMedicationsSection.getCode().getDisplay());
	}
	
	private void createPayersSection() throws Exception {
		//code = insurance
		objPayersSection = new PayersSection();
		objPayersSection.setCode(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.SectionTypeCodes, this.strLanguageCode, "48768-6"));
		objPayersSection.setTitle(objPayersSection.getCode().getDisplay());
	}

	private void createDiagnosticResultsSection() throws Exception {
		//code = Results
		objDiagnosticResultsSection = new DiagnosticResultsSection();
		objDiagnosticResultsSection.setCode(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.SectionTypeCodes, this.strLanguageCode, "30954-2"));
		objDiagnosticResultsSection.setTitle(objDiagnosticResultsSection.getCode().getDisplay());
	}
	
	private void createProceduresSection() throws Exception {
		//code = procedures
		objProceduresSection = new ProceduresSection();
		objProceduresSection.setCode(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.SectionTypeCodes, this.strLanguageCode, "47519-4"));
		objProceduresSection.setTitle(objProceduresSection.getCode().getDisplay());
	}

	private Allergy createUnknownAllergy() throws Exception {
		Allergy objAllergy = new Allergy();
		// Placeholder used only when no allergy was mapped. It carries no id or effective time.
		objAllergy.setIntoleranceType(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.AllergyCode, strLanguageCode, "419199007")); //Allergy to substance
		objAllergy.setAllergyDescription(new Value("CD", CdaUtilities.createConceptDescriptor(SchemeSetDefinition.UnknownCode, strLanguageCode, "160244002"))); //No Known
		return objAllergy;
	}

	private Problem createUnknownProblem() throws Exception {
		Problem objProblem = new Problem();
		// Placeholder problem. validateSections builds a separate one for each problem section
		// that stays empty.
		objProblem.setProblem(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.ProblemCode, strLanguageCode, "64572001")); //condition
		objProblem.setObservation(new Value("CD", CdaUtilities.createConceptDescriptor(SchemeSetDefinition.UnknownCode, strLanguageCode, "160245001"))); //no current problems or disability
		return objProblem;
	}
	
	private Medication createUnknownMedication() throws Exception {
		Medication objMedication = new Medication();
		// Unlike the allergy and problem placeholders, the medication placeholder gets a generated
		// id.
		objMedication.setId(new Identifier(CdaUtilities.generateOID())); //generate id
		objMedication.setNoMedication(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.UnknownCode, strLanguageCode, "396782006")); //No Known
		return objMedication;
	}
	
	private void createLaboratoryResult(ArrayList<ObservationOrganizer> objObservationOrganizerList) throws Exception {
		// A null or empty organizer list leaves the results section empty, and validateSections
		// then does not add it.
		if (objObservationOrganizerList != null && objObservationOrganizerList.size() > 0) {
			objDiagnosticResultsSection.getEntryList().addAll(objObservationOrganizerList);
		}
	}

	
	// -----------------------------------------------------------------------------------------------------------
	//    ADDITIONAL SPECIFIC MAPPINGS
	// -----------------------------------------------------------------------------------------------------------
	public void mapIN12Insurance(Segment objIN1) throws Exception {
		
		// A payer is added only when the person mapping yields a coverage payer with content.
		// Otherwise the method returns early and the partly built payer is discarded.
		if (objIN1 != null) {
			Payer objPayer = new Payer();
			
			//Insurance-Company
			MedicalPerson objCoveragePayer = ((C32PersonMapping)this.objPersonMapping).mapIN12CoveragePayer(objIN1);
			objPayer.setCoveragePayer(objCoveragePayer);
			
			if (objCoveragePayer == null || !objCoveragePayer.hasValue()) return;
			
			//PolicyId: IN1-8, else IN1-36
			String strPolicyId = Terser.get(objIN1, 8, 0, 1, 1);
			// The policy id comes from IN1-8, or from IN1-36 when IN1-8 is empty.
			if (strPolicyId == null || strPolicyId.equals("")) {
				strPolicyId = Terser.get(objIN1, 36, 0, 1, 1);
			}
			// The policy id root is the OID of the payer organization when one is known, and the
			// sending facility OID otherwise.
			if (objCoveragePayer != null && objCoveragePayer.getPerson() != null && objCoveragePayer.getPerson().getLoginOrganisation() != null) {
				objPayer.setPolicyId(new Identifier(objCoveragePayer.getPerson().getLoginOrganisation().getOid(), strPolicyId));
			}
			else {
				objPayer.setPolicyId(new Identifier(this.strSendingFacilityOID, strPolicyId));
			}
			
			//insured person
			MedicalPerson objInsured = ((C32PersonMapping)this.objPersonMapping).mapIN12Insured(objIN1);
			// There are three cases. With no insured person, the patient becomes policy member
			// with role SELF. An insured person with no relationship code, or with SELF, becomes
			// the member themselves. Any other insured becomes subscriber (HLD, IND) and the
			// patient is added as member.
			if (objInsured == null) {
				//no insured: Patient is mapped to policy-member with Type="COV" and Class="PAT"
				MedicalPerson objPolicyMember = CdaUtilities.convertPatientToMedicalPerson(objPatient);
				objPolicyMember.setTypeCode("COV");
				objPolicyMember.setClassCode("PAT");
				objPolicyMember.setCode(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.RoleCode, this.strLanguageCode, "SELF"));
				objPayer.setPolicyMember(objPolicyMember);
			}
			else if (objInsured.getCode() == null || objInsured.getCode().getCode().equalsIgnoreCase("SELF")) {
				//create self...with Type = COV
				objInsured.setTypeCode("COV");
				objInsured.setClassCode("PAT");
				objInsured.setCode(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.RoleCode, this.strLanguageCode, "SELF"));
				//add policy-member
				objPayer.setPolicyMember(objInsured);
			}
			else {
				//a real new policy-holder (is not "SELF")
				objInsured.setTypeCode("HLD");
				objInsured.setClassCode("IND");
				objPayer.setPolicySubscriber(objInsured);
				
				//Patient is mapped to policy-member with Type="COV" and Class="PAT"
				MedicalPerson objPolicyMember = CdaUtilities.convertPatientToMedicalPerson(objPatient);
				objPolicyMember.setTypeCode("COV");
				objPolicyMember.setClassCode("PAT");
				objPolicyMember.setCode(CdaUtilities.createConceptDescriptor(SchemeSetDefinition.RoleCode, this.strLanguageCode, "SELF"));
				objPayer.setPolicyMember(objPolicyMember);
			}
			
			//add to section payers
			this.objPayersSection.getEntryList().add(objPayer);
		}
	}
	
	//Reason for visit (PV2-3, PV2-4) as chief-complaint section
	private void mapPV22ReasonForVisit(Segment objPV2) throws Exception {
		if (objPV2 == null) return;
		
		String strReasonForVisit="";
		String strCode="";
		String strDisplay="";
		
		//Reason-For-Visit: PV2-3
		if (objPV2.getField(3) != null) {
			// For PV2-3 the display (second component) is preferred and the code (first component)
			// is used only when the display is empty.
			strCode = Terser.get(objPV2, 3, 0, 1, 1);
			strDisplay = Terser.get(objPV2, 3, 0, 2, 1);
			if (strDisplay != null && !strDisplay.equals("")) {
				strReasonForVisit = strDisplay;
			}
			else if (strCode != null && !strCode.equals("")) {
				strReasonForVisit = strCode;
			}
		}
		
		//Reason-For-Visit: PV2-4
		if (objPV2.getField(4) != null) {
			// PV2-4 is handled the same way and appended with strTextDelimiter. For example,
			// display Chest pain in PV2-3 and only code R07 in PV2-4 give Chest pain, then the
			// delimiter, then R07.
			strCode = Terser.get(objPV2, 4, 0, 1, 1);
			strDisplay = Terser.get(objPV2, 4, 0, 2, 1);
			if (strDisplay != null && !strDisplay.equals("")) {
				strReasonForVisit = CdaUtilities.appendText(strReasonForVisit, strDisplay, this.strTextDelimiter);
			}
			else if (strCode != null && !strCode.equals("")) {
				strReasonForVisit = CdaUtilities.appendText(strReasonForVisit, strCode, this.strTextDelimiter);
			}
		}
		
		// Only non-empty text creates a narrative section. It gets a fixed template id and the
		// chief-complaint code, whose display is its title. It is added during the traversal,
		// before validateSections adds the other sections.
		if (strReasonForVisit != null && !strReasonForVisit.equals("")) {
			//template ids
			ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
			objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.13.2.1.1"));
			//chief-complaint
			ConceptDescriptor objCode = CdaUtilities.createConceptDescriptor(SchemeSetDefinition.SectionTypeCodes, this.strLanguageCode, "29299-6");
			
			NarrativeTextSection objTextSection = new NarrativeTextSection(objTemplateIdList, objCode.getDisplay(), objCode, strReasonForVisit);
			
			addSection(objTextSection);
		}
	}
}
