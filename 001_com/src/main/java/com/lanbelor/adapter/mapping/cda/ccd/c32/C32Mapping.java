/*
 * Builds an HL7 v2 message into a C32/CCD clinical document. It walks the message's groups and
 * segments, turns known segments into entries, and collects those entries in section objects kept
 * as fields. Each constructor creates the sections it needs and ends with validateSections, which
 * adds those sections to the document. Empty allergy, problem and medication sections get an
 * "unknown" entry first. The section fields, objObservationList and the author, participant and
 * guardian lists from the base class are shared state. Sections must exist before any mapping
 * method runs, because those methods add entries to them directly. The C32PersonMapping casts
 * assume objPersonMapping holds the instance that setPersonMapping creates.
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
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;

import java.util.ArrayList;
import java.util.Date;

public class C32Mapping extends CCDMapping
{
// MEMBERS
  private EhrPatientClientDto objPatient;

  /**
   * Collects DG1 diagnoses. Only the patient constructor creates this list; the other two leave it
   * null. validateSections wraps it in one results organizer when it is not empty.
   */
  private ArrayList<Observation> objObservationList;
  /**
   * Every constructor creates the allergies, resolved problems, active problems and medications
   * sections, and validateSections always adds them. Each is given an unknown entry if it is still
   * empty.
   */
  private AllergiesSection objAllergiesSection;
  private ResolvedProblemsSection objResolvedProblemsSection;
  private ActiveProblemsSection objActiveProblemsSection;
  private MedicationsSection objMedicationsSection;
  /**
   * Only the patient constructor creates this section, so it stays null on the laboratory and
   * transfer paths; validateSections checks for null before using it.
   */
  private PayersSection objPayersSection;
  /**
   * Created by the patient and laboratory constructors only; it stays null on the transfer path.
   */
  private DiagnosticResultsSection objDiagnosticResultsSection;
  /**
   * Created only by the patient constructor, so mapPR12Procedure (reached only from the ADT walk)
   * always finds it.
   */
  private ProceduresSection objProceduresSection;

// CONSTRUCTOR: Patient information
  public C32Mapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap, EhrPatientClientDto objPatient) throws Exception
  {
    super(log, objHL7Msg, objContentMap);

    // objPatient is used only by mapIN12Insurance, to build the patient as policy member.
    this.objPatient = objPatient;

    // The list must exist before doC32Mapping, because mapDG12Diagnosis appends to it without a
    // null check.
    objObservationList=new ArrayList<Observation>();

    // All seven sections are created before the message walk, since the segment mappers add
    // entries straight into them.
    createAllergiesSection();
    createActiveProblemsSection();
    createResolvedProblemsSection();
    createMedicationsSection();

    createPayersSection();
    createDiagnosticResultsSection();
    createProceduresSection();

    // Mapping runs before validateSections so that the unknown-entry padding and the
    // optional-section checks see what the message produced. Any reason-for-visit section is added
    // during this walk, so it comes before every section that validateSections adds.
    doC32Mapping();

    validateSections();
  }

// CONSTRUCTOR: Laboratory specific information.
  public C32Mapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap, LaboratoryMapping objLabMapping) throws Exception
  {
    // The document header parts are copied from the laboratory mapping, and no HL7 segments are
    // walked here. objObservationList stays null, so results come only from the lab mapping's
    // organizers.
    super(log, objHL7Msg, objContentMap, objLabMapping.getSendingFacilityOID(),
          objLabMapping.getCountryCode(), objLabMapping.getId(), objLabMapping.getEffectiveTime(), objLabMapping.getLocale(), objLabMapping.getAuthorDevice(),
          objLabMapping.getCustodian(), objLabMapping.getEncompassingEncounter(), objLabMapping.getAuthorList(), objLabMapping.getDataEnterer(),
          objLabMapping.getInformationRecipientList(), objLabMapping.getParticipantList(), objLabMapping.getInFulfillmentOfList());

    createAllergiesSection();
    createMedicationsSection();
    createResolvedProblemsSection();
    createActiveProblemsSection();
    createDiagnosticResultsSection();
    // The organizers are added after createDiagnosticResultsSection because they go straight into
    // that section's entry list.
    createLaboratoryResult(objLabMapping.getObservationOrganizerList());

    validateSections();
  }

