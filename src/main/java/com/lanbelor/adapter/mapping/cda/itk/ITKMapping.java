package com.lanbelor.adapter.mapping.cda.itk;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.mapping.cda.base.CDAMappingBase;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Multimedia;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.base.data.section.base.NarrativeTextSection;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.tmed.archive.log.ArchiveLogMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import java.util.Base64;

/**
 * The mapper implementation for the CDA R2 ITK document transformer
 */
public class ITKMapping extends CDAMappingBase {
    /*
     *  TXA:
     *  TXA-2, Document type, mapped into the CDA type code (default 229059009)
     *  TXA-6, Document effective time, translated into CDA effective time
     *  TXA-12, Unique Document Number, mapped as CDA document Id, if not available an UUID will be generated
     *  TXA-13, ParentDocumentNumber, mapped as related document with the document relation
     * 		(from the EVN event type code, APND by default)
     *  TXA-14, TXA-15, order numbers, translated into CDA inFulfillmentOf
     *  TXA-18, Document confidentiality, mapped with the confidentiality code value set
     * 		Set default value N as exception for non valid values.
    */
    
    protected String strTypeCode = "";
    protected String strConfidentialityCode = "";
    
    protected ArrayList<MedicalPerson> objGuardianList = new ArrayList<MedicalPerson>();
    
    // TXA-9 Author
    protected ArrayList<MedicalPerson> objAuthorList = new ArrayList<MedicalPerson>();
    
    // TXA-11 DataEnterer
    protected MedicalPerson objDataEnterer = null;
    
    // TXA-23
    protected ArrayList<MedicalPerson> objInformationRecipientList = new ArrayList<MedicalPerson>();
    
    // TXA-10
    protected MedicalPerson objLegalAuthenticator = null;
    
    protected ArrayList<MedicalPerson> objParticipantList = new ArrayList<MedicalPerson>();

    // TXA-5 performer and service event code, TXA-6 activity time
    protected DocumentationOf objDocumentationOf = null;
    
    // TXA-13 RelatedDocument
    protected ArrayList<RelatedDocument> objRelatedDocumentList = new ArrayList<RelatedDocument>();

    private String strDocumentRelation = "";
    
    private ArrayList<Section> objSectionList = new ArrayList<Section>();
    private HashMap<String, NarrativeTextSection> objTextSectionMap = new HashMap<String, NarrativeTextSection>();
    /**
     * This initializer runs only after the base constructor returns, so it reads the content map
     * as super(...) left it. The default delimiter is a single space, placed between the texts of
     * OBX segments that share a section.
     */
    protected String strTextDelimiter = objContentMap.getCIValue("TextDelimiter", " ");
    
    private boolean bolNonXmlBody = false;
    private Multimedia objMultimedia = null;
    
	/**
	 * The mapper for the CDA R2 ITK
	 * 
	 * @param log The log to write
	 * @param objHL7Msg The message to map
	 * @param objContentMap The value mapper
	 * @throws Exception Thrown if an error occurred
	 */
	public ITKMapping(ArchiveLogMessage log, Message objHL7Msg, 
			CodeMap objContentMap) throws Exception {
		super(log, objHL7Msg, objContentMap);
		
		// The whole mapping runs inside the constructor. A subclass overriding any step runs
		// before its own field initializers, and any exception here aborts construction.
		doITKMapping();
	}
	
	protected void doITKMapping() throws Exception {
		// This must run before mapTXA, because mapTXA2RelatedDocument reads strDocumentRelation.
		setDocumentRelation();
		
		// PV1
		Segment objPV1 = objFinder.findSegment("PV1", 0);
		mapPV12EncompassingEncounter(objPV1);
		
		// TXA
		Segment objTXA = objFinder.findSegment("TXA", 0);
		// PV1 is passed on so that its performers join those of TXA-5 in DocumentationOf. mapTXA
		// throws if there is no TXA, which stops the whole mapping.
		mapTXA(objTXA, objPV1);

		// OBX
		boolean bolHTMLContent = objContentMap.getCIValueBool("ContainsHTMLContent", true);
		// With HTML content only the first OBX is read, and it becomes a non-XML body. Otherwise
		// every top-level OBX creates or extends a narrative section.
		if (bolHTMLContent) {
			// Html content in OBX-5
			Segment objOBX = objFinder.findSegment("OBX", 0);
			mapOBX2HTMLContent(objOBX);
			
			// document has non xml content
			bolNonXmlBody = true;
		}
		else {
			mapOBX2NarrativeTextSection();
		}
	}

