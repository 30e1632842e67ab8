/*
 * Turns person fields of HL7 lab order (OBR) and result (OBX) segments into MedicalPerson entries
 * for a laboratory CDA report. Each method reads one or two numbered fields through the inherited
 * mapXCN2MedicalPerson, passing a fixed role code and, for some roles, a one-entry template
 * identifier list. The author, recipient and referral methods also hand what they find to a header
 * list owned by the caller. Calling them once per OBR or OBX segment therefore gathers these
 * people for the whole document in that one list, while the returned list serves the segment's own
 * entry.
 */
package com.lanbelor.adapter.mapping.cda.lab;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.adapter.mapping.cda.base.CDAPersonMappingBase;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

public class LabPersonMapping extends CDAPersonMappingBase {

	public LabPersonMapping(ArchiveLogMessage log, Message objHL7Msg, String strDefaultUniversalId,
							boolean bolAddDefaultOrganization) {
		super(log, objHL7Msg, strDefaultUniversalId, bolAddDefaultOrganization);		
	}
		
	/**
	 * OBR-10
	 * 
	 * @param objOBR
	 * @return
	 * @throws Exception
	 */
	public MedicalPerson mapOBR2SpecimenCollector(Segment objOBR) throws Exception {
		MedicalPerson objSpecimenCollector = null;
		ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.3.3.1.7"));
		
		// OBR-10 is read with role code PRF and the same template identifier that mapOBX2Performer
		// uses. Only the first mapped person is kept; any further ones are only reported as a
		// warning. With two collectors in OBR-10, the first is returned and the log names a count
		// of 2.
		ArrayList<MedicalPerson> objSpecimenCollectorList = super.mapXCN2MedicalPerson(objOBR, 10, "PRF", null, objTemplateIdList);
		if(objSpecimenCollectorList != null && objSpecimenCollectorList.size() > 0) {
			if(objSpecimenCollectorList.size() > 1)
				log.warn("mapOBR2SpecimenCollector: There are "+objSpecimenCollectorList.size()+" specimen collectors available. "
						+ "The LaboratoryReport only can embedd the first one.");
			
			objSpecimenCollector = objSpecimenCollectorList.get(0);
		}
				
		return objSpecimenCollector;
	}	
		
	/**
	 * OBX-16
	 * 
	 * @param objOBX
	 * @param objHeaderAuthorList
	 * @return
	 * @throws Exception
	 */
	public ArrayList<MedicalPerson> mapOBX2AuthorPerson(Segment objOBX, ArrayList<MedicalPerson> objHeaderAuthorList) throws Exception {
		// OBX-16 authors get code AUT and no template identifiers. The header list is given a new
		// MedicalPerson built from only the effective time and person, not the returned object
		// itself.
		ArrayList<MedicalPerson> objAuthorList = super.mapXCN2MedicalPerson(objOBX, 16, "AUT", null, null);
		
		for(MedicalPerson objAuthor: objAuthorList) {
			//fuege Author auch gleich in den Header-AuthorList ein
			this.addMedicalPersonToList(objHeaderAuthorList, new MedicalPerson(objAuthor.getEffectiveTime(), objAuthor.getPerson()));
		}

		return objAuthorList;
	}	
	
	/**
	 * OBR-32 - Principal Result Interpreter
	 * OBR-33 - Assistant Result Interpreter
	 * 
	 * @param objOBR
	 * @param objHeaderAuthorList
	 * @return
	 * @throws Exception
	 */
	public ArrayList<MedicalPerson> mapOBR2AuthorPerson(Segment objOBR, ArrayList<MedicalPerson> objHeaderAuthorList) throws Exception {
		// OBR-32 and OBR-33 are mapped separately, and each person is put into the header as a
		// copy before the two lists are merged.
		ArrayList<MedicalPerson> objPrincipalResultInterpreterList = super.mapXCN2MedicalPerson(objOBR, 32, "AUT", null, null);
		for(MedicalPerson objAuthor: objPrincipalResultInterpreterList) {
			//fuege Author auch gleich in den Header-AuthorList ein
			this.addMedicalPersonToList(objHeaderAuthorList, new MedicalPerson(objAuthor.getEffectiveTime(), objAuthor.getPerson()));
		}
		
		ArrayList<MedicalPerson> objAssistantResultInterpreterList = super.mapXCN2MedicalPerson(objOBR, 33, "AUT", null, null);
		for(MedicalPerson objAuthor: objAssistantResultInterpreterList) {
			//fuege Author auch gleich in den Header-AuthorList ein
			this.addMedicalPersonToList(objHeaderAuthorList, new MedicalPerson(objAuthor.getEffectiveTime(), objAuthor.getPerson()));
		}		
		
		//fuege die ResultInterpreter als Author ein
		for(MedicalPerson objAuthor: objAssistantResultInterpreterList) {
			this.addMedicalPersonToList(objPrincipalResultInterpreterList, objAuthor);
		}		

		return objPrincipalResultInterpreterList;
	}
		
	/**	
	 * OBR-28
	 * distribution list mapping - optional
	 * 
	 * @param objOBR
	 * @param objHeaderIntendedRecipientList
	 * @return
	 * @throws Exception
	 */
	public ArrayList<MedicalPerson> mapOBR2IntendedRecipient(Segment objOBR, ArrayList<MedicalPerson> objHeaderIntendedRecipientList) throws Exception {
		ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.3.3.1.4"));
		
		// The role code is null here. The mapped objects themselves, rather than new copies as in
		// the author methods, are passed to the header helper.
		ArrayList<MedicalPerson> objIntendedRecipientList = super.mapXCN2MedicalPerson(objOBR, 28, null, null, objTemplateIdList);
		for(MedicalPerson objIntendedRecipient: objIntendedRecipientList)
			this.addMedicalPersonToList(objHeaderIntendedRecipientList, objIntendedRecipient);
				
		return objIntendedRecipientList;		
	}	
	
	/**
	 * OBR-16 (referral)
	 * 
	 * @param objOBR
	 * @param objHeaderParticipantList
	 * @return
	 * @throws Exception
	 */
	public ArrayList<MedicalPerson> mapOBR2ReferralParticipant(Segment objOBR, ArrayList<MedicalPerson> objHeaderParticipantList) throws Exception {

		ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.3.3.1.6"));
		
		//OBR-16 - main referral
		ArrayList<MedicalPerson> objReferralParticipantList = super.mapXCN2MedicalPerson(objOBR, 16, "REF", "PROV", objTemplateIdList);
		for(MedicalPerson objReferralParticipant: objReferralParticipantList)
			this.addMedicalPersonToList(objHeaderParticipantList, objReferralParticipant);

		return objReferralParticipantList;				
	}	
		
	/**
	 * OBX-15
	 * Performer - Laboratory Examinations
	 * 
	 * @param objOBX
	 * @return
	 * @throws Exception
	 */
	public ArrayList<MedicalPerson> mapOBX2Performer(Segment objOBX) throws Exception {
		ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.3.3.1.7"));
		
		// OBX-15 performers share the specimen collector's template identifier and are not added
		// to any header list.
		ArrayList<MedicalPerson> objPerformerList = super.mapXCN2MedicalPerson(objOBX, 15, "PRF", null, objTemplateIdList);

		return objPerformerList;
	}
	
}
