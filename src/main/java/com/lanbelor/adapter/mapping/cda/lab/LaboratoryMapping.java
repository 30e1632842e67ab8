/*
 * Converts a parsed HL7 v2 laboratory message of type ORU_R01 or OUL_R22 into the laboratory CDA
 * model of observation organizers, observations, specimens, people and a laboratory specialty. The
 * constructor runs the whole mapping: it maps PV1, walks the message groups, then sets the
 * specialty and report item codes. Each OBR becomes an ObservationOrganizer that the following
 * OBX-based Observations of the same order group join, while SPM segments or OBR fields yield
 * Specimens kept in a sorted list. An observation whose type matches the configured isolation code
 * gets its own isolate organizer, which later observations and child orders reach through their
 * group value. Shared state lives in the instance lists and in strSpecialtyCode, which the first
 * OBR with a usable OBR-24 sets.
 */
package com.lanbelor.adapter.mapping.cda.lab;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.DataTypeException;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.mapping.cda.base.CDAMappingBase;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Value;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.entry.Precondition;
import com.lanbelor.cda.base.data.entry.Range;
import com.lanbelor.cda.base.data.entry.Specimen;
import com.lanbelor.cda.lab.data.LaboratoryReportItem;
import com.lanbelor.cda.lab.data.LaboratorySpeciality;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.constant.EnumStatusCode;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the mapping results in its lists; most private methods read or extend them, so their
 * contents depend on the order in which order groups appear in the message.
 */
public class LaboratoryMapping extends CDAMappingBase{
	/**
	 * Passed to the LabPersonMapping author calls for every OBR and OBX; organizers and
	 * observations store the lists those calls return.
	 */
	private ArrayList<MedicalPerson> objAuthorList = new ArrayList<MedicalPerson>();
	private MedicalPerson objDataEnterer = null;
	private ArrayList<MedicalPerson> objInformationRecipientList = new ArrayList<MedicalPerson>();
	private ArrayList<MedicalPerson> objParticipantList = new ArrayList<MedicalPerson>();
	/**
	 * Created in the constructor with a report item; its specialty and report item codes are set
	 * only at the end of the constructor.
	 */
	private LaboratorySpeciality objSpeciality;
	private ArrayList<ObservationOrganizer> objObservationOrganizerList = new ArrayList<ObservationOrganizer>();
	private ArrayList<Specimen> objSpecimenList = new ArrayList<Specimen>(); 
	/**
	 * Configured code that marks an observation type as an isolate; isIsolate compares both its
	 * code and code system.
	 */
	private ConceptDescriptor objIsolateIdentifiedCode = null;
	/**
	 * Caret-separated reference strings, one per OBR that has a filler order id, in message order.
	 */
	private List<String> objReferenceIdList;
	/**
	 * Stays null until an OBR with non-empty OBR-24 is mapped; the constructor then falls back to
	 * configuration if it is still empty.
	 */
	private String strSpecialtyCode = null;
		