    @Override
    protected void setPersonMapping() throws Exception {
        // mapTXA casts objPersonMapping to ITKPersonMapping, so this must keep creating that type.
        objPersonMapping = new ITKPersonMapping(log, objHL7Msg, strSendingFacilityOID,
        		objContentMap.getCIValueBool("AddDefaultOrganization", true));
    }
    
    /**
     * Set a default document relation type if value cannot be extracted
     * from HL7 message (EVN).
     * 
     * @throws Exception Thrown if an error occured
     */
    private void setDocumentRelation() throws Exception {
        // Any failure reading or mapping EVN-1 is only logged, and the default below still
        // applies.
        try {
        	// Extract DocumentRelation the EVN Event typecode
        	Segment objEVN = objFinder.findSegment("EVN", 0);
            String strEventTypeCode = Terser.get(objEVN, 1, 0, 1, 1);
            log.addInfo("setDocumentRelation: Event TypeCode=" + strEventTypeCode);
            
            // Lookup type code mapping
            if (strEventTypeCode != null && !strEventTypeCode.equals("")) {
                strDocumentRelation = CdaUtilities.getMappedValue("HL7DocumentRelation", strEventTypeCode);
                log.addInfo("setDocumentRelation: " + strEventTypeCode + "=" + strDocumentRelation);
            }
        }
        catch (Exception e) {
            log.addError("Exception when try to read EVN segment.", e);
        }
        
        // Ensure selected DocumentRelation is defined
        if (strDocumentRelation == null || strDocumentRelation.equals("")) {
            // This is reached when EVN-1 is empty or has no mapping. The configured
            // DocumentRelation is used, else APND.
            strDocumentRelation = objContentMap.getCIValue("DocumentRelation", "APND");
        }
    }	
	