// CONSTRUCTOR: Transfer specific information.
  public C32Mapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap, CCDMapping objCCDMapping) throws Exception
  {
    // Header data comes from an existing CCD mapping, and no segments are walked. Only the four
    // mandatory sections are created, so each ends up holding just its unknown entry; the payer,
    // diagnostic and procedure sections stay null and are skipped.
    super(log, objHL7Msg, objContentMap, objCCDMapping);

    // Both fields are set to null explicitly, so validateSections skips the results organizer.
    objPatient = null;
    objObservationList = null;

    createAllergiesSection();
    createMedicationsSection();
    createResolvedProblemsSection();
    createActiveProblemsSection();

    validateSections();
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------------------
// METHODS
//----------------------------------------------------------------------------------------------------------------------------------------------------------------

//==================================================================================================================================================================
  @Override
  protected void doCCDMapping() throws Exception
  {
//    Add code type code
    strTypeCode=objContentMap.getCIValue("TypeCode", "34133-9");

//    Add code confidentiality code
    strConfidentialityCode=objContentMap.getCIValue("ConfidentialityCode", "N");
  }

//==================================================================================================================================================================
  @Override
  protected void setPersonMapping() throws Exception
  {
    // Every C32PersonMapping cast in this class depends on this assignment. The
    // "AddDefaultOrganization" setting is read from the content map, with true passed as the
    // second argument.
    objPersonMapping = new C32PersonMapping(log, objHL7Msg, strSendingFacilityOID, objContentMap.getCIValueBool("AddDefaultOrganization", true));
  }

// METHOD: doC32Mapping
//------------------------------------------------------------------------------------------------------------------------------------------------------------------
  private void doC32Mapping() throws Exception
  {
    String cnstMethod = "doC32Mapping: ";

    // getName on the HAPI message gives its structure name, such as "ADT_A01", and that name
    // selects which walk runs.
    String strMsgVersion = objHL7Msg.getMessage().getVersion();
    String strMsgType = objHL7Msg.getMessage().getName();
    log.addInfo(cnstMethod + "Message Type: " + strMsgType + ", Message Version: " + strMsgVersion);
    // A message whose type is not listed below maps nothing and raises no error; validateSections
    // then fills the mandatory sections with unknown entries.
    if(strMsgType==null)
      throw new Exception("No message type in HL7 message available. Cannot start further processing.");

    // ORM_O01 is treated the same way as the RDE pharmacy orders, so its RXO segments become
    // medications.
    if(strMsgType.equals("RDE_O01") || strMsgType.equals("RDE_O11") || strMsgType.equals("ORM_O01"))
    {
      doRDEMapping(objHL7Msg);
    }
    else if(strMsgType.equals("ADT_A01") || strMsgType.equals("ADT_A03") || strMsgType.equals("ADT_A05") ||
            strMsgType.equals("ADT_A06") || strMsgType.equals("ADT_A09") || strMsgType.equals("ADT_A12") ||
            strMsgType.equals("ADT_A15") || strMsgType.equals("ADT_A16") || strMsgType.equals("ADT_A38"))
    {
      doADTMapping(objHL7Msg);
    }
    else if(strMsgType.equals("PPR_PC1") || strMsgType.equals("PPR_PC2") || strMsgType.equals("PPR_PC3"))
    {
      doPPRMapping(objHL7Msg);
    }
  }

// METHOD: doADTMapping
//-----------------------------------------------------
  private void doADTMapping(Group objGroup) throws Exception
  {
    // Walks the group depth-first in the order of its child names. getAll returns every repetition
    // of a child, so repeated segments such as several AL1 are each mapped.
    String[] strChildNameArray=objGroup.getNames();

    for(int i=0; i < strChildNameArray.length; i++)
    {
      Structure[] objRepArray = objGroup.getAll(strChildNameArray[i]);
      for(int j=0; j < objRepArray.length; j++)
      {
//        Segment
        if(objRepArray[j] instanceof Segment)
        {
          Segment objSegment = (Segment)objRepArray[j];

          String strSegmentName = objSegment.getName();
          log.addFinest("doADTMapping: " + objGroup.getName() + "= --- Segment found: "+strSegmentName);

          // Segments not named here are ignored. Nested groups recurse with the same dispatch, so
          // a segment is mapped wherever it sits in the tree.
          if(strSegmentName.equals("PV1"))
          {
            mapPV12EncompassingEncounter(objSegment);
            // Each PV1 replaces objDocumentationOf, so the last PV1 in walk order wins. When no
            // PV1 is present, validateSections supplies a default.
            objDocumentationOf=mapDocumentationOf(objSegment);
          }
          else if(strSegmentName.equals("PV2"))
            mapPV22ReasonForVisit(objSegment);
          else if(strSegmentName.equals("AL1"))
            mapAL12Allergy(objSegment);
          else if(strSegmentName.equals("PR1"))
            mapPR12Procedure(objSegment);
          else if(strSegmentName.equals("DG1"))
            mapDG12Diagnosis(objSegment);
          else if(strSegmentName.equals("NK1"))
            ((C32PersonMapping)objPersonMapping).mapNK12Participant(objSegment, objParticipantList);
          else if(strSegmentName.equals("IN1"))
            mapIN12Insurance(objSegment);
//          Guarantor information
          else if(strSegmentName.equals("GT1"))
            ((C32PersonMapping)objPersonMapping).mapGT12Guardian(objSegment, objGuardianList);
        }
//        Group
        else if(objRepArray[j] instanceof Group)
          doADTMapping((Group)objRepArray[j]);
      }
    }
  }

// METHOD: doPPRMapping
//-----------------------------------------------------
  private void doPPRMapping(Group objGroup) throws Exception
  {
    // Same depth-first walk as doADTMapping, but only PV1, PV2 and PRB are mapped.
    String[] strChildNameArray = objGroup.getNames();

    for(int i=0; i < strChildNameArray.length; i++)
    {
      Structure[] objRepArray = objGroup.getAll(strChildNameArray[i]);

      for(int j=0; j < objRepArray.length; j++)
      {
//        Segment
        if(objRepArray[j] instanceof Segment)
        {
          Segment objSegment = (Segment)objRepArray[j];

          String strSegmentName = objSegment.getName();
          log.addFinest("doPPRMapping: " + objGroup.getName() + "= --- Segment found: "+strSegmentName);

          if(strSegmentName.equals("PV1"))
          {
            mapPV12EncompassingEncounter(objSegment);
            objDocumentationOf=mapDocumentationOf(objSegment);
          }
          else if(strSegmentName.equals("PV2"))
            mapPV22ReasonForVisit(objSegment);
          else if(strSegmentName.equals("PRB"))
            mapPRB2Problem(objSegment);
        }
//        Group
        else if(objRepArray[j] instanceof Group)
          doPPRMapping((Group)objRepArray[j]);
      }
    }
  }

// METHOD: doRDEMapping
//-----------------------------------------------------
  private void doRDEMapping(Group objGroup) throws Exception
  {
    // Same depth-first walk, with extra tracking of the medication that later RXR segments belong
    // to.
    String[] strChildNameArray=objGroup.getNames();

//    Keep track of medications, so that following RXR segments can be mapped to the current medication
    Medication objCurrentMedication=null;

    // objCurrentMedication is local to each call. A nested group starts with none, so an RXR pairs
    // only with an RXO or RXE mapped earlier at the same level.
    for(int i=0; i < strChildNameArray.length; i++)
    {
      Structure[] objRepArray = objGroup.getAll(strChildNameArray[i]);
      for(int j=0; j < objRepArray.length; j++)
      {
//        Segment
        if(objRepArray[j] instanceof Segment)
        {
          Segment objSegment = (Segment)objRepArray[j];

          String strSegmentName = objSegment.getName();
          log.addFinest("doRDEMapping: " + objGroup.getName() + "= --- Segment found: "+strSegmentName);

          if(strSegmentName.equals("PV1"))
          {
            mapPV12EncompassingEncounter(objSegment);
            objDocumentationOf=mapDocumentationOf(objSegment);
          }
          else if(strSegmentName.equals("PV2"))
            mapPV22ReasonForVisit(objSegment);
          else if(strSegmentName.equals("AL1"))
            mapAL12Allergy(objSegment);
          else if(strSegmentName.equals("IN1"))
            mapIN12Insurance(objSegment);
//          Guarantor information
          else if(strSegmentName.equals("GT1"))
            ((C32PersonMapping)objPersonMapping).mapGT12Guardian(objSegment, objGuardianList);
          else if(strSegmentName.equals("ORC"))
          {
            // Each ORC starts a new order, so the medication is cleared. An RXR that comes before
            // the next RXO or RXE is then ignored by mapRXR2Medication.
            mapORC2InFulfillmentOf(objSegment);
            objCurrentMedication=null;
          }
          else if(strSegmentName.equals("RXO"))
          {
            objCurrentMedication=mapRXO2Medication(objSegment);
            // The medication is added to the section before any RXR is applied. Because it is the
            // same object, a later RXR route or site still shows up in the section entry.
            if(objCurrentMedication!=null)
              objMedicationsSection.getEntryList().add(objCurrentMedication);
          }
          else if(strSegmentName.equals("RXE"))
          {
            objCurrentMedication=mapRXE2Medication(objSegment);
            if(objCurrentMedication!=null)
              objMedicationsSection.getEntryList().add(objCurrentMedication);
          }
          else if(strSegmentName.equals("RXR"))
          {
            // With a null current medication this call does nothing.
            mapRXR2Medication(objSegment, objCurrentMedication);
          }
        }
//        Group
        else if(objRepArray[j] instanceof Group)
          doRDEMapping((Group)objRepArray[j]);
        }

    }
  }

// METHOD: initializeResultsOrganizer
//-----------------------------------------------------
  private ObservationOrganizer initializeResultsOrganizer() throws Exception
  {
    // The organizer holds the objObservationList instance itself, not a copy of its entries, so
    // every mapped DG1 observation ends up under this one organizer.
    ObservationOrganizer objResultsOrganizer=new ObservationOrganizer();
    objResultsOrganizer.setObservationList(objObservationList);
    // The order id is a freshly generated OID, so two calls would give different ids.
    objResultsOrganizer.getOrderIdList().add(new Identifier(CdaUtilities.generateOID()));
    // datEffectiveTime here is the document-level time from the base class.
    objResultsOrganizer.setEffectiveTime(datEffectiveTime);
    objResultsOrganizer.setStatusCode(EnumStatusCode.Completed);
    // The same "sectionTypeCode" lookup and code as createDiagnosticResultsSection are used to
    // type the organizer.
    objResultsOrganizer.setType(CdaUtilities.createConceptDescriptor("sectionTypeCode", "30954-2"));

    return objResultsOrganizer;
  }


// METHOD: validateSections
//-----------------------------------------------------
  private void validateSections() throws Exception
  {
//    Add unknown allergy if no allergy section is available, due to schema mandatory element requirement
    if(objAllergiesSection.getEntryList().size()<=0)
      objAllergiesSection.getEntryList().add(createUnknownAllergy());

    // The sections are added in this fixed order: allergies, resolved problems, active problems,
    // medications, then payers, diagnostic results and procedures when present.
    addSection(objAllergiesSection);

//    Add unknown problem if no resolved problem is available, due to schema mandatory element requirement
    if(objResolvedProblemsSection.getEntryList().size()<=0)
      objResolvedProblemsSection.getEntryList().add(createUnknownProblem());

    addSection(objResolvedProblemsSection);

//    Add unknown problem if no problem section is available, due to schema mandatory element requirement
    if(objActiveProblemsSection.getEntryList().size()<=0)
      objActiveProblemsSection.getEntryList().add(createUnknownProblem());

    addSection(objActiveProblemsSection);

//    Add unknown medication if no medication section is available, due to schema mandatory element requirement
    if(objMedicationsSection.getEntryList().size()<=0)
      objMedicationsSection.getEntryList().add(createUnknownMedication());

    addSection(objMedicationsSection);

//    Add payers section (not obligatory)
    if(objPayersSection!=null && objPayersSection.getEntryList().size()>0)
      addSection(objPayersSection);

//    Add observation section (not obligatory), however, if we have observation, make sure that an organized is created.
    if(objObservationList!=null && objObservationList.size()>0)
      objDiagnosticResultsSection.getEntryList().add(initializeResultsOrganizer());

//    Add data section (not obligatory)
    if(objDiagnosticResultsSection!=null && objDiagnosticResultsSection.getEntryList().size()>0)
      addSection(objDiagnosticResultsSection);

//    Add procedure section (not obligatory)
    if(objProceduresSection!=null && objProceduresSection.getEntryList().size()>0)
      addSection(objProceduresSection);

    // The default is used only when nothing set objDocumentationOf before, either a PV1 segment or
    // the base constructor. It takes the document effective time.
    if(objDocumentationOf==null)
    {
      objDocumentationOf=new DocumentationOf();
      objDocumentationOf.setClassCode("PCPR");
      objDocumentationOf.setEffectiveTime(datEffectiveTime);
    }
  }

// METHOD: mapAL12Allergy
//-----------------------------------------------------
  private void mapAL12Allergy(Segment objAL1) throws Exception
  {
//    Create new allergy
    Allergy objAllergy=new Allergy();

    // AL1.2 (intolerance type) is translated through the "HL7AllergyCode" table into the
    // "AllergyCode" set.
    ConceptDescriptor objIntoleranceType=mapCE(objAL1, 2);

//    Map intolerance type to an accepted code
    objIntoleranceType=CdaUtilities.getMappedCode(objIntoleranceType, "HL7AllergyCode", "AllergyCode");
    objAllergy.setIntoleranceType(objIntoleranceType);

//    Map allergy itself
    ConceptDescriptor objAllergen=mapCE(objAL1, 3);
    // The allergen from AL1.3 is passed two target sets, "AllergyCode" and "UnknownCode", where
    // the intolerance type was given only one.
    objAllergen=CdaUtilities.getMappedCode(objAllergen, "HL7AllergyCode", new String[]{"AllergyCode", "UnknownCode"});
    objAllergy.setAgent(objAllergen);

    // Terser.get arguments are segment, field, repetition (0-based), component and subcomponent.
    // This reads AL1.6, first repetition, component 1, as the onset date.
    objAllergy.setEffectiveTime(mapTS2Date(Terser.get(objAL1,6,0,1,1)));

    ConceptDescriptor objSeverity=mapCE(objAL1, 4);
    // AL1.4 severity is set only when the lookup returns a code.
    objSeverity=CdaUtilities.getMappedCode(objSeverity, "HL7AllergySeverity", "Severity");
    if(objSeverity!=null)
      objAllergy.setSeverity(new Value("CD", objSeverity));

//    Process allergy reactions
    if(objAL1.getField(5) != null &&
       objAL1.getField(5).length > 0)
    {
      String strReaction="";
      // Every repetition of AL1.5 is joined directly with no delimiter; for example, reactions
      // "Rash" and "Hives" give "RashHives".
      for(int intRep=0; intRep < objAL1.getField(5).length; intRep++)
      {
        strReaction=strReaction + Terser.get(objAL1, 5, intRep, 1, 1);
      }

      if(!strReaction.equals(""))
        objAllergy.setAllergyDescription(new Value("ST", new ConceptDescriptor(null, strReaction, null, null)));
    }

//    Only add allergy if we have some contents to it.
    if(objAllergy.hasValue())
    {
      // An allergy that passes hasValue always gets a new generated OID as its id. If AL1.6 gave
      // no date, it takes the document effective time.
      objAllergy.setId(new Identifier(CdaUtilities.generateOID()));
      if(objAllergy.getEffectiveTime() == null)
        objAllergy.setEffectiveTime(datEffectiveTime);

      objAllergiesSection.getEntryList().add(objAllergy);
    }
  }

// METHOD: mapPRB2Problem
//-----------------------------------------------------
  private void mapPRB2Problem(Segment objPRB) throws Exception
  {
//    Create problem
    Problem objProblem=new Problem();

//    Add problem from configuration file.
    CodeItem objItem = objContentMap.getCodeItem("ProblemCode");
    // The problem code comes from the content map's "ProblemCode" item, not from the segment. It
    // is set only when the item and its value are present and not empty.
    if(objItem != null && objItem.getValue() != null && !objItem.getValue().equals(""))
      objProblem.setProblem(CdaUtilities.createConceptDescriptor("ProblemCode", objItem.getValue()));

//    Map problem identification into observation
    objProblem.setObservation(mapCE2Value(objPRB, 3));
    // PRB.3 becomes the observed value and PRB.4 the identifier.
    objProblem.setId(mapEI(objPRB, 4));

//    Map problem start date (PRB.16, or PRB.7)
    objProblem.setEffectiveTime(mapTS2Date(Terser.get(objPRB,16,0,1,1)));
    if(objProblem.getEffectiveTime()==null)
      objProblem.setEffectiveTime(mapTS2Date(Terser.get(objPRB,7,0,1,1)));

//    Map problem end date (PRB.9 or PRB.8), although rarely used.
    objProblem.setEndTime(mapTS2Date(Terser.get(objPRB,9,0,1,1)));
    if(objProblem.getEndTime()==null)
      objProblem.setEndTime(mapTS2Date(Terser.get(objPRB,8,0,1,1)));

    // The description joins the PRB.17 onset text and the PRB.24 awareness text with
    // strTextDelimiter; if both are empty it stays "".
    String strDescription="";

//    Add problem onset text
    String strOnsetText=Terser.get(objPRB,17,0,1,1);
    if(strOnsetText!=null && !strOnsetText.equals(""))
      strDescription=CdaUtilities.appendText(strDescription, strOnsetText, strTextDelimiter);

//    Add patient awareness of problem
    String strAwarenessOfProblem=Terser.get(objPRB,24,0,1,1);
    if(strAwarenessOfProblem!=null && !strAwarenessOfProblem.equals(""))
      strDescription=CdaUtilities.appendText(strDescription, strAwarenessOfProblem, strTextDelimiter);

    objProblem.setDescription(strDescription);

//    Severity (of problem) and Problem status
    ConceptDescriptor objSeverity=mapCE(objPRB, 19);

//    If the mapped severity is not accepted, skip it.
    objSeverity=CdaUtilities.getMappedCode(objSeverity, "HL7CertaintyOfProblem", "Severity");
    if(objSeverity!=null)
      objProblem.setSeverity(new Value("CD", objSeverity));

    ConceptDescriptor objProblemStatus=mapCE(objPRB, 14);
    // PRB.14 is translated to a clinical status code; as with severity, an unmapped value leaves
    // the status unset.
    objProblemStatus=CdaUtilities.getMappedCode(objProblemStatus, "HL7ProblemStatus", "ClinicalStatusCode");
    if(objProblemStatus!=null)
      objProblem.setStatus(new Value("CD", objProblemStatus));

//    Make sure problem is only added to problem section if we have a valid value.
    if(objProblem.hasValue())
    {
      // An id from PRB.4 is kept; otherwise a new OID is generated. A missing start date falls
      // back to the document effective time.
      if(objProblem.getId() == null)
        objProblem.setId(new Identifier(CdaUtilities.generateOID()));
      if(objProblem.getEffectiveTime()==null)
        objProblem.setEffectiveTime(datEffectiveTime);

      // For example, PRB.9 empty but PRB.8 holding a date gives an end time from PRB.8, so the
      // problem goes to the resolved section. With neither date, it goes to the active section.
      if(objProblem.getEndTime() != null)
      {
        objResolvedProblemsSection.getEntryList().add(objProblem);
      }
      else
      {
        objActiveProblemsSection.getEntryList().add(objProblem);
      }
    }
  }

// METHOD: mapDG12Diagnosis
//-----------------------------------------------------
  private void mapDG12Diagnosis(Segment objDG1) throws Exception
  {
    if(objDG1 != null)
    {
//      Create diagnosis observation
      Observation objObservation=new Observation();

//      Map corresponding Id of diagnosis
      objObservation.setId(mapEI(objDG1, 20));

//      Map corresponding index of diagnosis
      String strSequenceNumber=Terser.get(objDG1,1,0,1,1);
      // Integer.parseInt throws NumberFormatException on a non-numeric DG1.1, and the exception
      // propagates out of the mapping.
      if(strSequenceNumber!=null && !strSequenceNumber.equals(""))
        objObservation.setSequenceNumber(Integer.parseInt(strSequenceNumber));

//      Map diagnosis type to statuscode
      String strDiagnosisType=Terser.get(objDG1,6,0,1,1);
      // DG1.6 is translated through the "HL7DiagnosisType" table, and the result is converted with
      // EnumStatusCode.getStatusCode.
      String strStatusCode=CdaUtilities.getMappedValue("HL7DiagnosisType", strDiagnosisType);
      objObservation.setStatusCode(EnumStatusCode.getStatusCode(strStatusCode));

//      Map diagnosis observation type
      objObservation.setObservationType(mapCE(objDG1,3));

//      Map comment
      objObservation.setComment(Terser.get(objDG1,4,0,1,1));

//      Map diagnosis date
      objObservation.setEffectiveTime(mapTS2Date(Terser.get(objDG1,5,0,1,1)));

//      Map authorizing provider (if any)
      ((C32PersonMapping)objPersonMapping).mapAuthor(objDG1, 16, objAuthorList);

//      Make sure observation is only added if we have valuable data.
      if(objObservation.hasValue())
      {
        // When the diagnosis type gave no status code, the observation defaults to Completed.
        if(objObservation.getStatusCode() == null ||
           objObservation.getStatusCode().equals(""))
          objObservation.setStatusCode(EnumStatusCode.Completed);

        // The observation goes into objObservationList, not straight into a section;
        // validateSections later wraps the whole list in one organizer.
        objObservationList.add(objObservation);
      }
    }
  }

// METHOD: mapPR12Procedure
//-----------------------------------------------------
  private void mapPR12Procedure(Segment objPR1) throws Exception
  {
    if(objPR1 != null)
    {
//      Create procedure
      Procedure objProcedure=new Procedure();

      // This uses PR1.19 as id, PR1.3 as type, PR1.4 as description and PR1.5 as date.
      objProcedure.setId(mapEI(objPR1, 19));
      objProcedure.setProcedureType(mapCE(objPR1,3));
      objProcedure.setDescription(Terser.get(objPR1,4,0,1,1));
      objProcedure.setEffectiveTime(mapTS2Date(Terser.get(objPR1, 5, 0, 1, 1)));

      String strPriorityCode=Terser.get(objPR1,14,0,1,1);
      // PR1.14 is wrapped as a bare code with no code-system mapping.
      if(strPriorityCode!=null && !strPriorityCode.equals(""))
        objProcedure.setPriorityCode(new ConceptDescriptor(strPriorityCode));

//      Map surgeon and assistants
      ((C32PersonMapping)objPersonMapping).mapAuthenticator(objPR1, 8, objParticipantList);
      ((C32PersonMapping)objPersonMapping).mapAuthenticator(objPR1, 11, objParticipantList);
      ((C32PersonMapping)objPersonMapping).mapAuthor(objPR1, 12, objAuthorList);

//      We only want to make sure any entry is added if we have some actual value.
      if(objProcedure.hasValue())
        objProceduresSection.getEntryList().add(objProcedure);
    }
  }

// METHOD: mapRXO2Medication
//-----------------------------------------------------
  private Medication mapRXO2Medication(Segment objRXO) throws Exception
  {
    // Null is returned only when the segment is null; otherwise a medication is always built.
    Medication objMedication=null;

//    Parse RXO related information
    if(objRXO != null)
    {
//      Map latest orderer to author
      ((C32PersonMapping)objPersonMapping).mapAuthor(objRXO, 14, objAuthorList);

//      Verifier & Co signer are mapped to participants
      ((C32PersonMapping)objPersonMapping).mapVerifier(objRXO, 15, objParticipantList);

      ConceptDescriptor objMedicationCode=mapCE(objRXO,1);

      ConceptDescriptor objUnit=mapCE(objRXO,4);
      String strMinAmount=Terser.get(objRXO, 2, 0, 1, 1);
      String strMaxAmount=Terser.get(objRXO, 3, 0, 1, 1);
      // The dose range comes from RXO.2 (minimum) and RXO.3 (maximum), with the RXO.4 unit, as a
      // "PQ" interval.
      ValueInterval objDoseQuantity=CdaUtilities.createValueInterval(strMinAmount, strMaxAmount, objUnit, "PQ");

      ConceptDescriptor objDosageForm=mapCE(objRXO,5);
      ConceptDescriptor objPharmacyInstructions=mapCE(objRXO,6);
      ConceptDescriptor objAdministrationInstructions=mapCE(objRXO,7);
      // Instructions are appended in this order: dosage form (RXO.5), administration (RXO.7), then
      // pharmacy (RXO.6). Each contributes its display text, or its code when there is no display.
      // For example, form display "Tablet" and an administration code with no display give
      // "Tablet", the delimiter, then that code.
      String strMedicalInstructions="";
      if(objDosageForm!=null)
      {
        if(objDosageForm.getDisplay()!=null && !objDosageForm.getDisplay().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objDosageForm.getDisplay(), strTextDelimiter);
        else if(objDosageForm.getCode()!=null && !objDosageForm.getCode().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objDosageForm.getCode(), strTextDelimiter);
      }
      if(objAdministrationInstructions!=null)
      {
        if(objAdministrationInstructions.getDisplay()!=null && !objAdministrationInstructions.getDisplay().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objAdministrationInstructions.getDisplay(), strTextDelimiter);
        else if(objAdministrationInstructions.getCode()!=null && !objAdministrationInstructions.getCode().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objAdministrationInstructions.getCode(), strTextDelimiter);
      }
      if(objPharmacyInstructions!=null)
      {
        if(objPharmacyInstructions.getDisplay()!=null && !objPharmacyInstructions.getDisplay().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objPharmacyInstructions.getDisplay(), strTextDelimiter);
        else if(objPharmacyInstructions.getCode()!=null && !objPharmacyInstructions.getCode().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objPharmacyInstructions.getCode(), strTextDelimiter);
      }

      ConceptDescriptor objRateUnit=mapCE(objRXO,22);
      String strRateAmount=Terser.get(objRXO, 21, 0, 1, 1);
      // The rate has only a lower value, RXO.21, with the RXO.22 unit.
      ValueInterval objRateQuantity=CdaUtilities.createValueInterval(strRateAmount, null, objRateUnit, "PQ");

      objMedication=new Medication();

      // The product's display text is taken from the RXO.1 concept itself.
      objMedication.setMedication(new Product(objMedicationCode, objMedicationCode.getDisplay()));
      objMedication.setDoseQuantity(objDoseQuantity);
      objMedication.setRateQuantity(objRateQuantity);
      objMedication.setMedicalInstructions(strMedicalInstructions);
      // The dosage form doubles as the route of administration after translation through
      // "HL7RouteOfAdministration". A later RXR with a route replaces it.
      if(objDosageForm != null && objDosageForm.hasValue())
      {
        objDosageForm=CdaUtilities.getMappedCode(objDosageForm, "HL7RouteOfAdministration", "RouteOfAdministration");
        objMedication.setRouteOfAdministration(objDosageForm);
      }
    }

    return objMedication;
  }

// METHOD: mapRXE2Medication
//-----------------------------------------------------
  private Medication mapRXE2Medication(Segment objRXE) throws Exception
  {
    // This mirrors mapRXO2Medication but reads RXE fields: RXE.13 author, RXE.14 verifier, RXE.2
    // code, RXE.3 and RXE.4 dose range, RXE.5 unit.
    Medication objMedication=null;

//    Parse RXE related information
    if(objRXE != null)
    {
//      Map latest orderer to author
      ((C32PersonMapping)objPersonMapping).mapAuthor(objRXE, 13, objAuthorList);

//      Verifier & Co signer are mapped to participants
      ((C32PersonMapping)objPersonMapping).mapVerifier(objRXE, 14, objParticipantList);

      ConceptDescriptor objMedicationCode=mapCE(objRXE,2);

      ConceptDescriptor objUnit=mapCE(objRXE,5);
      String strMinAmount=Terser.get(objRXE, 3, 0, 1, 1);
      String strMaxAmount=Terser.get(objRXE, 4, 0, 1, 1);
      ValueInterval objDoseQuantity=CdaUtilities.createValueInterval(strMinAmount, strMaxAmount, objUnit, "PQ");

      ConceptDescriptor objDosageForm=mapCE(objRXE,6);
      ConceptDescriptor objProvidersInstructions=mapCE(objRXE,7);
      ConceptDescriptor objPharmacyInstructions=mapCE(objRXE,21);
      // Instructions are appended in this order: dosage form (RXE.6), provider instructions
      // (RXE.7), then pharmacy (RXE.21), preferring display over code as in mapRXO2Medication.
      String strMedicalInstructions="";
      if(objDosageForm != null)
      {
        if(objDosageForm.getDisplay() != null && !objDosageForm.getDisplay().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objDosageForm.getDisplay(), strTextDelimiter);
        else if(objDosageForm.getCode() != null && !objDosageForm.getCode().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objDosageForm.getCode(), strTextDelimiter);
      }

      if(objProvidersInstructions!=null)
      {
        if(objProvidersInstructions.getDisplay()!=null && !objProvidersInstructions.getDisplay().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objProvidersInstructions.getDisplay(), strTextDelimiter);
        else if(objProvidersInstructions.getCode() != null && !objProvidersInstructions.getCode().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objProvidersInstructions.getCode(), strTextDelimiter);
      }
      if(objPharmacyInstructions != null)
      {
        if(objPharmacyInstructions.getDisplay() != null && !objPharmacyInstructions.getDisplay().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objPharmacyInstructions.getDisplay(), strTextDelimiter);
        else if(objPharmacyInstructions.getCode() != null && !objPharmacyInstructions.getCode().equals(""))
          strMedicalInstructions=CdaUtilities.appendText(strMedicalInstructions, objPharmacyInstructions.getCode(), strTextDelimiter);
      }

      ConceptDescriptor objRateUnit=mapCE(objRXE, 24);
      String strRateAmount=Terser.get(objRXE, 23, 0, 1, 1);
      // The rate uses RXE.23 as its amount and RXE.24 as its unit.
      ValueInterval objRateQuantity=CdaUtilities.createValueInterval(strRateAmount, null, objRateUnit, "PQ");

      // This local variable hides the inherited document-level datEffectiveTime. The medication
      // therefore gets RXE.32's date, not the document time.
      Date datEffectiveTime=mapTS2Date(Terser.get(objRXE,32,0,1,1));

      objMedication=new Medication();

      objMedication.setMedication(new Product(objMedicationCode, objMedicationCode.getDisplay()));
      objMedication.setEffectiveTime(datEffectiveTime);
      objMedication.setDoseQuantity(objDoseQuantity);
      objMedication.setRateQuantity(objRateQuantity);
      objMedication.setMedicalInstructions(strMedicalInstructions);
      if(objDosageForm != null && objDosageForm.hasValue())
      {
        objDosageForm=CdaUtilities.getMappedCode(objDosageForm, "HL7RouteOfAdministration", "RouteOfAdministration");
        objMedication.setRouteOfAdministration(objDosageForm);
      }
    }

    return objMedication;
  }

// METHOD: mapRXR2Medication
//-----------------------------------------------------
  private void mapRXR2Medication(Segment objRXR, Medication objMedication) throws Exception
  {
    if(objRXR != null && objMedication != null)
    {
      // RXR.1 is the route and RXR.2 the site.
      ConceptDescriptor objRouteOfAdministration=mapCE(objRXR,1);
      ConceptDescriptor objMedicationSite=mapCE(objRXR,2);

      // A route with a value replaces any route taken from the RXO/RXE dosage form. An empty route
      // leaves that earlier value in place.
      if(objRouteOfAdministration != null && objRouteOfAdministration.hasValue())
      {
        objRouteOfAdministration=CdaUtilities.getMappedCode(objRouteOfAdministration, "HL7RouteOfAdministration", "RouteOfAdministration");
        objMedication.setRouteOfAdministration(objRouteOfAdministration);
      }

      // The site is set to whatever mapCE returns, with no value check.
      objMedication.setMedicationSite(objMedicationSite);
    }
  }

// METHOD: createAllergiesSection
//-----------------------------------------------------
  private void createAllergiesSection() throws Exception
  {
    objAllergiesSection=new AllergiesSection();
    // Each section's code is looked up in the "sectionTypeCode" table, and its title is that
    // code's display text. Every create method below follows this pattern with its own code.
    objAllergiesSection.setCode(CdaUtilities.createConceptDescriptor("sectionTypeCode", "48765-2"));
    objAllergiesSection.setTitle(objAllergiesSection.getCode().getDisplay());
  }

// METHOD: createActiveProblemsSection
//-----------------------------------------------------
  private void createActiveProblemsSection() throws Exception
  {
    objActiveProblemsSection=new ActiveProblemsSection();

    objActiveProblemsSection.setCode(CdaUtilities.createConceptDescriptor("sectionTypeCode", "11450-4"));
    objActiveProblemsSection.setTitle(objActiveProblemsSection.getCode().getDisplay());
  }

// METHOD: createResolvedProblemsSection
//-----------------------------------------------------
  private void createResolvedProblemsSection() throws Exception
  {
    objResolvedProblemsSection=new ResolvedProblemsSection();

    objResolvedProblemsSection.setCode(CdaUtilities.createConceptDescriptor("sectionTypeCode", "11348-0"));
    objResolvedProblemsSection.setTitle(objResolvedProblemsSection.getCode().getDisplay());
  }

// METHOD: createMedicationsSection
//-----------------------------------------------------
  private void createMedicationsSection() throws Exception
  {
    objMedicationsSection=new MedicationsSection();

    objMedicationsSection.setCode(CdaUtilities.createConceptDescriptor("sectionTypeCode", "10160-0"));
    objMedicationsSection.setTitle(objMedicationsSection.getCode().getDisplay());
  }

// METHOD: createPayersSection
//-----------------------------------------------------
  private void createPayersSection() throws Exception
  {
    objPayersSection=new PayersSection();

    objPayersSection.setCode(CdaUtilities.createConceptDescriptor("sectionTypeCode", "48768-6"));
    objPayersSection.setTitle(objPayersSection.getCode().getDisplay());
  }

// METHOD: createDiagnosticResultsSection
//-----------------------------------------------------
  private void createDiagnosticResultsSection() throws Exception
  {
    objDiagnosticResultsSection=new DiagnosticResultsSection();

    objDiagnosticResultsSection.setCode(CdaUtilities.createConceptDescriptor("sectionTypeCode", "30954-2"));
    objDiagnosticResultsSection.setTitle(objDiagnosticResultsSection.getCode().getDisplay());
  }

// METHOD: createProceduresSection
//-----------------------------------------------------
  private void createProceduresSection() throws Exception
  {
    objProceduresSection=new ProceduresSection();

    objProceduresSection.setCode(CdaUtilities.createConceptDescriptor("sectionTypeCode", "47519-4"));
    objProceduresSection.setTitle(objProceduresSection.getCode().getDisplay());
  }

// METHOD: createUnknownAllergy
//-----------------------------------------------------
  private Allergy createUnknownAllergy() throws Exception
  {
    Allergy objAllergy=new Allergy();
    // This is the placeholder entry that validateSections puts in an empty allergies section.
    // Unlike mapped allergies, it gets no id or effective time.
    objAllergy.setIntoleranceType(CdaUtilities.createConceptDescriptor("AllergyCode", "419199007"));
    objAllergy.setAllergyDescription(new Value("CD", CdaUtilities.createConceptDescriptor("UnknownCode", "160244002")));

    return objAllergy;
  }

// METHOD: createUnknownProblem
//-----------------------------------------------------
  private Problem createUnknownProblem() throws Exception
  {
    Problem objProblem=new Problem();
    // The same placeholder shape fills both problem sections when they are empty.
    objProblem.setProblem(CdaUtilities.createConceptDescriptor("ProblemCode", "64572001"));
    objProblem.setObservation(new Value("CD", CdaUtilities.createConceptDescriptor("UnknownCode", "160245001")));

    return objProblem;
  }

// METHOD: createUnknownMedication
//-----------------------------------------------------
  private Medication createUnknownMedication() throws Exception
  {
    Medication objMedication=new Medication();
    // Unlike the allergy and problem placeholders, the unknown medication gets a generated OID id.
    objMedication.setId(new Identifier(CdaUtilities.generateOID()));
    objMedication.setNoMedication(CdaUtilities.createConceptDescriptor("UnknownCode", "396782006"));

    return objMedication;
  }

// METHOD: createLaboratoryResult
//-----------------------------------------------------
  private void createLaboratoryResult(ArrayList<ObservationOrganizer> objObservationOrganizerList) throws Exception
  {
    // The lab mapping's organizer objects are added into the section as they are, not rebuilt.
    if(objObservationOrganizerList != null && objObservationOrganizerList.size() > 0)
      objDiagnosticResultsSection.getEntryList().addAll(objObservationOrganizerList);
  }

// METHOD: mapIN12Insurance
//-----------------------------------------------------
  public void mapIN12Insurance(Segment objIN1) throws Exception
  {
    if(objIN1 != null)
    {
//      Create payer
      Payer objPayer=new Payer();

//      Parse inforation on the Payer (company)
      MedicalPerson objCoveragePayer=((C32PersonMapping)objPersonMapping).mapIN12CoveragePayer(objIN1);
      objPayer.setCoveragePayer(objCoveragePayer);

//      If we don't have a payer, we can't/shouldn't proceed.
      if(objCoveragePayer == null || !objCoveragePayer.hasValue())
        return;

      // The policy number is taken from IN1.8, or from IN1.36 when IN1.8 is empty.
      String strPolicyId=Terser.get(objIN1,8,0,1,1);
      if(strPolicyId==null || strPolicyId.equals(""))
        strPolicyId=Terser.get(objIN1,36,0,1,1);

      // The policy id root is the payer's login organisation OID when the payer has one, otherwise
      // the sending facility OID.
      if(objCoveragePayer != null &&
         objCoveragePayer.getPerson() != null &&
         objCoveragePayer.getPerson().getLoginOrganisation()!=null)
        objPayer.setPolicyId(new Identifier(objCoveragePayer.getPerson().getLoginOrganisation().getOid(), strPolicyId));
      else
        objPayer.setPolicyId(new Identifier(strSendingFacilityOID, strPolicyId));

//      Instead of mapping the insured to the insured section, put it into coverage.
      MedicalPerson objInsured=((C32PersonMapping)objPersonMapping).mapIN12Insured(objIN1);
      // There are three cases. With no insured, the patient is the policy member as SELF. With an
      // insured whose role code is not "SELF" (compared ignoring case), that person becomes the
      // subscriber and the patient the member. Otherwise the insured is the member, and an insured
      // with no code also counts as SELF.
      if(objInsured==null)
      {
        // convertPatientToMedicalPerson relies on objPatient, which only the patient constructor
        // sets.
        MedicalPerson objPolicyMember = CdaUtilities.convertPatientToMedicalPerson(objPatient);
        objPolicyMember.setTypeCode("COV");
        objPolicyMember.setClassCode("PAT");
        objPolicyMember.setCode(CdaUtilities.createConceptDescriptor("RoleCode", "SELF"));
        objPayer.setPolicyMember(objPolicyMember);
      }
      else if(objInsured.getCode() != null && !objInsured.getCode().getCode().equalsIgnoreCase("SELF"))
      {
        objInsured.setTypeCode("HLD");
        objInsured.setClassCode("IND");
        objPayer.setPolicySubscriber(objInsured);

        MedicalPerson objPolicyMember = CdaUtilities.convertPatientToMedicalPerson(objPatient);
        objPolicyMember.setTypeCode("COV");
        objPolicyMember.setClassCode("PAT");
        objPolicyMember.setCode(CdaUtilities.createConceptDescriptor("RoleCode", "SELF"));
        objPayer.setPolicyMember(objPolicyMember);
      }
      else
      {
        objInsured.setTypeCode("COV");
        objInsured.setClassCode("PAT");
        objInsured.setCode(CdaUtilities.createConceptDescriptor("RoleCode", "SELF"));
        objPayer.setPolicyMember(objInsured);
      }

      objPayersSection.getEntryList().add(objPayer);
    }
  }

  private void mapPV22ReasonForVisit(Segment objPV2) throws Exception
  {
    // PV2.3 and PV2.4 are each read as display (component 2), or code (component 1) when the
    // display is empty, and the two results are joined with strTextDelimiter.
    if(objPV2 == null)
      return;

    String strReasonForVisit="";

    if(objPV2.getField(3) != null)
    {
      String strCode=Terser.get(objPV2,3,0,1,1);
      String strDisplay=Terser.get(objPV2,3,0,2,1);

      if(strDisplay != null && !strDisplay.equals(""))
        strReasonForVisit=strDisplay;
      else if(strCode != null && !strCode.equals(""))
        strReasonForVisit=strCode;
    }

    if(objPV2.getField(4) != null)
    {
      String strCode=Terser.get(objPV2,4,0,1,1);
      String strDisplay=Terser.get(objPV2,4,0,2,1);

      if(strDisplay != null && !strDisplay.equals(""))
        strReasonForVisit=CdaUtilities.appendText(strReasonForVisit, strDisplay, strTextDelimiter);
      else if(strCode != null && !strCode.equals(""))
        strReasonForVisit=CdaUtilities.appendText(strReasonForVisit, strCode, strTextDelimiter);
    }

    // Only non-empty text produces a section. Each PV2 adds its own narrative section at once, so
    // two PV2 segments give two sections, both placed ahead of those added by validateSections.
    if(strReasonForVisit != null && !strReasonForVisit.equals(""))
    {
      ArrayList<Identifier> objTemplateIdList=new ArrayList<Identifier>();
      objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.13.2.1.1"));

//      Reason for Visit section code
      ConceptDescriptor objCode=CdaUtilities.createConceptDescriptor("sectionTypeCode", "29299-6");
      NarrativeTextSection objTextSection = new NarrativeTextSection(objTemplateIdList, objCode.getDisplay(), objCode, strReasonForVisit);
      addSection(objTextSection);
    }
  }
//------------------------------------------------------------------------------------------------------------------------------------------------------------------
}