	/**
	 * All mapping happens here, so the object is complete when construction returns; any mapping
	 * exception aborts construction.
	 */
	public LaboratoryMapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap) throws Exception{
		super(log, objHL7Msg, objContentMap);		
		objReferenceIdList = new ArrayList<>();
		// The report item receives the organizer and specimen lists before doLaboratoryMapping has
		// added anything to them.
		LaboratoryReportItem objLabReportItem = new LaboratoryReportItem(null, EnumStatusCode.Completed, objObservationOrganizerList, objSpecimenList); 
		objSpeciality = new LaboratorySpeciality(objLabReportItem);
		// Must be set before doLaboratoryMapping, because isIsolate dereferences it for every OBX
		// and for OBR-26.
		objIsolateIdentifiedCode = CdaUtilities.createConceptDescriptor(SchemeSetDefinition.LaboratoryIsolation, strLanguageCode, objContentMap.getCIValue("Isolation", "11475-1"));
		// Only the first PV1 segment is used for the encompassing encounter.
		Segment objPV1 = objFinder.findSegment("PV1", 0);
		mapPV12EncompassingEncounter(objPV1);
		doLaboratoryMapping();
		//determine LaboratorySpecialty: use code mapped from OBR-24 or fall back to the configured default
		log.addInfo("LaboratoryMapping: Specialty Code="+ (strSpecialtyCode != null ? strSpecialtyCode : "{null}"));
		String strLabReportItemCode = null;        		
		// An OBR-24 code found during mapping wins; in that case the same code is used for both
		// the specialty and the report item.
		if(strSpecialtyCode != null && !strSpecialtyCode.equals(""))
			strLabReportItemCode = strSpecialtyCode;
		else {
			//default specialty and report item code
			strSpecialtyCode = objContentMap.getCIValue("LaboratorySpecialty", "26436-6");
			// In the fallback case the two codes come from separate configuration keys, though
			// both default to the same value.
			strLabReportItemCode = objContentMap.getCIValue("LaboratoryReportItem", "26436-6");
			log.addInfo("LaboratoryMapping: Specialty Code="+(strSpecialtyCode != null ? strSpecialtyCode : "{null}")+", ReportItemCode="+ (strLabReportItemCode != null ? strLabReportItemCode : "{null}"));
		}
		ConceptDescriptor objSpecialityCode = CdaUtilities.createConceptDescriptor(SchemeSetDefinition.LaboratorySpeciality, strLanguageCode, strSpecialtyCode);
		// The report item code is looked up in the same LaboratorySpeciality value set as the
		// specialty code.
		ConceptDescriptor objReportItemCode = CdaUtilities.createConceptDescriptor(SchemeSetDefinition.LaboratorySpeciality, strLanguageCode, strLabReportItemCode);
		objSpeciality.setSpecialityCode(objSpecialityCode);
		objSpeciality.getLaboratoryReportItem().setReportItemCode(objReportItemCode);
	}
	
	
	/**
	 * Other methods cast objPersonMapping to LabPersonMapping, so this override must keep creating
	 * that type or those casts fail.
	 */
	@Override
	protected void setPersonMapping() throws Exception {
		objPersonMapping = new LabPersonMapping(log, objHL7Msg, strSendingFacilityOID, objContentMap.getCIValueBool("AddDefaultOrganization", true));
	}		
	

	/**
	 * Chooses the group layout by message type and version, then maps results into the shared
	 * lists; any other message type throws.
	 */
	private void doLaboratoryMapping() throws Exception{
		String cnstMethod="doLaboratoryMapping: ";		
		//1. determine patient result group
		String strMsgVersion = objHL7Msg.getMessage().getVersion();
		// Version "2.3" names the result group RESPONSE, every other version (for example "2.5")
		// uses PATIENT_RESULT.
		String strPatientResultGroup = (strMsgVersion != null && strMsgVersion.equals("2.3")) ? "RESPONSE" : "PATIENT_RESULT";
		String strMsgType = objHL7Msg.getMessage().getName();
		log.addInfo(cnstMethod+"Message Type: "+strMsgType+", Message Version: "+strMsgVersion+", Group-Tag: "+strPatientResultGroup);		
		if(strMsgType != null && strMsgType.equals("ORU_R01")){	
			// Only the first patient result group is mapped; patient and order groups below are
			// read from index 0 only.
			ArrayList<Group> objPatientResultGroup = iterateGroup(objHL7Msg, strPatientResultGroup);
			if(objPatientResultGroup == null || objPatientResultGroup.isEmpty()){
				log.addError("No segment '"+strPatientResultGroup+"' available in ORU_R01 HL7 message (version '"+strMsgVersion+"'). Laboratory Document will not contain any information." );
				return;
			}		
			//2. patient group
			ArrayList<Group> objPatientGroup = iterateGroup(objPatientResultGroup.get(0), "PATIENT");
			// A missing PATIENT group is tolerated; only the general comment is skipped.
			if(objPatientGroup != null && !objPatientGroup.isEmpty()){
				String strGeneralComment = mapGeneralComment(objPatientGroup.get(0));
				if(strGeneralComment != null && !strGeneralComment.equals("")){
					log.addInfo(cnstMethod+"Add general comment to lab report="+strGeneralComment);
					objSpeciality.setGeneralComment(strGeneralComment);
				}
			}
			
			//3. order_observation groups
			ArrayList<Group> objOrderObservationGroupList = iterateGroup(objPatientResultGroup.get(0), "ORDER_OBSERVATION");
			if(objOrderObservationGroupList == null || objOrderObservationGroupList.isEmpty()){
				log.addError("No segment 'ORDER_OBSERVATION' available in ORU_R01 HL7 message. Laboratory Document won't contain any information." );
				return;
			}
			log.addInfo("Found "+objOrderObservationGroupList.size()+" ObservationOrders in ORU_R01 HL7 Msg.");
			for(int i=0; i<objOrderObservationGroupList.size(); i++){
				// No specimen is known at this level, and the returned organizer is ignored
				// because mapOrderObservationGroup already adds it to the list.
				mapOrderObservationGroup(objOrderObservationGroupList.get(i), null);
			}
		} else if (strMsgType != null && strMsgType.equals("OUL_R22")){
			//1. specimen group
			ArrayList<Group> objSpecimenGroup = iterateGroup(objHL7Msg, "SPECIMEN");
			// For OUL_R22 the specimen groups drive the mapping; their ORDER or OBSERVATION_ORDER
			// children are mapped from mapSpecimenGroup.
			for(int i=0; i<objSpecimenGroup.size(); i++){
				mapSpecimenGroup(objSpecimenGroup.get(i));
			}
		} else throw new Exception("Error: The message '"+strMsgType+"' is not specifed in IHE Laboratory.");
		
		log.addInfo(cnstMethod+objObservationOrganizerList.size()+" ObservationOrders were created for adding to Laboratory CDA.");
	}
	
	
	/**
	 * Maps one order group: ORC status and people first, then NTE comments, then every child in
	 * structure order, returning the organizer created from the last OBR or null if none.
	 */
	private ObservationOrganizer mapOrderObservationGroup(Group objObservationOrderGroup, Specimen objSpecimen) throws Exception{
		String cnstMethod="mapOrderObservationGroup: ";	
		ObservationOrganizer objObservationOrganizer = null;
		// Configured default status, used when there is no ORC segment; it also serves as the
		// fallback for OBR-25.
		String strDefaultStatusCode = objContentMap.getCIValue("DefaultStatusCode", EnumStatusCode.Completed.toString());
		EnumStatusCode enumStatusCode = EnumStatusCode.getStatusCode(strDefaultStatusCode);
		//get ORC-Segment
		Structure objORC = objObservationOrderGroup.get("ORC");
		// When ORC exists, its mapped status replaces the configured default entirely.
		if(objORC != null){
			Segment objORCSegment = (Segment)objORC;
			enumStatusCode = mapORC2StatusCode(objORCSegment);
			mapORC2InFulfillmentOf(objORCSegment);
			((LabPersonMapping)objPersonMapping).mapORC2ReferralParticipant(objORCSegment, objParticipantList);
		}
		//get NTE-Segment
		String strComment = "";
		// Group-level NTE texts are joined with spaces and passed to the OBR mapping as the
		// organizer comment.
		Structure[] objNTEArray = objObservationOrderGroup.getAll("NTE");
		if(objNTEArray != null && objNTEArray.length > 0){
			for(Structure objNTE: objNTEArray){
				strComment = mapNTE2Comment((Segment)objNTE, strComment);
			}
		}
		
		// Children are visited in the order getNames returns; the OBR must come before the
		// OBSERVATION and SPECIMEN children, as they use the organizer it creates.
		String[] strChildNameArray = objObservationOrderGroup.getNames();
		for(int i=0; i<strChildNameArray.length; i++){
			Structure[] objRepArray = objObservationOrderGroup.getAll(strChildNameArray[i]);
			for(int j=0; j<objRepArray.length; j++){
				if(objRepArray[j] instanceof Segment){
					Segment objSegment = (Segment)objRepArray[j];
					if(log.shouldLogFine()) log.addFine(cnstMethod+"--- Segment found: "+objSegment.getName());
					if(objSegment.getName().equals("OBR")){
						// Each OBR replaces the current organizer, so following observation groups
						// attach to the newest one.
						objObservationOrganizer = mapOBR2ObservationOrganizer(objSegment, enumStatusCode, strComment);
						// add information, if result is child of parent result
						ObservationOrganizer objParentObservationOrganizer = mapOBR2ParentResult(objSegment);
						// A child result linked via OBR-26 to an existing isolate organizer is not
						// listed, yet it remains the current organizer for the groups that follow.
						if(objParentObservationOrganizer != null){
							log.addInfo(cnstMethod+"Found parent observation order, do not add observation order to list.");
							if(log.shouldLogFinest()){
								log.addFinest(cnstMethod+"--- child observation organizer:\n"+objObservationOrganizer+"\n\n--- parent observation organizer:\n"+objParentObservationOrganizer);
							}
						} else {
							objObservationOrganizerList.add(objObservationOrganizer);	
						}
					}
						
				} else if (objRepArray[j] instanceof Group){	
					Group objGroup = (Group)objRepArray[j];
					if(log.shouldLogFine()) log.addFine(cnstMethod+"--- Group found: "+objGroup.getName());
					// RESULT is accepted alongside OBSERVATION so both group names in use across
					// versions reach the same mapping.
					if(objGroup.getName().equals("OBSERVATION") || objGroup.getName().equals("RESULT")){
						Observation objObservation = mapObservationGroup(objGroup, objObservationOrganizer);
						//check if Observation is isolate (type device). Only one Battery per Observation is accepted.
						if(objObservation != null && isIsolate(objObservation.getObservationType())){
							if(log.shouldLogFine()) log.addFine(cnstMethod+"Isolate identified: \n"+objObservation);
							//remove objObservationOrganizer from objObservationOrganizerList
							objObservationOrganizerList.remove(objObservationOrganizer);
							//create a new objObservationOrganizer and insert the current observation
							ObservationOrganizer objIsolateBattery = createIsolateBattery(objObservationOrganizer, objObservation);
							objObservationOrganizerList.add(objIsolateBattery);
						} else if(objObservation.getGroup() != null && !objObservation.getGroup().equals("")){
							//if observation include a group, add observation to the ObservationList of the ObservationOrganizer with this group
							try{
								// An observation with an OBX-4 group joins the isolate organizer
								// with that group, not the current one.
								addObservationToIsolateGroup(objObservation);
							} catch (Exception e){
								log.addError("Exception when try to add observation to isolate group.", e);
								// When no isolate organizer matches, the observation falls back to
								// the current organizer so it is not lost.
								objObservationOrganizer.getObservationList().add(objObservation);	
							}
						} else  objObservationOrganizer.getObservationList().add(objObservation);	
					} 
					else if(objGroup.getName().equals("SPECIMEN")){
						// A specimen from a SPECIMEN group only fills an empty slot; one already
						// taken from OBR fields is kept and the new one is only logged.
						objSpecimen = mapSpecimenGroup(objGroup);	
						if(objObservationOrganizer.getSpecimen() == null){
							objObservationOrganizer.setSpecimen(objSpecimen);
						} else if(objSpecimen != null){
							log.addWarn(cnstMethod+"ObservationOrganizer includes already a specimen:\n"+objObservationOrganizer.getSpecimen()+
									"\nCannot override specimen with specimen of specimen group:\n"+objSpecimen);
						}
					}	
				} 
			}
		}
		// Callers may get null when the group had no OBR.
		return objObservationOrganizer;
	}
	
	
	/**
	 * Joins the NTE-3 texts of the patient group with single spaces; returns "" when there are
	 * none.
	 */
	private String mapGeneralComment(Group objPatientResultGroup) throws Exception{
		String cnstMethod="mapGeneralComment: ";
		 //get NTE-Segments
		String strComment = "";
		Structure[] objNTEArray = objPatientResultGroup.getAll("NTE");
		if(objNTEArray != null && objNTEArray.length > 0){
			log.addFine(cnstMethod+"General comment available. NTE's count="+objNTEArray.length);
			for(Structure objNTE: objNTEArray){
				strComment = mapNTE2Comment((Segment)objNTE, strComment);
			}
		}
		log.addInfo(cnstMethod+"General comment="+strComment);
		return strComment;
	}
	
	
	/**
	 * Returns the specimen from the last SPM in the group, or null when none has any value; order
	 * subgroups are mapped with the specimen known at that point.
	 */
	private Specimen mapSpecimenGroup(Group objSpecimenGroup) throws Exception{
		String cnstMethod="mapSpecimenGroup: ";
		Specimen objSpecimen = null;
		String[] strChildNameArray = objSpecimenGroup.getNames();
		for(int i=0; i<strChildNameArray.length; i++){
			Structure[] objRepArray = objSpecimenGroup.getAll(strChildNameArray[i]);
			for(int j=0; j<objRepArray.length; j++){
				if(objRepArray[j] instanceof Segment){
					Segment objSegment = (Segment)objRepArray[j];
					if(log.shouldLogFine()) log.addFine(cnstMethod+"--- Segment found: "+objSegment.getName());
					if(objSegment.getName().equals("SPM")){
						objSpecimen = mapSPM2Specimen(objSegment);
					}	
				} else if (objRepArray[j] instanceof Group){	
					Group objGroup = (Group)objRepArray[j];
					if(log.shouldLogFine()) log.addFine(cnstMethod+"--- Group found: "+objGroup.getName());
					// Order subgroups after the SPM receive its specimen; a subgroup listed before
					// any SPM receives null.
					if(objGroup.getName().equals("ORDER") || objGroup.getName().equals("OBSERVATION_ORDER")){
						mapOrderObservationGroup(objGroup, objSpecimen);
					}
				}
			
			}
			
		}
		return objSpecimen;
	}

	
	/**
	 * Builds one observation from the group's OBX, with all NTE texts joined as its comment; the
	 * organizer must be non-null because OBX and SPM mapping read from it.
	 */
	private Observation mapObservationGroup(Group objObservationGroup, ObservationOrganizer objObservationOrganizer) throws Exception{
		String cnstMethod="mapObservationGroup: ";	
		Observation objObservation = null;
		String strComment = "";	
		String[] strChildNameArray = objObservationGroup.getNames();
		for(int i=0; i<strChildNameArray.length; i++){
			Structure[] objRepArray = objObservationGroup.getAll(strChildNameArray[i]);
			for(int j=0; j<objRepArray.length; j++){
				if(objRepArray[j] instanceof Segment){
					Segment objSegment = (Segment)objRepArray[j];
					if(log.shouldLogFine()) log.addFine(cnstMethod+"--- Segment found: "+objSegment.getName());
					if(objSegment.getName().equals("OBX")){
						// If the group held more than one OBX, the last one is kept.
						objObservation = mapOBX2Observation(objSegment, objObservationOrganizer);
					}
					else if( objSegment.getName().equals("NTE")){
						strComment = mapNTE2Comment(objSegment, strComment);	
					}
					else if( objSegment.getName().equals("SPM")){
						//for lower versions than HL7v2.5 SPM is grouped under OBX.
						//In this case, add SPM to ObservationOrganizer
						log.addWarn(cnstMethod+"SPM is grouped under OBX for lower versions than HL7 v2.5. Add SPM to ObservationOrganizer.");
						// The specimen from an embedded SPM only fills the organizer's slot if it
						// is still empty.
						Specimen objSpecimen = mapSPM2Specimen(objSegment);
						if(objObservationOrganizer.getSpecimen() == null){
							objObservationOrganizer.setSpecimen(objSpecimen);
						} else if(objSpecimen != null){
							log.addWarn(cnstMethod+"ObservationOrganizer includes already a specimen:\n"+objObservationOrganizer.getSpecimen()+
									"\nCannot override specimen with specimen of observation group:\n"+objSpecimen);
						}
					}
				} else if (objRepArray[j] instanceof Group){
					String strGroupName = ((Group)objRepArray[j]).getName();
					// Nested groups are not mapped here; they are only reported in the log.
					log.addError(cnstMethod+"--- Group found: "+strGroupName);		
				}
			}
		}
		// Requires an OBX in the group, since objObservation is dereferenced here.
		objObservation.setComment(strComment);
		return objObservation;
	}
	
	
	
	/**
	 * Maps OBX fields onto a new Observation, taking status and effective time from the organizer
	 * when the OBX leaves them empty.
	 */
	private Observation mapOBX2Observation(Segment objOBX, ObservationOrganizer objObservationOrganizer) throws Exception {
		Observation objObservation = new Observation();
		// OBX-1 must be numeric when present, as Integer.parseInt throws on other text.
		String strSequenceNumber = Terser.get(objOBX, 1, 0, 1, 1);
		if(strSequenceNumber != null && !strSequenceNumber.equals(""))
			objObservation.setSequenceNumber(Integer.parseInt(strSequenceNumber));
		// OBX-11 is translated to a status; the organizer status applies when it does not yield
		// one.
		objObservation.setStatusCode(CdaUtilities.getStatusCode(Terser.get(objOBX, 11, 0, 1, 1), objObservationOrganizer.getStatusCode()));
		objObservation.setObservationType(mapCE(objOBX, 3));
		// OBX-4 is stored as the group that links observations to isolate organizers.
		objObservation.setGroup(Terser.get(objOBX, 4, 0, 1, 1));
		objObservation.setAuthorList(((LabPersonMapping)objPersonMapping).mapOBX2AuthorPerson(objOBX, objAuthorList));
		// The OBX-2 HL7 data type is translated once and used for every value and for the
		// reference range.
		String strDataType = CdaUtilities.getCdaDataType(Terser.get(objOBX, 2, 0, 1, 1));
		ConceptDescriptor objUnit = mapCE(objOBX, 6);
		// Every OBX-5 repetition becomes one value sharing the OBX-6 unit.
		if (objOBX.getField(5) != null) {
			int intRepLen = objOBX.getField(5).length;
			for (int intRep = 0; intRep < intRepLen; intRep++) {
				String strCode = Terser.get(objOBX, 5, intRep, 1, 1);
				String strDisplay = Terser.get(objOBX, 5, intRep, 2, 1);
				// A code without a display reuses the code, e.g. code "POS" and empty display give
				// display "POS".
				if ((strCode != null) && (!strCode.equals("")) && ((strDisplay == null)||(strDisplay.equals("")))) {
					strDisplay = strCode;
				}
				String strCodeSystemName = Terser.get(objOBX, 5, intRep, 3, 1);
				ConceptDescriptor objValue = null;
				// Without a code system name the value is kept as a plain code and display pair;
				// otherwise it is resolved through CdaUtilities.
				if ((strCodeSystemName == null) || (strCodeSystemName.equals(""))) {
					objValue = new ConceptDescriptor(strCode, strDisplay);
				} else {
					objValue = CdaUtilities.createConceptDescriptor(strCode, strDisplay, strLanguageCode, strCodeSystemName);
				}
				// Repetitions whose descriptor has no value are dropped.
				if ((objValue != null) && (objValue.hasValue())) {
					Value objObservationValue = new Value(strDataType, objValue, objUnit);
					objObservation.getObservationValueList().add(objObservationValue);
				}
			}
		}
		// The unit code is passed as "" when OBX-6 is empty.
		objObservation.setReferencedRange(mapRange(objOBX, strLanguageCode, strDataType, (objUnit != null ? objUnit.getCode(): "")));
		// Each OBX-8 repetition adds one interpretation code resolved from the
		// ObservationInterpretation value set.
		if (objOBX.getField(8) != null) {
			int intRepLen = objOBX.getField(8).length;
			for (int intRep = 0; intRep < intRepLen; intRep++) {
				objObservation.getInterpretationCodeList().add(CdaUtilities.createConceptDescriptor(
						SchemeSetDefinition.ObservationInterpretation, strLanguageCode, Terser.get(objOBX, 8, intRep, 1, 1)));
			}
		}
		// An empty or unparseable OBX-14 leaves null, so the organizer's OBR-7 time is inherited.
		objObservation.setEffectiveTime(mapTS2Date(Terser.get(objOBX, 14, 0, 1, 1)));
		if (objObservation.getEffectiveTime() == null) {
			objObservation.setEffectiveTime(objObservationOrganizer.getEffectiveTime());
		}
		// Each OBX-17 repetition overwrites the previous one, so only the last repetition remains
		// as method code.
		if (objOBX.getField(17) != null) {
			int intRepLen = objOBX.getField(17).length;
			for (int intRep = 0; intRep < intRepLen; intRep++) {
				objObservation.setMethodCode(mapCE(objOBX, 17, intRep));
			}
		}

		return objObservation;
	}
	
	
	
	/**
	 * Parses the first component of OBX-7 into a range; returns null when OBX-7 is empty, and
	 * OBX-10 preconditions are added only when a range exists.
	 */
	private static Range mapRange(Segment objOBX, String strLanguageCode, String strDataType, String strUnit)
			throws Exception {
		Range objReferencedRange = null;
		String strReferenceRange = Terser.get(objOBX, 7, 0, 1, 1);
		if (strReferenceRange != null && !strReferenceRange.equals("")) {
			objReferencedRange = new Range();
			// Checks run in the order '<', '>', '-': "<5" gives high 5, ">10" gives low 10, and a
			// text with none of these yields a range without bounds.
			if(strReferenceRange.contains("<")){
				Value objHighValue = new Value(strDataType, strReferenceRange.replace("<", ""), strUnit);
				objReferencedRange.getValueInterval().setHigh(objHighValue);
			} else if(strReferenceRange.contains(">")){
				Value objLowValue = new Value(strDataType, strReferenceRange.replace(">", ""), strUnit);
				objReferencedRange.getValueInterval().setLow(objLowValue);
			} else if(strReferenceRange.contains("-")){
				// A two-part split sets both limits, e.g. "3.5-7.2" gives low 3.5 and high 7.2;
				// other part counts keep the whole text as a single limit.
				String[] strRangeArray = strReferenceRange.split("-");
				if(strRangeArray.length == 2){
					Value objLowValue = new Value(strDataType, strRangeArray[0], strUnit);
					objReferencedRange.getValueInterval().setLow(objLowValue);
					Value objHighValue = new Value(strDataType, strRangeArray[1], strUnit);
					objReferencedRange.getValueInterval().setHigh(objHighValue);
				} else if (strReferenceRange.startsWith("-")){
					//negativer wert wird mit low-limit verwechselt
					Value objHighValue = new Value(strDataType, strReferenceRange, strUnit);
					objReferencedRange.getValueInterval().setHigh(objHighValue);
				} else{
					//wenn nur ein wert, als low-limit geben
					Value objLowValue = new Value(strDataType, strReferenceRange, strUnit);
					objReferencedRange.getValueInterval().setLow(objLowValue);
				}
			} 
			// Each OBX-10 repetition becomes a precondition from the HL7ObservationPrecondition
			// value set.
			if (objOBX.getField(10) != null) {
				int intRepLen = objOBX.getField(10).length;
				for (int intRep = 0; intRep < intRepLen; intRep++) {
					objReferencedRange.getPreconditionList().add(
							new Precondition(CdaUtilities.createConceptDescriptor(
									SchemeSetDefinition.HL7ObservationPrecondition, strLanguageCode, Terser.get(objOBX, 10, intRep, 1, 1))));
				}
			}
		}
		return objReferencedRange;
	}
	
	
	/**
	 * Builds an organizer from OBR fields and, as side effects, extends the recipient list, the
	 * reference id list and possibly strSpecialtyCode.
	 */
	private ObservationOrganizer mapOBR2ObservationOrganizer(Segment objOBR, EnumStatusCode enumStatusCode, String strComment) throws Exception {
		ObservationOrganizer objObservationOrganizer = new ObservationOrganizer();
		((LabPersonMapping) objPersonMapping).mapOBR2IntendedRecipient(objOBR, objInformationRecipientList);
		//add information for reference id
		addReferenceId(objOBR);
		// Order ids come from OBR-3, OBR-2 and OBR-18.
		objObservationOrganizer.setOrderIdList(getOrderIdList(objOBR));
		objObservationOrganizer.setType(mapCE(objOBR, 4));
		objObservationOrganizer.setEffectiveTime(mapTS2Date(Terser.get(objOBR, 7, 0, 1, 1)));
		objObservationOrganizer.setEndTime(mapTS2Date(Terser.get(objOBR, 8, 0, 1, 1)));
		objObservationOrganizer.setParticipantList(
				((LabPersonMapping) objPersonMapping).mapOBR2ReferralParticipant(objOBR, objParticipantList));
		objObservationOrganizer.setAuthorList(
				((LabPersonMapping) objPersonMapping).mapOBR2AuthorPerson(objOBR, objAuthorList));
		// OBR-25 takes precedence over the status from ORC or configuration.
		objObservationOrganizer
				.setStatusCode(CdaUtilities.getStatusCode(Terser.get(objOBR, 25, 0, 1, 1), enumStatusCode));
		// Null when the OBR carries no specimen data; a later SPECIMEN group can then fill the
		// slot.
		objObservationOrganizer.setSpecimen(mapOBR2Specimen(objOBR));
		strComment = (strComment == null) ? "" : strComment;
		String strClinicalInformation = Terser.get(objOBR, 13, 0, 1, 1);
		// OBR-13 is placed before the NTE text, e.g. "fasting" and "hemolysed" give
		// "fasting\n\nhemolysed"; with no NTE text the result ends in the blank line.
		strComment = (strClinicalInformation != null && !strClinicalInformation.equals("")) ? strClinicalInformation + "\n\n" + strComment : strComment;
		objObservationOrganizer.setComment(strComment);
		//derive LaboratorySpecialty from OBR-24, if not set yet
		if(strSpecialtyCode == null || strSpecialtyCode.equals("")){
			// Only the first non-empty OBR-24 in the message is mapped; later OBR segments keep
			// that code.
			String strHL7SpecialtyCode = Terser.get(objOBR, 24, 0, 1, 1);	
			if(strHL7SpecialtyCode != null && !strHL7SpecialtyCode.equals("")){
				strSpecialtyCode = CdaUtilities.getCode(SchemeSetDefinition.LaboratorySpeciality, strLanguageCode, strHL7SpecialtyCode).getValue();
			}
			log.addInfo("mapOBR2ObservationOrganizer: Set speciality="+strSpecialtyCode+"(mapped from HL7 code '"+strHL7SpecialtyCode+"')");
		}
		return objObservationOrganizer;
	}
	
	
	/**
	 * Returns filler id, placer id and OBR-18.1 in that order, skipping absent ones; the list may
	 * be empty.
	 */
	private ArrayList<Identifier> getOrderIdList(Segment objOBR) throws Exception {
		ArrayList<Identifier> objOrderIdList = new ArrayList<Identifier>();
		Identifier objFillerOrderId = mapEI(objOBR, 3);
		Identifier objPlacerOrderId = mapEI(objOBR, 2);
		// placer field from OBR-18.1
		String strPlacerField = Terser.get(objOBR, 18, 0, 1, 1);
		if (objFillerOrderId != null) {
			objOrderIdList.add(objFillerOrderId);
		}
		if (objPlacerOrderId != null){
			objOrderIdList.add(objPlacerOrderId);
		}
		if(strPlacerField != null && !strPlacerField.equals("")){
			objOrderIdList.add(new Identifier(strPlacerField));
		}

		return objOrderIdList;
	}
	
	//add reference id to list 
	//built from OBR-3 (FillerOrderNumber) and the configured Reference-Identifier
	private void addReferenceId(Segment objOBR) throws Exception{		
		Identifier objFillerOrderId = mapEI(objOBR, 3);
		if (objFillerOrderId != null) {	
			String strExtension =  (objFillerOrderId.getExtension() != null) ? objFillerOrderId.getExtension()  : "";
			String strRoot = (objFillerOrderId.getRoot() != null) ? objFillerOrderId.getRoot() : "";
			String strReferenceIdentifier = objContentMap.getCIValue("ReferenceIdentifier", "urn:lpres:2019:lab:order:number");
			// For extension "A12", root "1.2.3" and the configured identifier X this gives
			// "A12^^^&1.2.3&ISO^X^&&ISO"; a missing root or extension leaves that slot empty.
			String strRefId = strExtension + "^^^&"+strRoot+"&ISO^" +strReferenceIdentifier + "^&&ISO";
			log.addInfo("addReferenceId: "+strRefId);
			objReferenceIdList.add(strRefId);
		}		
	}
		
	/**
	 * Appends NTE-3 to the running comment with a space, e.g. "A" then "B" give "A B"; an empty
	 * NTE-3 leaves the comment unchanged.
	 */
	private String mapNTE2Comment(Segment objNTE, String strComment) throws Exception{
		try{
			String strTmpComment = Terser.get(objNTE, 3, 0, 1, 1);	
			if(strTmpComment == null || strTmpComment.equals("")){
				return strComment;
			} else if(strComment == null || strComment.equals("")){
				return strTmpComment;
			} else {
				strComment += (" " + strTmpComment);
				return strComment;
			}	
		}
		catch (DataTypeException e) {
			// DataTypeException is a subclass of HL7Exception, so this catch must stay first; it
			// rewraps the error while keeping the original stack trace.
			HL7Exception eb = new HL7Exception(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
		catch(HL7Exception e){
			throw e;
		}	
	}
	
	
	/**
	 * Maps SPM type, id, source site and times; returns null unless the specimen has some value,
	 * and only non-empty specimens go into the sorted list.
	 */
	private Specimen mapSPM2Specimen(Segment objSPM) throws Exception {
		Specimen objSpecimen = new Specimen();
		// SPM-4 components 1 to 3 supply code, display and code system of the specimen type.
		ConceptDescriptor objType = CdaUtilities.createConceptDescriptor(Terser.get(objSPM, 4, 0, 1, 1), Terser.get(objSPM, 4, 0, 2, 1), strLanguageCode, Terser.get(objSPM, 4, 0, 3, 1));
		objSpecimen.setType(objType);
		// SPM-2 component 2 is tried before component 1.
		Identifier objSpecimenId = getSpecimenID(objSPM, 2, 2); //try to use specimen accession identifier
		if (objSpecimenId == null) {
			objSpecimenId = getSpecimenID(objSPM, 2, 1); //use specimen placer order identifier if no specimen accession available
		}
		if (objSpecimenId != null) {
			objSpecimen.setId(objSpecimenId);
		}
		ConceptDescriptor objSourceSite = mapCE(objSPM, 8);
		objSpecimen.setSourceSite(objSourceSite);
		objSpecimen.setCollectionDateTime(mapTS2Date(Terser.get(objSPM, 17, 0, 1, 1)));
		objSpecimen.setReceivedDateTime(mapTS2Date(Terser.get(objSPM, 18, 0, 1, 1)));
		if(objSpecimen.hasValue()){
			addSpecimenToSortedList(objSpecimen);
			return objSpecimen;
		}	
		return null;
	}
	
	
	/**
	 * Reads one SPM-2 component as an identifier, returning null when its first subcomponent is
	 * empty.
	 */
	private Identifier getSpecimenID(Segment objSPM, int intField, int intComponent) throws Exception {
		String strExtension = Terser.get(objSPM, intField, 0, intComponent, 1);
		String strDomainId = null;
		if (strExtension != null && !strExtension.equals("")) {
			// Subcomponent 2 is preferred as domain, subcomponent 3 is the second choice.
			strDomainId = Terser.get(objSPM, intField, 0, intComponent, 2);
			if(strDomainId == null || strDomainId.equals("")){
				strDomainId = Terser.get(objSPM, intField, 0, intComponent, 3);
			}
			// With no domain the value itself becomes the root, e.g. "S1" alone gives root "S1"
			// and no extension, while "S1&&1.2.3" gives root "1.2.3" and extension "S1".
			if(strDomainId == null || strDomainId.equals("")){
				strDomainId = strExtension;
				strExtension = null;
			}
			return CdaUtilities.createIdentifer(strDomainId, strExtension);
		}
		return null;
	}
	
	
	/**
	 * Builds a specimen from OBR-15, OBR-14 and the collector; returns null when none of these
	 * carry data.
	 */
	private Specimen mapOBR2Specimen(Segment objOBR) throws Exception{
		Specimen objSpecimen = new Specimen();
		objSpecimen.setType(mapCE(objOBR, 15)); //specimen type and source site both taken from OBR-15
		objSpecimen.setSourceSite(mapCE(objOBR, 15));
		objSpecimen.setReceivedDateTime(mapTS2Date(Terser.get(objOBR, 14, 0, 1, 1)));
		objSpecimen.setSpecimenCollector(((LabPersonMapping) objPersonMapping).mapOBR2SpecimenCollector(objOBR)); //mapped Collector here
		//collection dateTime alone does not create a specimen;
		//it is only set if any other attribute is set.
		if(objSpecimen.hasValue()){
			// OBR-7 is the same time used as the organizer's effective time.
			objSpecimen.setCollectionDateTime(mapTS2Date(Terser.get(objOBR, 7, 0, 1, 1)));
			addSpecimenToSortedList(objSpecimen);
			return objSpecimen;
		}	
		return null;
	}
	
	
	/**
	 * Adds the observation to the first organizer whose isolate group equals OBX-4; throws when
	 * there is none, which the caller catches.
	 */
	private void addObservationToIsolateGroup(Observation objObservation) throws Exception{
		String strGroup = objObservation.getGroup();
		for(ObservationOrganizer objObservationOrganizer: objObservationOrganizerList){
			if(objObservationOrganizer.getIsolateGroup() != null && objObservationOrganizer.getIsolateGroup().equals(strGroup)){ 
				if(log.shouldLogFine())log.addFine("addObservationToIsolateGroup: Found ObservationOrganizer for Observation with Group '"+strGroup+"'.");
				objObservationOrganizer.getObservationList().add(objObservation);
				return;
			}
		}
		throw new Exception("Error: No Group found for Observation with Group '"+strGroup+"'.\n\n"+printObservationOrganizerList());
	}
	
	
	/**
	 * Numbers organizers from 1 for the error message of addObservationToIsolateGroup.
	 */
	private String printObservationOrganizerList() throws Exception{
		String strObservationOrganizerList = "";
		for(int intIndex=0; intIndex<objObservationOrganizerList.size(); intIndex++){
			ObservationOrganizer objObservationOrganizer = objObservationOrganizerList.get(intIndex);
			strObservationOrganizerList += "\n-----  "+(intIndex+1)+". ObservationOrganizer  -----\n"; 
			strObservationOrganizerList += objObservationOrganizer+"\n";
		}
		return strObservationOrganizerList;
	}
	
	
	/**
	 * True only when both code and code system equal those of the configured isolation code; a
	 * null type or missing parts give false.
	 */
	private boolean isIsolate(ConceptDescriptor objObservationType) throws Exception{
		if(objObservationType != null && objObservationType.getCode() != null && objObservationType.getCode().equals(objIsolateIdentifiedCode.getCode()) &&
				objObservationType.getCodeSystem() != null && objObservationType.getCodeSystem().equals(objIsolateIdentifiedCode.getCodeSystem())){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Copies the order's ids, status, times, people, devices and comment into an organizer marked
	 * as isolate, typed and grouped by the isolate observation.
	 */
	private ObservationOrganizer createIsolateBattery(ObservationOrganizer objObservationOrganizer, Observation objObservation) throws Exception{
		ObservationOrganizer objIsolateOrganizer = new ObservationOrganizer();
		objIsolateOrganizer.setOrderIdList(objObservationOrganizer.getOrderIdList());
		objIsolateOrganizer.setStatusCode(objObservationOrganizer.getStatusCode());
		objIsolateOrganizer.setEffectiveTime(objObservationOrganizer.getEffectiveTime());
		objIsolateOrganizer.setEndTime(objObservationOrganizer.getEndTime());
		objIsolateOrganizer.setParticipantList(objObservationOrganizer.getParticipantList());
		objIsolateOrganizer.setIsolateObservationOrganizer(null);
		objIsolateOrganizer.setPerformerList(objObservationOrganizer.getPerformerList());
		objIsolateOrganizer.setAuthorList(objObservationOrganizer.getAuthorList());
		objIsolateOrganizer.setProducerDeviceList(objObservationOrganizer.getProducerDeviceList());
		objIsolateOrganizer.setProducerDeviceList(objObservationOrganizer.getProducerDeviceList());
		objIsolateOrganizer.setComment(objObservationOrganizer.getComment());
		objIsolateOrganizer.setIsolate(true);
		objIsolateOrganizer.setType(objObservation.getObservationType());
		objIsolateOrganizer.setIsolateGroup(objObservation.getGroup());
		// The isolate observation must hold exactly one value, which becomes the specimen type;
		// zero or several values throw, and the observation itself is not added to the organizer.
		if(objObservation.getObservationValueList() != null && objObservation.getObservationValueList().size() == 1){
			Specimen objSpecimen = new Specimen();
			objSpecimen.setType(((Value) objObservation.getObservationValueList().get(0)).getValue());
			objIsolateOrganizer.setSpecimen(objSpecimen);
			return objIsolateOrganizer;
		}
		throw new Exception("Observation is no valid IsolateObservation. \n"+objObservation);
	}
	
	
	/**
	 * Returns the isolate organizer whose group equals the second component of OBR-26, but only
	 * when the OBR-26 code is the isolation code; otherwise null.
	 */
	private ObservationOrganizer mapOBR2ParentResult(Segment objOBR) throws Exception{
		ConceptDescriptor objObservationType = mapCE(objOBR, 26);
		String strGroup = Terser.get(objOBR, 26, 0, 2, 1);
		if(isIsolate(objObservationType) && strGroup != null && !strGroup.equals("")){
			for(ObservationOrganizer objObservationOrganizer: objObservationOrganizerList){
				if(objObservationOrganizer.isIsolate() && objObservationOrganizer.getIsolateGroup() != null &&
						objObservationOrganizer.getIsolateGroup().equals(strGroup)) return objObservationOrganizer;
			}
		}
		return null;
	}
	
	
	/**
	 * Inserts into the list ordered by compareTo; returns false without inserting when an element
	 * compared during the search equals the new specimen, or when an exception occurs.
	 */
	private boolean addSpecimenToSortedList(Specimen objSpecimen){
		int lowerlimit = 0;
	    int higherlimit = objSpecimenList.size();
	    int middle = objSpecimenList.size() / 2;
	    try{
	    	// Fast paths: empty list, match with first or last element, new smallest or new
	    	// largest element.
	    	if(objSpecimenList.size() == 0){
	    		objSpecimenList.add(objSpecimen);
    			return true;
	    	}
	    	else if(objSpecimenList.get(0).compareTo(objSpecimen) == 0 || objSpecimenList.get(objSpecimenList.size()-1).compareTo(objSpecimen) == 0){
	    		return false;
	    	}
	    	else if(objSpecimenList.get(0).compareTo(objSpecimen) > 0){
	    		objSpecimenList.add(0, objSpecimen);
    			return true;
	    	}
	    	else if(objSpecimenList.get(objSpecimenList.size()-1).compareTo(objSpecimen) < 0){
	    		objSpecimenList.add(objSpecimen);
    			return true;
	    	}
	    	else do {	
	    	    // Example with [A, C] and new B: middle 1, C > B sets higherlimit 1 and middle 0,
	    	    // A differs from B, the window is now 1 wide, and B is inserted at index 1.
	    	    if (objSpecimenList.get(middle).compareTo(objSpecimen) > 0) {
	    	        higherlimit = middle;
	    	        middle = (higherlimit - lowerlimit) / 2;
	    	    } else if (objSpecimenList.get(middle).compareTo(objSpecimen) < 0) {
	    	        lowerlimit = middle;
	    	        middle = (lowerlimit + higherlimit) / 2;
	    	    } if (objSpecimenList.get(middle).compareTo(objSpecimen) == 0){
	    	    	return false;
	    	    }
	    	} while (higherlimit - lowerlimit != 1);
	        // higherlimit is the index of the first known larger element, so inserting there keeps
	        // the order.
	        objSpecimenList.add(higherlimit, objSpecimen); //add lower list to higher ranked element
	        return true;
	    } catch(Exception e){
	    	// Failures are logged rather than thrown, so mapping continues without this specimen
	    	// in the list.
	    	log.error("Error when try to insert specimen into the list. "+e.getMessage()+"\n"+objSpecimen, e);
	    	return false;
	    }
	}
	
	/**
	 * Returns the list that all author mapping calls extended during construction.
	 */
	public ArrayList<MedicalPerson> getAuthorList() {
		return objAuthorList;
	}

	public void setAuthorList(ArrayList<MedicalPerson> objAuthorList) {
		this.objAuthorList = objAuthorList;
	}

	public MedicalPerson getDataEnterer() {
		return objDataEnterer;
	}

	public void setDataEnterer(MedicalPerson objDataEnterer) {
		this.objDataEnterer = objDataEnterer;
	}

	public ArrayList<MedicalPerson> getInformationRecipientList() {
		return objInformationRecipientList;
	}

	public void setInformationRecipientList(ArrayList<MedicalPerson> objInformationRecipientList) {
		this.objInformationRecipientList = objInformationRecipientList;
	}

	public ArrayList<MedicalPerson> getParticipantList() {
		return objParticipantList;
	}

	public void setParticipantList(ArrayList<MedicalPerson> objParticipantList) {
		this.objParticipantList = objParticipantList;
	}

	/**
	 * Specialty and report item codes are already set once the constructor has returned.
	 */
	public LaboratorySpeciality getSpeciality() {
		return objSpeciality;
	}

	public void setSpeciality(LaboratorySpeciality objSpeciality) {
		this.objSpeciality = objSpeciality;
	}

	/**
	 * Contains top-level and isolate organizers; child results linked through OBR-26 are not
	 * included.
	 */
	public ArrayList<ObservationOrganizer> getObservationOrganizerList() {
		return objObservationOrganizerList;
	}

	public void setObservationOrganizerList(ArrayList<ObservationOrganizer> objObservationOrganizerList) {
		this.objObservationOrganizerList = objObservationOrganizerList;
	}

	/**
	 * One entry per OBR with a filler order id, built by addReferenceId.
	 */
	public List<String> getReferenceIdList() {
		return objReferenceIdList;
	}

	public void setReferenceIdList(List<String> objReferenceIdList) {
		this.objReferenceIdList = objReferenceIdList;
	}

}