    /**
     * <p>Segement TXA with subcomponents mapping.</p>
     * 
     * @param objTXA The TXA segment
     * @param objPV1 The PV1 segment for additional information
     * @throws Exception Thrown if an error occurred
     */
    protected void mapTXA(Segment objTXA, Segment objPV1) throws Exception {
        if (objTXA != null && !objTXA.isEmpty()) {
        	// TXA-6 Document effective time
        	Date datDocumentEffectiveTime = mapTS2Date(Terser.get(objTXA, 6, 0, 1, 1));
    	    // An empty or unparseable TXA-6 keeps whatever effective time was already set.
    	    if (datDocumentEffectiveTime != null) {
        		datEffectiveTime = datDocumentEffectiveTime;
        	}
        	
        	// TXA-12.1 Document Unique Number, set as CDA Id
            String strDocumentId = Terser.get(objTXA, 12, 0, 1, 1);
            if (strDocumentId != null && !strDocumentId.equals("")) {
        		// The generated OID argument is evaluated even when DocumentOID is configured;
        		// only whether it is used depends on the setting.
        		String strDocumentOID = objContentMap.getCIValue("DocumentOID", CdaUtilities.generateOID());
            	objId = CdaUtilities.getDocumentID(strDocumentId, strDocumentOID);
            }
            else {
            	// Without TXA-12 a new random UUID is used, so a resent message gets a different
            	// document ID.
            	objId = new Identifier(UUIDFactory.getInstance().newUUID().toString().toUpperCase());
            }
            
        	// TXA-2 document type code
        	String strHL7TypeCode = Terser.get(objTXA, 2, 0, 1, 1);
        	
        	// Map type code from source HL7 types
        	strTypeCode = CdaUtilities.getDocumentTypeCode(strHL7TypeCode);
        	
        	// Default type code if required
        	if (strTypeCode == null || strTypeCode.equals("")) {
        		// This is used when TXA-2 has no mapping. A configured TypeCode takes precedence
        		// over 229059009.
        		strTypeCode = objContentMap.getCIValue("TypeCode", "229059009");
        	}
        	
            // TXA-18, Confidentiality
            String strHL7ConfidentialityCode = Terser.get(objTXA, 18, 0, 1, 1);
            Code objConfidentialityCode = CdaUtilities.getCode(CodeSystemDef.XdsCodes, 
            		SchemeSet.SchemeSets.ConfidentialityCode, strLanguageCode, strHL7ConfidentialityCode);
            // Only a null lookup falls back. A TXA-18 value known to the confidentiality value set
            // is kept; any other becomes the configured code, else N.
            strConfidentialityCode = objConfidentialityCode != null ? 
            		objConfidentialityCode.code() : objContentMap.getCIValue("ConfidentialityCode", "N");
            	
            // Author, DataEnterer, InformationRecipient, LegalAuthenticator
            objAuthorList = ((ITKPersonMapping)objPersonMapping).mapTXA2AuthorPerson(objTXA);
            objDataEnterer = ((ITKPersonMapping)objPersonMapping).mapTXA2DataEnterer(objTXA);
            objInformationRecipientList = ((ITKPersonMapping)objPersonMapping).mapTXA2IntendedRecipient(objTXA);
            objLegalAuthenticator = ((ITKPersonMapping)objPersonMapping).mapTXA2LegalAuthenticator(objTXA);
			    
            // TXA-14, TXA-15 InFulfillmentOf
            mapTXA2InFulfillmentOf(objTXA);
            // This needs strDocumentRelation, which is set at the start of doITKMapping.
            mapTXA2RelatedDocument(objTXA);
			    
            // Map TXA DocumentationOf
            mapTXA2DocumentationOf(objTXA, objPV1);
        }
        else {
        	throw new Exception("No TXA segment available.");
        }
    }    
    
    /**
     * Map TXA-15 and the repetitions of TXA-14 as InFulfillmentOf.
     * 
     * @param objTXA A TXA segment
     * @throws Exception Thrown if an error occurred
     */
    protected void mapTXA2InFulfillmentOf(Segment objTXA) throws Exception {
    	// This is a local list. Its name differs from the inherited objInFulfillmentOfList only by
    	// the capital F.
    	ArrayList<Identifier> objInFulFillmentOfList = new ArrayList<Identifier>();
    	
    	// Filler order number from TXA-15.1
        String strExtensionId = Terser.get(objTXA, 15, 0, 1, 1);
        String strRootId = mapHD2ID(objTXA, 15, 0, 3);
        // An empty TXA-15.1 yields null and is skipped. A missing universal ID falls back to the
        // sending facility OID.
        Identifier objFillerOrderId = createIdentifier(strRootId, strExtensionId);
        if (objFillerOrderId != null && objFillerOrderId.hasValue()) {
        	objInFulFillmentOfList.add(objFillerOrderId);
        }
        
        // Check existence of TXA-14
        if (objTXA.getField(14) != null && objTXA.getField(14).length > 0) {
	        // Every TXA-14 repetition is added after the filler number, and duplicates are kept.
	        int intRepLen = objTXA.getField(14).length;
	        for (int intRep=0; intRep<intRepLen; intRep++) {
	        	strExtensionId = Terser.get(objTXA, 14, intRep, 1, 1);
	        	strRootId = mapHD2ID(objTXA, 14, intRep, 3);
	        	
	        	// This local objId shadows the document ID field, which stays untouched.
	        	Identifier objId = createIdentifier(strRootId, strExtensionId);
	            if (objId != null && objId.hasValue()) {
	            	objInFulFillmentOfList.add(objId);
	            }	                		        	
	        }
        }
        	
        // Create InFulfillmentOf element
        if (objInFulFillmentOfList.size() > 0) {
            // All identifiers go into one InFulfillmentOf. For example, TXA-15 'F1' without a
            // universal ID plus TXA-14 repetitions 'P1' and 'P2' give three identifiers, with F1
            // rooted at the sending facility OID. With no identifiers, nothing is added.
            InFulfillmentOf objInFulfillmentOf = new InFulfillmentOf(objInFulFillmentOfList);
            objInFulfillmentOfList.add(objInFulfillmentOf);
        }
    }

