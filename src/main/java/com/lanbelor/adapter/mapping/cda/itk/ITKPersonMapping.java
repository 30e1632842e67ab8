package com.lanbelor.adapter.mapping.cda.itk;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.lanbelor.adapter.mapping.cda.base.CDAPersonMappingBase;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

/**
 * This is the ITK person mapping for TXA fields. ITKMapping casts its person mapping to this type.
 */
public class ITKPersonMapping extends CDAPersonMappingBase {
    
    /**
     * @param log The log reference
     * @param objHL7Msg The HL7 message
     */
    public ITKPersonMapping(ArchiveLogMessage log, Message objHL7Msg, String strDefaultUniversalId, 
    		boolean bolAddDefaultOrganization) {
        super(log, objHL7Msg, strDefaultUniversalId, bolAddDefaultOrganization);
    }

    /**
     * Map TXA-9 (Originator Code/Name) to author participation.
     * 
     * @param objTXA The TXA segment
     * @return A list of MedicalPerson objects
     * @throws Exception Thrown if an error occurred
     */
    public ArrayList<MedicalPerson> mapTXA2AuthorPerson(Segment objTXA) throws Exception {
    	return mapXCN2MedicalPerson(objTXA, 9, 8);
    }
	
    /**
     * Map TXA-10 as LegalAuthenticator MedicalPerson object.
     * 
     * @param objTXA The TXA segment
     * @return A MedicalPerson object or null
     * @throws Exception Thrown if an error occurred
     */
	public MedicalPerson mapTXA2LegalAuthenticator(Segment objTXA) throws Exception {
		MedicalPerson objLegalAuthenticator = null;
		
		// All TXA-10 repetitions are read, but only one can be returned.
		ArrayList<MedicalPerson> objLegalAuthenticatorList = mapXCN2MedicalPerson(objTXA, 10, -1); 
		if (objLegalAuthenticatorList != null && objLegalAuthenticatorList.size() > 0) {
			// If MDOC contains 2-n repetitions, we have to select the 
			// first one by default.
			if (objLegalAuthenticatorList.size() > 1) {
				log.warn("mapTXA2LegalAuthenticator: There are " + objLegalAuthenticatorList.size() +
						" legalAuthenticator available. The CDA only can embedd the first one.");
			}
			
			// This is null when TXA-10 yields no person. With several persons the first is kept
			// and the rest only produce a warning.
			objLegalAuthenticator = objLegalAuthenticatorList.get(0);
	   	} 
		
		return objLegalAuthenticator;
	}

    /**
     * Map TXA:IntendedRecipient as MedicalPerson object with role code 'PRCP'.
     * 
     * @param objTXA The TXA segment
     * @return A list of MedicalPerson objects
     * @throws Exception Thrown if an error occurred
     */
    public ArrayList<MedicalPerson> mapTXA2IntendedRecipient(Segment objTXA) throws Exception {
    	return mapXCN2MedicalPerson(objTXA, 23, -1, "PRCP");
    }
    
	/**
     * Map TXA:DataEnterer as MedicalPerson object with role code 'ENT'.
     * 
     * @param objTXA The TXA segment
     * @return A MedicalPerson object
     * @throws Exception Thrown if an error occurred
     */
    public MedicalPerson mapTXA2DataEnterer(Segment objTXA) throws Exception {
		MedicalPerson objDataEnterer = null;
		
		// Data enterers are mapped with role code ENT.
		ArrayList<MedicalPerson> objDataEntererList = mapXCN2MedicalPerson(objTXA, 11, 7, "ENT"); 
		if (objDataEntererList != null && objDataEntererList.size() > 0) {
			// MDOC should contain only one single entry, otherwise log a warning
			// and use only the first one.
			if (objDataEntererList.size() > 1) {
				log.warn("mapTXA2DataEnterer: There are " + objDataEntererList.size() +
						" dataEnterer available. The CDA only can embedd the first one.");
			}				
			
			// The same rule applies as for the legal authenticator: the first person is kept, and
			// null is returned if there is none.
			objDataEnterer = objDataEntererList.get(0);
    	} 
		
		return objDataEnterer;
    }

	/**
	 * Map TXA-5 performer as MedicalPerson list with 'PRF'.
	 * 
	 * @param objTXA The TXA segment
	 * @return A MedicalPerson list
	 * @throws Exception Thrown if an error occurred
	 */
	public ArrayList<MedicalPerson> mapTXA2Performer(Segment objTXA) throws Exception {
		// Performers carry role code PRF. ITKMapping adds PV1 performers to this list afterwards.
		return mapXCN2MedicalPerson(objTXA, 5, -1, "PRF");
	}	
}
