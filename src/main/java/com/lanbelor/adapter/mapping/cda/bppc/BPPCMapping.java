package com.lanbelor.adapter.mapping.cda.bppc;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.mapping.cda.base.CDAMappingBase;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.Date;

public class BPPCMapping extends CDAMappingBase{
	// BPPC attributes
	// Consent Policy
	private ConceptDescriptor objPolicyGroup;
	private ConceptDescriptor objPolicy;
	protected Date datEffectiveDateFrom;
	protected Date datEffectiveDateTo;
	
	/**
	 * Mapping constructor. 
	 */
	public BPPCMapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap) throws Exception {
		super(log, objHL7Msg, objContentMap);
		// Mapping runs inside the constructor after super, so a constructed instance already holds
		// the consent policy and effective dates.
		doConsentMapping();
	}
	
	
	
	private void doConsentMapping() throws Exception{
		final String cnstMethod = "doConsentMapping: ";
		String strMsgVersion = objHL7Msg.getMessage().getVersion();
		String strMsgType = objHL7Msg.getMessage().getName();
		log.addInfo(cnstMethod + "Message Type: " + strMsgType + ", Message Version: " + strMsgVersion);
		
		// A null type is still logged above, as concatenation prints "null"; mapping then stops
		// with an exception.
		if(strMsgType == null){
			throw new Exception("No message type in HL7 message available. Cannot start further processing.");
		}
		
		Segment objPID = objFinder.findSegment("PID",0);
		
		// Privacy Consent Policy and effective time
		// Map Consent activity time to effectiveTime
		datEffectiveDateFrom = mapTS2Date(Terser.get(objPID,2,0,7,1));
		datEffectiveDateTo = mapTS2Date(Terser.get(objPID,2,0,8,1));
		
		// Privacy Consent Policy 
		objPolicy = mapCE(objPID, 2,0,9);
		objPolicyGroup = mapCE(objPID, 2,0,10);
		
		// local to HL7 code system mapping
		objPolicy = CdaUtilities.getMappedCode(objPolicy, "HL7Policy","Policy");
		objPolicyGroup = CdaUtilities.getMappedCode(objPolicyGroup, "HL7PolicyGroup", "PolicyGroup");
	}
	
	//getters and setters

	/**
	 * @return the objPolicyGroup
	 */
	public ConceptDescriptor getPolicyGroup() {
		return objPolicyGroup;
	}
	
	/**
	 * @param objPolicyGroup the objPolicyGroup to set
	 */
	public void setPolicyGroup(ConceptDescriptor objPolicyGroup) {
		this.objPolicyGroup = objPolicyGroup;
	}
	
	/**
	 * @return the objPolicy
	 */
	public ConceptDescriptor getPolicy() {
		return objPolicy;
	}
	
	/**
	 * @param objPolicy the objPolicy to set
	 */
	public void setPolicy(ConceptDescriptor objPolicy) {
		this.objPolicy = objPolicy;
	}
	
	/**
	 * 
	 * @return the datEffectiveDateFrom
	 */
	public Date getEffectiveDateFrom(){
		return datEffectiveDateFrom;
	}
	
	/**
	 * @param datEffectiveDateFrom the datEffectiveDateFrom to set
	 */
	public void setEffectiveDateFrom(Date datEffectiveDateFrom){
		this.datEffectiveDateFrom = datEffectiveDateFrom;
	}
	
	public Date getEffectiveDateTo(){
		return datEffectiveDateTo;
	}
	
	public void setEffectiveDateTo(Date datEffectiveDateTo){
		this.datEffectiveDateTo = datEffectiveDateTo;
	}
	
} // end class