    /**
     * Map TXA-13 as RelatedDocument with the document relation
     * 
     * @param objTXA A TXA segment
     * @throws Exception Thrown if an error occurred
     */
    protected void mapTXA2RelatedDocument(Segment objTXA) throws Exception {
        // Parent document
    	String strParentId = Terser.get(objTXA, 13, 0, 1, 1);
    	// Only the first TXA-13 repetition is used.
    	if (strParentId != null && !strParentId.equals("")) {
    		// Unlike TXA-12, there is no generated OID fallback here, so the parent ID root comes
    		// only from DocumentOID.
    		String strDocumentOID = objContentMap.getNotNull("DocumentOID");
        	Identifier objParentId = CdaUtilities.getDocumentID(strParentId, strDocumentOID);
            RelatedDocument objRelatedDocument = new RelatedDocument(objParentId, strDocumentRelation);
            log.addInfo("mapTXA2RelatedDocument: " + objRelatedDocument);
            objRelatedDocumentList.add(objRelatedDocument);
        }
    }

    @Override
    protected Identifier createIdentifier(String strRootId, String strExtensionId) throws  Exception {
    	Identifier objOrderId = null;
        // An empty extension returns null whatever the root is, and callers skip null.
        if (strExtensionId != null && !strExtensionId.equals("")) {
            if (strRootId != null && !strRootId.equals("")) {
                objOrderId = new Identifier(strRootId, strExtensionId);
            }
            else {
                log.addWarn("createIdentifier: No root id given for filler order number. Set facility OID '"
                		+ strSendingFacilityOID + "' instead." );
                objOrderId = new Identifier(strSendingFacilityOID, strExtensionId);
            }
        }    	
        
        return objOrderId;    	
    }
    
    /**
     * <p>TXA.A Documented procedure mapping.</p>
     * <p><b>TXA-5:</b> performers<br>
     * TXA-5-15.1 (Service Event Code), mapped or set to a default value</p>
     * 
     * @param objTXA The TXA segment
     * @param objPV1 The PV1 segment for additional information
     * @throws Exception Thrown if an error occured
     */
    protected void mapTXA2DocumentationOf(Segment objTXA, Segment objPV1) throws Exception {
        // Required activity time
        Date datActivityTime = mapTS2Date(Terser.get(objTXA, 6, 0, 1, 1));
        
        // Performers from TXA-5 and PV1
        ArrayList<MedicalPerson> objPerformerList = ((ITKPersonMapping)objPersonMapping).mapTXA2Performer(objTXA);
        // PV1 performers go into the same list, so either source alone can make a DocumentationOf
        // exist.
        if (objPV1 != null) {
        	objPersonMapping.mapPV12Performer(objPV1, objPerformerList);
        }        
        
        // Required service event code
        ConceptDescriptor objServiceEventCode = null;
        // Only component 15 of the first TXA-5 repetition is read.
        String strServiceEventCode = Terser.get(objTXA, 5, 0, 15, 1);
        if (strServiceEventCode != null && !strServiceEventCode.equals("")) {
            objServiceEventCode = CdaUtilities.getMappedCode(
            		new ConceptDescriptor(strServiceEventCode, strServiceEventCode), 
            		"HL7ServiceEventCode", "ServiceEventCode"); 
        }
        else {
            // The configured ServiceEventCode is used, else 25581000000101.
            objServiceEventCode = CdaUtilities.createConceptDescriptor("ServiceEventCode", 
            		objContentMap.getCIValue("ServiceEventCode", "25581000000101"));
        }
        
        // Only if the activity time or at least one performer is available, we create a DocumentationOf
        if (datActivityTime != null || (objPerformerList != null && objPerformerList.size() > 0)) {
            // The service event code alone never creates a DocumentationOf. Without an activity
            // time and without performers it stays null.
            objDocumentationOf = new DocumentationOf("DOC", "PROC", "EVN",
            		datActivityTime, objServiceEventCode, objPerformerList);
        }
    }
	
