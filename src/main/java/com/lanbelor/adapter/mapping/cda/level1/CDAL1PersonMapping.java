/*
 * Maps person fields of an HL7 TXA segment into MedicalPerson entries for a CDA document: authors,
 * legal authenticator, participants, intended recipients, data enterer and performers. Each method
 * calls an overload of the inherited mapXCN2MedicalPerson with the TXA field number and further
 * numbers or a role code, passed on unchanged. The legal authenticator and data enterer keep only
 * the first person found and log a warning for the rest. The other methods return the whole mapped
 * list.
 */
package com.lanbelor.adapter.mapping.cda.level1;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.adapter.mapping.cda.base.CDAPersonMappingBase;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cldtouser.IOrganization;

import java.util.ArrayList;

public class CDAL1PersonMapping extends CDAPersonMappingBase {

	public CDAL1PersonMapping(ArchiveLogMessage log, Message objHL7Msg, String strDefaultUniversalId,
							  boolean bolAddDefaultOrganization) {
		super(log, objHL7Msg, strDefaultUniversalId, bolAddDefaultOrganization);		
	}
	
	/**
	 * TXA-09
	 * 
	 * @param objTXA
	 * @return
	 * @throws Exception
	 */
	public ArrayList<MedicalPerson> mapTXA2AuthorPerson(Segment objTXA) throws Exception {
		return super.mapXCN2MedicalPerson(objTXA, 9, 8);
	}		
	
	/**
	 * TXA-22
	 * Einbinden der Eigenschaft des LegalAuthenticators. Nur einen LegalAuthenticator im Header.
	 * 
	 * @param objTXA
	 * @return
	 * @throws Exception
	 */
	public MedicalPerson mapTXA2LegalAuthenticator(Segment objTXA) throws Exception {
		MedicalPerson objLegalAuthenticator = null;

		// Only the first person of TXA-22 is used. Because mapTXA2Participant reads the same field
		// with other arguments, one person can end up both as legal authenticator and as
		// participant.
		ArrayList<MedicalPerson> objLegalAuthenticatorList = super.mapXCN2MedicalPerson(objTXA, 22, 22, 15);
		if(objLegalAuthenticatorList != null && objLegalAuthenticatorList.size() > 0) {
			if(objLegalAuthenticatorList.size() > 1)
				log.warn("mapTXA2LegalAuthenticator: There are "+objLegalAuthenticatorList.size()+" legalAuthenticator available. "
						+ "The CDA only can embedd the first one.");
			
			objLegalAuthenticator = objLegalAuthenticatorList.get(0);
		}
				
		return objLegalAuthenticator;
	}		
	
	/**
	 * TXA-22
	 * Participant Mapping
	 * 
	 * @param objTXA
	 * @param strTemplateId
	 * @param strTypeCode
	 * @param strClassCode
	 * @return
	 * @throws Exception
	 */
	public ArrayList<MedicalPerson> mapTXA2Participant(Segment objTXA, String strTemplateId, String strTypeCode, String strClassCode) throws Exception {
		// Each participant from TXA-22 is completed with the caller's template identifier, type
		// code and class code.
		ArrayList<MedicalPerson> objParticipantList = super.mapXCN2MedicalPerson(objTXA, 22, -1);

		if(objParticipantList != null && objParticipantList.size() > 0) {
			for(MedicalPerson objParticipant: objParticipantList) {
				// A fresh list is built per participant, so no two entries share one template list
				// object.
				ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
				objTemplateIdList.add(new Identifier(strTemplateId));

				objParticipant.setTemplateIdList(objTemplateIdList);
				
				//setzen der geforderten Werte
				objParticipant.setTypeCode(strTypeCode);
				objParticipant.setClassCode(strClassCode);
				
				// The login organisation's telephone numbers replace the person's own only when
				// that array has at least one element. Otherwise the person keeps whatever number
				// it already had.
				if(objParticipant.getPerson() != null && objParticipant.getPerson().getLoginOrganisation() != null) {
					IOrganization objOrganization = objParticipant.getPerson().getLoginOrganisation();
					if(objOrganization.getTelephoneNumber() != null && objOrganization.getTelephoneNumber().length > 0)
						objParticipant.getPerson().setTelephoneNumber(objOrganization.getTelephoneNumber());
				}					
			}
		}		
				
		return objParticipantList;
	}		
	
	/**
	 * TXA-23
	 * Information Recipient Mapping
	 * 
	 * @param objTXA
	 * @return
	 * @throws Exception
	 */
	public ArrayList<MedicalPerson> mapTXA2IntendedRecipient(Segment objTXA) throws Exception {
		return super.mapXCN2MedicalPerson(objTXA, 23, -1);
	}	
	
	/**
	 * TXA-11
	 * Data Enterer Mapping
	 * 
	 * @param objTXA
	 * @return
	 * @throws Exception	 
	 */
	public MedicalPerson mapTXA2DataEnterer(Segment objTXA) throws Exception {
		MedicalPerson objDataEnterer = null;
		
		// TXA-11 may hold several people, but only the first becomes the data enterer, and the
		// others are only logged.
		ArrayList<MedicalPerson> objDataEntererList = super.mapXCN2MedicalPerson(objTXA, 11, 7);
		if(objDataEntererList != null && objDataEntererList.size() > 0) {
			if(objDataEntererList.size() > 1)
				log.warn("mapTXA2DataEnterer: There are "+objDataEntererList.size()+" dataEnterer available. "
						+ "The CDA only can embedd the first one.");
			
			objDataEnterer = objDataEntererList.get(0);
		}
		
		return objDataEnterer;
	}		
		
	/**
	 * TXA-05
	 * Performer Mapping
	 * 
	 * @param objTXA
	 * @return
	 * @throws Exception
	 */
	public ArrayList<MedicalPerson> mapTXA2Performer(Segment objTXA) throws Exception {
		// This is the only overload call here that passes a role code (PRF) instead of a second
		// number.
		return super.mapXCN2MedicalPerson(objTXA, 5, -1, "PRF");
	}		
}
