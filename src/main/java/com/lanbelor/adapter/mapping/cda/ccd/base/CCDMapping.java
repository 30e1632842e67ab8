/*
 * Builds the header and narrative sections of a CCD-style CDA document from an HL7 v2 message,
 * keeping the results in fields that callers read through getters. The first constructor starts
 * with empty state and then reads EVN for the document relation, PV1 for the encounter, and TXA
 * for the header. The TXA step covers the document id, type, confidentiality, persons, fulfilled
 * orders, parent document and documentationOf. Every OBX segment then becomes a narrative section.
 * Sections that share a key are merged into one text, and the section list is kept sorted by
 * compareTo. The other two constructors take header values from an existing mapping or from
 * arguments and run no mapping.
 */
package com.lanbelor.adapter.mapping.cda.ccd.base;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.mapping.cda.base.CDAMappingBase;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.base.data.section.base.NarrativeTextSection;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cldtouser.IOrganization;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The section list and the text section map are filled together by mapOBX2NarrativeTextSection, so
 * each map entry is also an element of the list unless addSection failed to insert it.
 */
public class CCDMapping extends CDAMappingBase{

	// Header attributes
	// Document type 
	protected String strTypeCode;
	// Document confidentiality
	protected String strConfidentialityCode;
	// Additional recordTargets
	protected ArrayList<MedicalPerson> objGuardianList;
	// CDA header authors
	protected ArrayList<MedicalPerson> objAuthorList;
	// Dataenterer
	protected MedicalPerson objDataEnterer;
	// Recipients
	protected ArrayList<MedicalPerson> objInformationRecipientList;
	// Legal authenticator
	protected MedicalPerson objLegalAuthenticator;
	// Participants
	protected ArrayList<MedicalPerson> objParticipantList;
	// DocumentationOf (from TXA, PV1)
	protected DocumentationOf objDocumentationOf;
	// Related documents
	protected ArrayList<RelatedDocument> objRelatedDocumentList;
	// document relation (APND, REPL,...)
	private String strDocumentRelation;
	// Section list
	private ArrayList<Section> objSectionList;
	// Text sections of CCDE document
	private HashMap<String,NarrativeTextSection> objTextSectionMap;
	// Text delimiter
	protected String strTextDelimiter;
	
	
	/**
	 * Mapping constructor. 
	 */
	public CCDMapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap) throws Exception{
		// All fields are set before doCCDMapping runs because its steps add to
		// objRelatedDocumentList, objSectionList and objTextSectionMap; if doCCDMapping ran first,
		// those calls would hit null fields.
		super(log, objHL7Msg, objContentMap);
		// Header attributes
		this.strTypeCode = "";
		this.strConfidentialityCode = "";
		this.objGuardianList = new ArrayList<MedicalPerson>();
		this.objAuthorList = new ArrayList<MedicalPerson>();
		this.objDataEnterer = null;
		this.objInformationRecipientList = new ArrayList<MedicalPerson>();
		this.objLegalAuthenticator = null;
		this.objParticipantList = new ArrayList<MedicalPerson>();
		this.objDocumentationOf = null;
		this.objRelatedDocumentList = new ArrayList<RelatedDocument>();
		this.strDocumentRelation = "";
		this.objSectionList = new ArrayList<Section>();
		this.objTextSectionMap = new HashMap<String,NarrativeTextSection>();
		// The TextDelimiter value from the content map, or a single space if it is absent, joins
		// the texts of OBX segments that map to the same section.
		this.strTextDelimiter = this.objContentMap.getCIValue("TextDelimiter", " ");
		doCCDMapping();
	}
	

	/**
	 * The list, map and person fields below take the very objects the given mapping's getters
	 * return, so both mappings share them and a section added through one appears in the other.
	 * The document relation is not carried over but reset to empty, and no mapping of this message
	 * is run.
	 */
	public CCDMapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap, CCDMapping objCCDMapping) throws Exception{
		super(log, objHL7Msg, objContentMap, objCCDMapping.getSendingFacilityOID(), objCCDMapping.getCountryCode(),					
			objCCDMapping.getId(),  objCCDMapping.getEffectiveTime(), objCCDMapping.getLocale(), 
			objCCDMapping.getAuthorDevice(), objCCDMapping.getCustodian(),
			objCCDMapping.getInFulfillmentOfList(),	objCCDMapping.getEncompassingEncounter());
		this.strTypeCode = objCCDMapping.getTypeCode();
		this.strConfidentialityCode = objCCDMapping.getConfidentialityCode();
		this.objGuardianList = objCCDMapping.getGuardianList();
		this.objAuthorList = objCCDMapping.getAuthorList();
		this.objDataEnterer = objCCDMapping.getDataEnterer();
		this.objInformationRecipientList = objCCDMapping.getInformationRecipientList();
		this.objLegalAuthenticator = objCCDMapping.getLegalAuthenticator();
		this.objParticipantList = objCCDMapping.getParticipantList();
		this.objDocumentationOf = objCCDMapping.getDocumentationOf();
		this.objRelatedDocumentList = objCCDMapping.getRelatedDocumentList();
		this.strDocumentRelation = "";
		this.objSectionList = objCCDMapping.getSectionList();
		this.objTextSectionMap = objCCDMapping.getTextSectionMap();
		this.strTextDelimiter = this.objContentMap.getCIValue("TextDelimiter", " ");
	}
	
	
	/**
	 * Header values come from the arguments instead of a TXA segment. The type code and
	 * confidentiality fall back to the content map, or to 34133-9 and N, and no mapping of the
	 * message is run.
	 */
	public CCDMapping(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap,
		String strSendingFacility, String strCountryCode,
		Identifier objId, Date datEffectiveTime, String strLocale,
		Device objAuthorDevice, IOrganization objCustodian,
		EncompassingEncounter objEncompassingEncounter,	ArrayList<MedicalPerson> objAuthorList, MedicalPerson objDataEnterer, 
		ArrayList<MedicalPerson> objInformationRecipientList, ArrayList<MedicalPerson> objParticipantList, ArrayList<InFulfillmentOf> objInFulfillmentOfList ) throws Exception{
		super(log, objHL7Msg, objContentMap, strSendingFacility, strCountryCode,					
				  objId,  datEffectiveTime, strLocale, 
				  objAuthorDevice, objCustodian, 
				  objInFulfillmentOfList, objEncompassingEncounter);
		// Header attributes
		this.strTypeCode = objContentMap.getCIValue("TypeCode", "34133-9");
		this.strConfidentialityCode = objContentMap.getCIValue("ConfidentialityCode","N");
		this.objGuardianList = new ArrayList<MedicalPerson>();
		this.objAuthorList = objAuthorList;
		this.objDataEnterer = objDataEnterer;
		this.objInformationRecipientList = objInformationRecipientList;
		this.objLegalAuthenticator = null;
		this.objParticipantList = objParticipantList;
		this.objDocumentationOf = null;
		this.objRelatedDocumentList = new ArrayList<RelatedDocument>();
		this.strDocumentRelation = "";
		this.objSectionList = new ArrayList<Section>();
		this.objTextSectionMap = new HashMap<String,NarrativeTextSection>();
		this.strTextDelimiter = this.objContentMap.getCIValue("TextDelimiter", " ");		
	}
	
	/*
	 * CCD + CCDE mapping 
	 */
	protected void doCCDMapping() throws Exception{
	

		// document relation
		setDocumentRelation();
		// EncompassingEncounter from PV1
		Segment objPV1 = objFinder.findSegment("PV1",0);
		// PV1 is looked up once and kept so that mapTXA can also pass it on to the documentationOf
		// performer mapping.
		mapPV12EncompassingEncounter(objPV1);
		
		Segment objTXA = objFinder.findSegment("TXA",0);
		// mapTXA has to run after setDocumentRelation, because mapTXA2RelatedDocument stores
		// strDocumentRelation in each related document it builds.
		mapTXA(objTXA, objPV1);
		mapOBX2NarrativeTextSection();
				
	}
	
	/**
	 * This methode creates and sets CCD case specific Person Mapping class.
	 */
	@Override
	protected void setPersonMapping() throws Exception{
		// mapTXA and mapTXA2DocumentationOf cast objPersonMapping to CCDPersonMapping. Creating it
		// here as that type is what makes those casts succeed.
		objPersonMapping = new CCDPersonMapping(log, objHL7Msg, strSendingFacilityOID, objContentMap.getCIValueBool("AddDefaultOrganization",true));
	}
	
	
	private void setDocumentRelation() throws Exception{
		// Any exception while reading EVN is logged and swallowed, so a message without EVN still
		// gets a document relation from the fallback below.
		try{
		Segment objEVN = objFinder.findSegment("EVN",0);
		String strEventTypeCode = Terser.get(objEVN,1,0,1,1);
		// message type 
		log.addInfo("setDocumentRelation: Event TypeCode=" + strEventTypeCode);
		// A present EVN-1 value is translated through the HL7DocumentRelation table; a value with
		// no entry there leaves the relation null or empty.
		if(strEventTypeCode != null && !strEventTypeCode.equals("")){
			// case APND, REPL, XFRM
			strDocumentRelation = CdaUtilities.getMappedValue("HL7DocumentRelation",strEventTypeCode);
			log.addInfo("setDocumentRelation: " + strEventTypeCode + "=" + strDocumentRelation);
		}
		}catch(Exception e){
			// EVN segment is optional
			log.addError("Exception when try to read EVN segment.",e);
		}
		// The fallback order is the mapped EVN-1 value, then the DocumentRelation value from the
		// content map, then APND.
		if(strDocumentRelation == null || strDocumentRelation.equals("")){
			strDocumentRelation = objContentMap.getCIValue("DocumentRelation","APND");
		}
	}

	
	
	protected void mapTXA(Segment objTXA, Segment objPV1) throws Exception{
		// A missing or empty TXA stops the whole mapping with an exception, because the document
		// id, type code and authors all come from it.
		if(objTXA != null && !objTXA.isEmpty()){
		// CDA general header attributes
		// effectiveTime
		Date datDocumentEffectiveTime = mapTS2Date(Terser.get(objTXA,6,0,1,1));
		// The effective time set earlier is replaced only when TXA-6 parses to a date, so an empty
		// or unreadable TXA-6 keeps the previous value.
		if(datDocumentEffectiveTime != null){
			datEffectiveTime = datDocumentEffectiveTime;
		}
		
		// CDA document id 
		String strDocumentId = Terser.get(objTXA,12,0,1,1);
		// Java evaluates the default argument eagerly, so generateOID is called even when
		// DocumentOID is configured, and its result is used only when it is not.
		String strDocumentOID = objContentMap.getCIValue("DocumentOID", CdaUtilities.generateOID());
		objId = CdaUtilities.getDocumentID(strDocumentId, strDocumentOID);
		// TXA type code
		String strHL7TypeCode = Terser.get(objTXA,2,0,1,1);
		// mapping of HL7 TXA type to CDA code
		strTypeCode = CdaUtilities.getDocumentTypeCode(strHL7TypeCode);
		// When the TXA-2 value has no document type code mapping, the TypeCode value from the
		// content map is used, or 34133-9 if that is absent.
		if(strTypeCode == null || strTypeCode.equals("")){
			//case 1.: type code not in CCD code system, set default type code
			strTypeCode = objContentMap.getCIValue("TypeCode", "34133-9");
		}
		
		// confidentiality
		String strHL7ConfidentialityCode = Terser.get(objTXA,18,0,1,1);
		// mapping 
		Code objConfidentialityCode = CdaUtilities.getCode(CodeSystemDef.XdsCodes,SchemeSet.SchemeSets.ConfidentialityCode,strLanguageCode,strHL7ConfidentialityCode);
		// TXA-18 is looked up in the XDS confidentiality code set for strLanguageCode. When no
		// code is found, the ConfidentialityCode value from the content map is used, or N.
		strConfidentialityCode = (objConfidentialityCode != null ? objConfidentialityCode.code() : objContentMap.getCIValue("ConfidentialityCode","N"));
		
		// TXA author
		objAuthorList = ((CCDPersonMapping)objPersonMapping).mapTXA2AuthorPerson(objTXA);
		// data enterer
		objDataEnterer = ((CCDPersonMapping)objPersonMapping).mapTXA2DataEnterer(objTXA);
		// information recipient
		objInformationRecipientList = ((CCDPersonMapping)objPersonMapping).mapTXA2IntendedRecipient(objTXA);
		// legal authenticator
		objLegalAuthenticator = ((CCDPersonMapping)objPersonMapping).mapTXA2LegalAuthenticator(objTXA);
		// in fulfillment of
		mapTXA2InFulfillmentOf(objTXA);
		// related document
		mapTXA2RelatedDocument(objTXA);
		// documentationOf
		mapTXA2DocumentationOf(objTXA,objPV1);
		}else{
			throw new Exception("No TXA segment available.");
		}
	}
	
	protected void mapTXA2InFulfillmentOf(Segment objTXA) throws Exception{
		// This local list is spelled with a capital F. It differs from the inherited
		// objInFulfillmentOfList, which receives the finished InFulfillmentOf below.
		ArrayList<Identifier> objInFulFillmentOfList = new ArrayList<Identifier>();
		// id
		// filler order number
		String strExtensionId = Terser.get(objTXA,15,0,1,1);
		// For the filler order number in TXA-15, component 1 gives the identifier extension and
		// component 3 gives the root that mapHD2ID derives.
		String strRootId = mapHD2ID(objTXA,15,0,3);
		Identifier objFillerOrderId = createIdentifier(strRootId, strExtensionId);
		// createIdentifier returns null when the extension is empty, so empty order numbers are
		// dropped here.
		if(objFillerOrderId != null && objFillerOrderId.hasValue()){
			objInFulFillmentOfList.add(objFillerOrderId);
		}
		if(objTXA.getField(14)!= null && objTXA.getField(14).length >0){
			// assigned documents
			int intRepLen = objTXA.getField(14).length;
			// Each repetition of TXA-14 is read with the same component layout as TXA-15. For
			// example, two filled repetitions plus a filled TXA-15 give three identifiers.
			for(int intRep=0; intRep < intRepLen; intRep++){
				// assigned document 
				strExtensionId = Terser.get(objTXA,14,intRep,1,1);
				strRootId = mapHD2ID(objTXA, 14,  intRep, 3);
				// This objId is a local variable that shadows the document id field, so the
				// document id set in mapTXA is not changed here.
				Identifier objId = createIdentifier(strRootId, strExtensionId);
				if(objId != null && objId.hasValue()){
					objInFulFillmentOfList.add(objId);
				}
			}
		}
						
		// All collected identifiers go into a single InFulfillmentOf entry, and nothing is added
		// when none of them has a value.
		if(objInFulFillmentOfList.size() > 0){
			InFulfillmentOf objInFulfillmentOf = new InFulfillmentOf(objInFulFillmentOfList);
			objInFulfillmentOfList.add(objInFulfillmentOf);
		}
		
	}
	
	/**
	 * map parent document id as related document
	 * @param objTXA
	 * @throws Exception
	 */
	protected void mapTXA2RelatedDocument(Segment objTXA) throws Exception{
		// parent document 
		String strParentId = Terser.get(objTXA,13,0,1,1);
		if(strParentId != null && !strParentId.equals("")){
			// Unlike mapTXA, this uses DocumentOID through getNotNull and has no generated
			// default. The relation code stored is whatever setDocumentRelation chose.
			String strDocumentOID = objContentMap.getNotNull("DocumentOID");
			Identifier objParentId = CdaUtilities.getDocumentID(strParentId, strDocumentOID);
			RelatedDocument objRelatedDocument = new RelatedDocument(objParentId,strDocumentRelation);
			log.addInfo("mapTXA2RelatedDocument: " + objRelatedDocument);
			objRelatedDocumentList.add(objRelatedDocument);
		}
	}
	
	@Override
	protected Identifier createIdentifier(String strRootId, String strExtensionId) throws Exception{
		// Returns null when the extension is null or empty. For example, extension 4711 with an
		// empty root gives an identifier with the sending facility OID as root, plus a warning in
		// the log.
		Identifier objOrderId = null;
		if(strExtensionId != null && !strExtensionId.equals("")){
			if(strRootId == null || strRootId.equals("")){
				log.addWarn("createIdentifier: No root id given for filler order number. Set facility OID '" + strSendingFacilityOID + "' instead.");
				objOrderId	= new Identifier(strSendingFacilityOID, strExtensionId);
			}else{
				objOrderId	= new Identifier(strRootId, strExtensionId);
			}		
		}
		return objOrderId;
	}
	
	
	protected void mapTXA2DocumentationOf(Segment objTXA, Segment objPV1) throws Exception{
			// TXA-6 is read again here as the service time, independent of whether mapTXA used it
			// as the effective time.
			Date datActivityTime = mapTS2Date(Terser.get(objTXA,6,0,1,1));
			ArrayList<MedicalPerson> objPerformerList = ((CCDPersonMapping)objPersonMapping).mapTXA2Performer(objTXA);
			if(objPV1 != null){
				// The performer list built from TXA is passed to the PV1 performer mapping, so
				// both sources are combined in one list.
				objPersonMapping.mapPV12Performer(objPV1, objPerformerList);
			}
			// && binds tighter than ||, so a PCPR documentationOf is created when the time is
			// known or at least one performer exists. When both are missing, the field keeps its
			// previous value.
			if(datActivityTime != null || objPerformerList != null && objPerformerList.size() > 0){
				objDocumentationOf = new DocumentationOf("PCPR", datActivityTime, objPerformerList);
			}
	}
	
												   
	protected void mapOBX2NarrativeTextSection() throws Exception{
		final String cnstMethod = "mapOBX2NarrativeTextSection: ";
		String strMsgVersion = objHL7Msg.getMessage().getVersion();
		String strMsgType = objHL7Msg.getMessage().getName();
		log.addInfo(cnstMethod + "Message Type: " + strMsgType + ", Message Version: " + strMsgVersion);
		// Only the message's top-level child names are walked here, with every repetition of each.
		// OBX segments inside a group are collected by iterateGroup and mapped in the order it
		// returns them.
		String[] strChildNameArray = objHL7Msg.getNames();
		// Groups are descended into, so an OBX inside a group is mapped in message order as well.
		for(int i=0; i<strChildNameArray.length; i++){
			
			Structure[] objRepArray = objHL7Msg.getAll(strChildNameArray[i]);
			for(int j=0; j < objRepArray.length; j++){
				log.addInfo(cnstMethod +  "Child: " + strChildNameArray[i] + " Rep: " + j);
				if(objRepArray[j] instanceof Group){
					String strGroupName = ((Group)objRepArray[j]).getName();
					log.addInfo(cnstMethod + "--- Group found: " + strGroupName);
					ArrayList<Segment> objOBXList = new ArrayList<Segment>();
					iterateGroup(objOBXList, (Group)objRepArray[j], "OBX", true);
					for(Segment objOBX : objOBXList){
						mapOBX2NarrativeTextSection(objOBX);
					}
				}else if (objRepArray[j] instanceof Segment){
					Segment objSegment = (Segment)objRepArray[j];
					log.addInfo(cnstMethod + "--- Segment found: " + objSegment.getName());
					// Top-level segments other than OBX are skipped.
					if(objSegment.getName().equals("OBX")){
						mapOBX2NarrativeTextSection(objSegment);
					}
				}
			}
		}	
	}
	

	protected void mapOBX2NarrativeTextSection(Segment objOBX) throws Exception{
		// OBX-3 --> Section code
		ConceptDescriptor objSectionCode = mapCE(objOBX, 3);
		// OBX-3 is required. A segment without a section code aborts the mapping with an exception
		// rather than being skipped.
		if(objSectionCode != null && objSectionCode.hasValue()){
			// The title is taken from the display of the original OBX-3 code, before it is
			// translated through HL7SectionTypeCode.
			String strTitle = objSectionCode.getDisplay();
			// code mapping
			objSectionCode = CdaUtilities.getMappedCode(objSectionCode,"HL7SectionTypeCode","sectionTypeCode");
			String strNarrativeText ="";
			//OBX-5 --> Content
			if(objOBX.getField(5)!=null&& objOBX.getField(5).length >0){
				int intRepLen = objOBX.getField(5).length;
				// multiple values exists...
				for(int intRep=0; intRep < intRepLen; intRep++){
					String strText = Terser.get(objOBX,5,intRep,1,1);
					// Each repetition of OBX-5 ends with a newline, and an empty repetition adds
					// only a newline. For example, repetitions A, empty, B give "A\n\nB\n".
					strText = (strText != null && !strText.equals("") ? strText + "\n" : "\n");
					strNarrativeText += strText;
				}
			}
			// replace formattings
			strNarrativeText = CdaUtilities.replaceFormatting(strNarrativeText);
			// set key for map of narrative text
			String strSectionKey = (objSectionCode.getCode() != null &&	!objSectionCode.getCode().equals("") ? objSectionCode.getCode() : objSectionCode.getDisplay());
			NarrativeTextSection objTextSectionFromMap = objTextSectionMap.get(strSectionKey);
			if(objTextSectionFromMap != null){
				// append text to the existing section with the same key
				objTextSectionFromMap.setNarrativeText(CdaUtilities.appendText(objTextSectionFromMap.getNarrativeText(), strNarrativeText, strTextDelimiter));
			}else{
				NarrativeTextSection objTextSection = new NarrativeTextSection(strTitle,objSectionCode,strNarrativeText);
				// add section to section list
				addSection(objTextSection);
				// set section in section map
				objTextSectionMap.put(strSectionKey, objTextSection);
			}
		}else{
			throw new Exception("No required OBX-3 value available for defining section code.");
		}
	}
	
	protected void addSection(Section objSection) throws Exception{
		// set priority oder value
		objSection.setPriorityOrder(CdaUtilities.getPriorityOrder(objSection.getCode(), objSection.getPriorityOrder()));
		//insert element in sorted list
		int lowerlimit = 0; int higherlimit = objSectionList.size(); int middle = objSectionList.size() / 2;
		try{
		// A section equal to the last element, or to the first element, is placed right after that
		// element, so equal sections keep their arrival order.
		if (objSectionList.size() == 0 || objSectionList.get(objSectionList.size() - 1).compareTo(objSection) == 0){
			objSectionList.add(objSection);
			return;
		}else if (objSectionList.get(0).compareTo(objSection) == 0){
			objSectionList.add(1, objSection);
			return;
		}
		
		if (objSectionList.get(0).compareTo(objSection) > 0){
			objSectionList.add(0, objSection);
			return;
		}else if (objSectionList.get(objSectionList.size()-1).compareTo(objSection) < 0){
			objSectionList.add(objSection);
			return;
		}else{
		   // This is a binary search between lowerlimit and higherlimit. For example, with
		   // compareTo order values 1, 3, 5 and a new value 4, middle moves to 2 and then to 1,
		   // the bounds end at 1 and 2, and the section is inserted at index 2.
		   do{
		    if(objSectionList.get(middle).compareTo(objSection) > 0){
		     higherlimit = middle;
		     middle = (lowerlimit + higherlimit) / 2;
		    }else if(objSectionList.get(middle).compareTo(objSection) < 0){
		     lowerlimit = middle;
		     middle = (lowerlimit + higherlimit) / 2;
		    }
		    if(objSectionList.get(middle).compareTo(objSection) ==0)
		    {
		     // On meeting an equal element, the section goes directly after it rather than at the
		     // search bounds.
		     objSectionList.add(middle+1, objSection);
		     return;
		    }
		   }while(higherlimit - lowerlimit != 1);
		   objSectionList.add(higherlimit, objSection);
		 }
		}catch(Exception e){
			// An insertion error is only logged. The section is then missing from the list, while
			// the caller still puts it into the text section map.
			log.error("Error when try to insert Section '" + objSection + "' in list. " + e.getMessage(),e);
		}
	}
	

	//getters and setters
	
	/**
	 * @return the strTypeCode
	 */
	public String getTypeCode() {
		return strTypeCode;
	}

	/**
	 * @return the strConfidentialityCode
	 */
	public String getConfidentialityCode() {
		return strConfidentialityCode;
	}

	/**
	 * @return the objGuardianList
	 */
	public ArrayList<MedicalPerson> getGuardianList() {
		return objGuardianList;
	}

	/**
	 * @param objGuardianList the objGuardianList to set
	 */
	public void setGuardianList(ArrayList<MedicalPerson> objGuardianList) {
		this.objGuardianList = objGuardianList;
	}

	/**
	 * @return the objAuthorList
	 */
	public ArrayList<MedicalPerson> getAuthorList() {
		return objAuthorList;
	}

	/**
	 * @return the objDataEnterer
	 */
	public MedicalPerson getDataEnterer() {
		return objDataEnterer;
	}

	/**
	 * @return the objInformationRecipientList
	 */
	public ArrayList<MedicalPerson> getInformationRecipientList() {
		return objInformationRecipientList;
	}

	/**
	 * @return the objLegalAuthenticator
	 */
	public MedicalPerson getLegalAuthenticator() {
		return objLegalAuthenticator;
	}

	/**
	 * @return the objParticipantList
	 */
	public ArrayList<MedicalPerson> getParticipantList() {
		return objParticipantList;
	}

	/**
	 * @param objParticipantList the objParticipantList to set
	 */
	public void setParticipantList(ArrayList<MedicalPerson> objParticipantList) {
		this.objParticipantList = objParticipantList;
	}

	/**
	 * @return the objDocumentationOf
	 */
	public DocumentationOf getDocumentationOf() {
		return objDocumentationOf;
	}

	/**
	 * @return the objRelatedDocumentList
	 */
	public ArrayList<RelatedDocument> getRelatedDocumentList() {
		return objRelatedDocumentList;
	}

	/**
	 * @return the objSectionList
	 */
	public ArrayList<Section> getSectionList() {
		// The live list is returned, so changes made by the caller change this mapping, and also
		// any mapping built from it by the copying constructor.
		return objSectionList;
	}

	/**
	 * @return the objTextSectionMap
	 */
	public HashMap<String, NarrativeTextSection> getTextSectionMap() {
		// The live map is returned. It must stay in step with the section list, because merged OBX
		// text is written into sections found through it.
		return objTextSectionMap;
	}


	
} // end class