	/**
	 * Create simple sections in document. The section code
	 * is extracted by OBX-3.
	 * 
	 * @throws Exception Thrown if an error occurred
	 */
	protected void mapOBX2NarrativeTextSection() throws Exception {
		final String cnstMethod = "mapOBX2NarrativeTextSection: ";
	    String strMsgVersion = objHL7Msg.getMessage().getVersion();	// e.g. '2.5.1'
	    String strMsgType = objHL7Msg.getMessage().getName();	// e.g. 'ORU_R01'
	    
	    log.addInfo(cnstMethod + "Message Type: " + strMsgType + ", Message Version: " + strMsgVersion);
	    // Groups are descended into, so an OBX inside a group is mapped in message order as well.
	    String[] strChildNameArray = objHL7Msg.getNames(); 
	    for (int i = 0; i < strChildNameArray.length; i++) {
	    		Structure[] objRepArray = objHL7Msg.getAll(strChildNameArray[i]);
	    		for (int j = 0; j < objRepArray.length; j++) {
	    			log.addInfo(cnstMethod + "Child: " + strChildNameArray[i] + " Rep: " + j);
	    			
	    			// check if child rep is a group
		      		if (objRepArray[j] instanceof Group) {
		      			String strGroupName = ((Group)objRepArray[j]).getName();
		      			log.addInfo(cnstMethod + "--- Group found: " + strGroupName);
		      			ArrayList<Segment> objOBXList = new ArrayList<Segment>();
		      			iterateGroup(objOBXList, (Group)objRepArray[j], "OBX", true);
		      			for (Segment objOBX : objOBXList) {
		      				mapOBX2NarrativeTextSection(objOBX);
		      			}
		      		}
		      		else if (objRepArray[j] instanceof Segment) {
		      			Segment objSegment = (Segment)objRepArray[j];
		      			log.addInfo(cnstMethod + "--- Segment found: " + objSegment.getName());
		      			
		      			// OBX segments are mapped in message order. One without OBX-3 throws and
		      			// stops the whole mapping.
		      			if (objSegment.getName().equals("OBX")) {
		    				mapOBX2NarrativeTextSection(objSegment);
		    			}
		      		}
		      	}
	    	}
	}
	
	/**
	 * map HTML content to NonXMLBody
	 * @param objOBX The OBX segment with HTML content
	 * @throws Exception Thrown if an error occurred
	 */
	protected void mapOBX2HTMLContent(Segment objOBX) throws Exception {
		String strHTMLContent = "";
		
        if (objOBX.getField(5) != null && objOBX.getField(5).length > 0) {
            int intRepLen = objOBX.getField(5).length;
            for (int intRep = 0; intRep < intRepLen; intRep++) {
                // OBX-5.1
            	String strText = Terser.get(objOBX, 5, intRep, 1, 1);
                // An empty repetition still adds a newline, which keeps line positions. For
                // example, repetitions '<p>a</p>', '' and '<b>' give '<p>a</p>\n\n<b>\n'.
                strText = strText != null && !strText.equals("") ? strText + "\n" : "\n";
                
                strHTMLContent += strText;
            }
        }
        if (log.shouldLogFinest()) {
			log.finest("mapOBX2HTMLContent:\n" + strHTMLContent);        	
        }
        
        boolean bolConvertHTML2PDF = objContentMap.getCIValueBool("ConvertHTMLToPdf", false);
        if (bolConvertHTML2PDF) {
        	ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
			// getBytes() without a charset uses the JVM default, while strEncoding is only handed
			// to the transformer.
			new CdaTransformer().transformHtmlToPdf(new ByteArrayInputStream(strHTMLContent.getBytes()),
					null, strEncoding, objOutStream);
			// The MIME encoder breaks its output into lines of 76 characters.
			String strNonXmlContent = Base64.getMimeEncoder().encodeToString(objOutStream.toByteArray());            	
        	objMultimedia = new Multimedia(strNonXmlContent, "application/pdf", "B64"); 
        }
        else {
        	String strNonXmlContent = Base64.getMimeEncoder().encodeToString(strHTMLContent.getBytes());
        	objMultimedia = new Multimedia(strNonXmlContent, "text/html", "B64"); 
        }
	}
	
	/**
	 * Map OBX field to section code, the display name shall be displayed as section title in document.
	 * 
	 * @param objOBX The OBX segment
	 * @throws Exception Thrown if an error occurred
	 */
	protected void mapOBX2NarrativeTextSection(Segment objOBX) throws Exception {
        // Observation identifier, use display name as title
		ConceptDescriptor objSectionCode = mapCE(objOBX, 3);
        if (objSectionCode != null && objSectionCode.hasValue()) {
        	// The title is taken before mapping, so it keeps the OBX-3 display text even if the
        	// mapped code carries a different one.
        	String strTitle = objSectionCode.getDisplay();
            objSectionCode = CdaUtilities.getMappedCode(objSectionCode, "HL7SectionTypeCode", "sectionTypeCode");
        	
        	// Text
            // OBX-5
        	String strNarrativeText = "";
            if (objOBX.getField(5) != null && objOBX.getField(5).length > 0) {
	            int intRepLen = objOBX.getField(5).length;
	            for (int intRep=0; intRep<intRepLen; intRep++) {
	                String strText = Terser.get(objOBX, 5, intRep, 1, 1);
	                // The same newline rule applies as in mapOBX2HTMLContent.
	                strText = strText != null && !strText.equals("") ? strText + "\n" : "\n";
	                
	                strNarrativeText += strText;
	            }
            }
            // Formatting is replaced per OBX, before the texts of a shared section are joined.
            strNarrativeText = CdaUtilities.replaceFormatting(strNarrativeText);
            
        	// Build a section map keyed by section code for accumulation of OBX-5
        	String strSectionKey = (objSectionCode.getCode() != null && !objSectionCode.getCode().equals("")) ? 
        			objSectionCode.getCode() : objSectionCode.getDisplay();
        	// The key is the mapped code, else its display text. OBX segments with the same key
        	// share one section.
        	NarrativeTextSection objTextSectionFromMap = objTextSectionMap.get(strSectionKey);
        	if (objTextSectionFromMap != null) {
        		// The map holds the same object as objSectionList, so appending here also changes
        		// the listed section.
        		objTextSectionFromMap.setNarrativeText(CdaUtilities.appendText(objTextSectionFromMap.getNarrativeText(), 
        				strNarrativeText, strTextDelimiter));
        	} 
        	else {
	            // Create new NarrativeTextSection
	        	NarrativeTextSection objTextSection = new NarrativeTextSection(strTitle, objSectionCode,
	            		strNarrativeText);
	        	// Only the first OBX for a key inserts into the sorted list.
	        	addSection(objTextSection);
	            
	            // Add section to map
	        	objTextSectionMap.put(strSectionKey, objTextSection);
        	}            	        	
	    }
        else {
        	throw new Exception("No required OBX-3 value available for defining section code.");
        }
	}
	
	/**
	 * This keeps objSectionList sorted ascending by Section.compareTo, after setting the priority
	 * order from the section code. A section equal to one found is placed right after it. On any
	 * exception the section is only logged and left out of the list.
	 */
	protected void addSection(Section objSection) throws Exception {
    	objSection.setPriorityOrder(CdaUtilities.getPriorityOrder(objSection.getCode(), objSection.getPriorityOrder()));
    	
    	// Sort section (by priorityOrder attr) for internal structure
		int lowerlimit = 0;
		int higherlimit = objSectionList.size();
		int middle = objSectionList.size()/2;
		
		try {
	    	// These shortcuts handle an empty list and both ends. The search below therefore only
	    	// runs with at least two entries and the new section strictly between the first and
	    	// the last.
	    	if (objSectionList.size() == 0 || objSectionList.get(objSectionList.size()-1).compareTo(objSection) == 0) {
	    		// First add or equal to the last one
	    		objSectionList.add(objSection);
	    	}    		
	    	else if (objSectionList.get(0).compareTo(objSection) == 0) {
	    		// Part of sorting
	    		objSectionList.add(1, objSection);
	    	}
	    	else if (objSectionList.get(0).compareTo(objSection) > 0) {
	    		// Part of sorting
	    		objSectionList.add(0, objSection);
	    	}
	    	else if (objSectionList.get(objSectionList.size()-1).compareTo(objSection) < 0) {
	    		// Part of sorting
	    		objSectionList.add(objSection);
	    	}
	    	else {
	    		// Sort in
		    	do {
					// Invariant: list[lowerlimit] < section < list[higherlimit]. For example,
					// inserting 4 into orders 1,3,5,7: middle 2 (value 5) sets higher to 2, then
					// middle 1 (value 3) sets lower to 1. The gap is then 1, so 4 goes in at index
					// 2.
					if(objSectionList.get(middle).compareTo(objSection) > 0)
					{   
						higherlimit = middle;
						middle = (lowerlimit + higherlimit)/2;   
					}
					else if(objSectionList.get(middle).compareTo(objSection) < 0)
					{
						lowerlimit = middle;
						middle = (lowerlimit + higherlimit)/2;
					}
					if  (objSectionList.get(middle).compareTo(objSection) == 0) {
						objSectionList.add(middle + 1, objSection);
						return;
					}
					
		    	} while (higherlimit - lowerlimit != 1);
		    	// lowerlimit and higherlimit are adjacent here, so inserting at higherlimit keeps
		    	// the order.
		    	objSectionList.add(higherlimit, objSection);
	    	}
		} catch (Exception e) {
			log.error("Error when try to insert Section '" + objSection + "' in list. " + e.getMessage(), e);
		}
	}
	
	public String getTypeCode() {
		return strTypeCode;
	}
	
	public String getConfidentialityCode() {
		return strConfidentialityCode;
	}
	
	public ArrayList<MedicalPerson> getGuardianList() {
		return objGuardianList;
	}
	
	public void setGuardianList(ArrayList<MedicalPerson> objGuardianList) {
		this.objGuardianList = objGuardianList;
	}
	
	public ArrayList<MedicalPerson> getAuthorList() {
		return objAuthorList;
	}
	
	public MedicalPerson getDataEnterer() {
		return objDataEnterer;
	}
	
	public ArrayList<MedicalPerson> getInformationRecipientList() {
		return objInformationRecipientList;
	}
	
	public MedicalPerson getLegalAuthenticator() {
		return objLegalAuthenticator;
	}	
	
	public ArrayList<MedicalPerson> getParticipantList() {
		return objParticipantList;
	}
	
	public void setParticipantList(ArrayList<MedicalPerson> objParticipantList) {
		this.objParticipantList = objParticipantList;
	}
	
	public DocumentationOf getDocumentationOf() {
		return objDocumentationOf;
	}
	
	public ArrayList<RelatedDocument> getRelatedDocumentList() {
		return objRelatedDocumentList;
	}
	
	/**
	 * Live lists and maps are returned, not copies, so changes by the caller affect this mapper.
	 */
	public ArrayList<Section> getSectionList() {
		return objSectionList;
	}
	
	/**
	 * Keys are mapped section codes, else display names.
	 */
	public HashMap<String, NarrativeTextSection> getTextSectionMap() {
		return objTextSectionMap;
	}
	
	public Multimedia getMultimedia() {
		return objMultimedia;
	}
	
	public boolean isNonXmlBody() {
		return bolNonXmlBody;
	}
}
