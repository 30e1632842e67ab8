package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.lanbelor.adapter.config.SpiritAdapterUtil;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.cda.base.ContentMapper;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.ehr.base.mapper.patient.EhrPatientMapper;
import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.translation.Translation;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.transformation.XmlTransformer;
import com.lanbelor.xml.writer.XmlSerializer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.cldto.base.creator.DtoGroupCreatorFacCl;
import com.tmed.cldtoehr.creator.DtoCreatorFacClEHR;
import com.tmed.cldtoehr.pat.EhrPIDClientDto;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtoehr.shared.DtoInfoFacEHR;
import com.tmed.cldtouser.creator.DtoCreatorFacClUSER;
import com.tmed.cldtouser.shared.DtoInfoFacUSER;
import com.tmed.dto.pix.PixPatientDto;
import com.tmed.hl7.mapping.HL72DTO;

import config.loader.CdaLogoLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contains the methods all CDA handlers need.
 * 
 */
public class CdaBaseHandler {
    /***********************************************************************************************************/
    /*** Attributes
    /***********************************************************************************************************/
	
	/** Logger. */
	protected ArchiveLogMessage log;
		
	/** SpiritHl7Forward. */
	protected SpiritHl7Forward objHL7Forward;

	/** HL7 message. */
	protected Message objHL7Msg;	

	/** Content code map. */
	protected CodeMap objContentMap;	
		
	/** The XDS patient ID. */
	protected String strPatientID;
	/** The patient id as target in the source CDA document. */
	protected String strSourceRecordTargetID;
		
	/** ContentMapper. */
	public static ContentMapper objContentMapper = ContentMapper.getInstance();
	
	
	static {
		// Registers the EHR and USER DTO group creator factories once, when the class loads,
		// before any handler maps a patient.
		try {
			// Load dto group information for patient dto.
			DtoInfoFacEHR.getInstance();

			// Register the DTO group creator factory for patient dto.
			DtoGroupCreatorFacCl.registerDtoGroupCreatorFac(new DtoCreatorFacClEHR());
			
			// Load dto group information for user dto.
			DtoInfoFacUSER.getInstance();

			// Register the DTO group creator factory for user dto.
			DtoGroupCreatorFacCl.registerDtoGroupCreatorFac(new DtoCreatorFacClUSER());
		}
		catch (Exception e) {
			// A failure is only printed. The class still loads, and later DTO creation depends on
			// whatever registration did succeed.
			e.printStackTrace();
		}
	}
	
	/***********************************************************************************************************/
	/*** Constructor
	/***********************************************************************************************************/

	/**
	 * Standard constructor
	 * 
	 * @param objHL7Forward SpiritHl7Forward object
	 * @param objHL7Msg HL7 message
	 * @param strCodeMapName Name of the xml file, which contains the mapping to generate doctype and 
	 * classcode.
	 * @param log ArchiveLogMessage
	 * @throws Exception
	 */
	public CdaBaseHandler(
		ArchiveLogMessage log,
		SpiritHl7Forward objHL7Forward,
		Message objHL7Msg,
		String strCodeMapName)
	throws Exception {
		// Set attributes.
		this.log = log;
		this.objHL7Forward = objHL7Forward;
		this.objHL7Msg = objHL7Msg;
    	
    	// Load content map..
    	objContentMap = HL7CodeMapper.instance().getMapper().getCodeMap(strCodeMapName);
		// The handler cannot be built without its code map. The message names the directory that
		// was searched.
		if (objContentMap == null)
			throw new Exception("No codeMap '" + strCodeMapName + "' found in '" + 
				HL7CodeMapper.instance().getCodeMapDir().getAbsolutePath() + "'.");
	}
	
	/**
	 * Reloads the ContentMapper.
	 * 
	 * @throws Exception
	 */
	public static void reload() throws Exception {
    	// Reload spirit ContentMapper.
		objContentMapper.reloadContentMapper();
		
    	// Reload Translation.
		Translation.reloadLanguageProperties();
		
		// Reload logo properties.
		CdaLogoLoader.reloadLogoProperties();
	}

	/**
	 * Get patient. The method also sets the attributes strPatientID and strSourceRecordTargetID.
	 * 
	 * The method replaces the list of PatIds of the patient by the
	 * <code>objLocalPatientId</code> and <code>objXdsPatientId</code>. For the PID whose id, domain and
	 * namespace are equal to <code>objLocalPatientId</code> the flagPI and the flagLocalPI will be set.
	 * For the PID whose id, domain and namespace are equal to <code>objXdsPatientId</code> the flagXDS
	 * and the flagLocalXDS will be set.
	 * If no <code>objXdsPatientId</code> is given, the <code>objLocalPatientId</code> is used as XDS patient id.
	 * 
	 * @param objLocalPatientId Local PatId with all signatures of local systems.
	 * @param objXdsPatientId Pat Id for the XDS Infrastructure scope out of local signatures.
	 * @return EhrPatientClientDto
	 * @throws Exception 
	 */
	public EhrPatientClientDto getPatient(Hl7PatId objLocalPatientId, Hl7PatId objXdsPatientId) 
		throws Exception {
		String cnstMethod = "getPatient: ";
		Segment objMSH;
		SegmentFinder objFinder;
		Segment objPID;
		PixPatientDto objPixPat;
		EhrPatientClientDto objPatient;
		String strPidKey;
		String strPidLocalKey;
		String strPidXDSKey;
		ArrayList<EhrPIDClientDto> objPidList;
		
		// MSH segment of the message
		objMSH = (Segment)objHL7Msg.get("MSH");
		
		// Both IDs null is rejected. If only one of them is missing, the other is used in its
		// place. The PID list then holds two equal entries, and each gets all four flags.
		if ((objLocalPatientId == null) && (objXdsPatientId == null))
			throw new Exception("No LocalPatientId and XdsPatientId available.");
		else if (objXdsPatientId == null) {
			log.addWarn(cnstMethod + "No XdsPatientId available, use LocalPatientId as XdsPatientId=" + objLocalPatientId);
			objXdsPatientId = objLocalPatientId;			
		}
		else if (objLocalPatientId == null) {
			log.addWarn(cnstMethod + "No LocalPatientId available, use XdsPatientId as LocalPatientId=" + objXdsPatientId);
			objLocalPatientId = objXdsPatientId;
		}
		
		// Checked after the fallback above, so when no XDS ID is given, the local ID itself must
		// carry the configured XDS domain ID.
		if (!objXdsPatientId.getDomainId().equals(objHL7Forward.getAdapt().getXdsSourceCfg().getXdsDomainID())) 
			throw new Exception("DomainId of XdsPatientId isn't the same as " + "the XdsDomainId of XdsSourceCfg.");
		
		// Search PID of the msg
		objFinder = new SegmentFinder(objHL7Msg);
		// Only the first PID segment of the message is mapped.
		objPID = objFinder.findSegment("PID", 0);
		
		// Create PixPatient.
		log.addInfo(cnstMethod + "Map PID to patient");
		objPixPat = HL72DTO.mapPID2PixPatient(objMSH, objPID);
		
		// Create DTO.
		objPatient = EhrPatientMapper.mapPixPat(objPixPat, null, null);
		
		objPatient.setAllowRemoteSubmit(true);
		objPatient.setSubsetPatIdBehavior(2);
		// Whatever PIDs came from the PID segment are dropped. The list always ends with exactly
		// two entries: local first, XDS second.
		objPatient.getPid().clear();
		objPatient.getPid().add(objLocalPatientId.createPix());
		objPatient.getPid().add(objXdsPatientId.createPix());
		
		// Set the flags of the PIDs matching the local and the XDS patient id.
	    objPidList = objPatient.getPid();
	    log.addInfo(cnstMethod + "There are  " + objPidList.size() + " PIDs for the patient available.");
		// Keys are ID, domain and namespace joined with no separator, e.g. "123" + "1.2.3" +
		// "HOSP" gives "1231.2.3HOSP". A PID matches when its joined string is equal.
		strPidLocalKey = objLocalPatientId.getPatId() + 
			"" + objLocalPatientId.getDomainId() + 
			"" + objLocalPatientId.getNameSpace();
		strPidXDSKey = objXdsPatientId.getPatId() + 
			"" + objXdsPatientId.getDomainId() + 
			"" + objXdsPatientId.getNameSpace();		
		for (EhrPIDClientDto objPid : objPidList) {

			// A PID's domain side uses the authority universal ID and namespace ID, compared
			// against getDomainId and getNameSpace of the Hl7PatId.
			strPidKey = objPid.getPatientID() + 
					"" + objPid.getDomain().getAuthUniversalID() + 
					"" + objPid.getDomain().getAuthNamespaceID();
			
			// Set the Flag PI and FlagLocalPI.
			if (strPidKey.equals(strPidLocalKey)) {
				log.addFine(cnstMethod + "Set flag PI and local PI for ID=" + objLocalPatientId.getPatId());
				objPid.setFlagPI();
				objPid.setFlagLocalPI();				
			}
			else
				log.addFine(cnstMethod + "No local ID, pidKey=" + strPidKey + ", pidLocalKey=" + strPidLocalKey);
			
			if (strPidKey.equals(strPidXDSKey)) {
				// Set the Flag XDS and FlagLocalXds.
				log.addFine(cnstMethod + "Set flag XDS and local XDS for ID=" + objLocalPatientId.getPatId());
				objPid.setFlagXDS();
				objPid.setFlagLocalXDS();				
			}
			else
				log.addFine(cnstMethod + "No XDS ID, pidKey=" + strPidKey + ", pidXdsKey=" + strPidXDSKey);			
		}
		
		// Both IDs are stored in fields that submitCdaDocument reads as patient and source record
		// target, so getPatient must run before any submit on this handler.
		strPatientID = objXdsPatientId.createXdsPatId();
		strSourceRecordTargetID = objLocalPatientId.createXdsSourcePatId(true); 
		log.addInfo(cnstMethod + "Xds PatientID=" + strPatientID + ", SrcRecordTargetID=" + strSourceRecordTargetID);
	
		return objPatient;
	}

	/**
	 * Submits with no reference IDs and no submission time.
	 */
	public void submitCdaDocument(
		Document xmlDocument, 
		String strContentTypeCode, 
		String strClassCode, 
		String strFormatCode, 
		String strHealthcareFacilityTypeCode, 
		String strPracticeSettingCode,
		ArrayList<IHEClassification> objEventCodeList,
		RelatedDocument objRelatedDocument) 
	throws Exception {
		this.submitCdaDocument(xmlDocument, strContentTypeCode, strClassCode, strFormatCode, strHealthcareFacilityTypeCode, 
			strPracticeSettingCode, objEventCodeList, null, objRelatedDocument, null);
	}
	
	/**
	 * @param xmlDocument
	 * @param strContentTypeCode
	 * @param strClassCode
	 * @param strFormatCode
	 * @param strHealthcareFacilityTypeCode
	 * @param strPracticeSettingCode
	 * @param objEventCodeList
	 * @param objReferenceIdList
	 * @param objRelatedDocument
	 * @param strSubmissionTime
	 * @throws Exception
	 */
	public void submitCdaDocument(
		Document xmlDocument, 
		String strContentTypeCode, 
		String strClassCode, 
		String strFormatCode, 
		String strHealthcareFacilityTypeCode, 
		String strPracticeSettingCode,
		ArrayList<IHEClassification> objEventCodeList,
		List<String> objReferenceIdList,
		RelatedDocument objRelatedDocument,
		String strSubmissionTime) 
	throws Exception {
		DocumentItem objRelatedDocumentItem;  // Document item of the related document.
		String strParentDocumentUUID;         // UUID of related document item.
		String strParentRelation;  	          // Relation to the parent document.
		
		// Get the uuid of the related document.
		objRelatedDocumentItem = this.getRelatedDocumentItem(objRelatedDocument);
		// The relation is always read from the content map (default "RPLC"). It is passed on even
		// when there is no parent UUID.
		strParentDocumentUUID = (objRelatedDocumentItem != null) ? objRelatedDocumentItem.getUUID() : null;
		strParentRelation = objContentMap.getCIValue("DocumentRelation", "RPLC"); // Hardcoded.

		this.submitCdaDocument(
			xmlDocument, 
			strContentTypeCode, 
			strClassCode, 
			strFormatCode, 
			strHealthcareFacilityTypeCode, 
			null, 
			strPracticeSettingCode,
			objEventCodeList,
			objReferenceIdList,
			strParentDocumentUUID, 
			strParentRelation,
			strSubmissionTime);
	}
	
	/**
	 * The last step of the submit overloads. Callers above pass null for the facility
	 * classification, so only the string code applies there.
	 */
	public void submitCdaDocument(
		Document xmlDocument, 
		String strContentTypeCode,
		String strClassCode, 
		String strFormatCode, 
		String strHealthcareFacilityTypeCode, 
		IHEClassification objHealthcareFacilityTypeCode,
		String strPracticeSettingCode,
		ArrayList<IHEClassification> objEventCodeList,
		List<String> objReferenceIdList,
		String strParentDocumentUUID,
		String strParentRelation,
		String strSubmissionTime
	)
	throws Exception {
		  
		Document xmlMetadata;
		
	  	ByteArrayOutputStream objOutStream;
	  	StreamResult objOutResult;
	  	byte[] byteCdaArray;
	  	
	  	InputStream objDocumentStream;
		SourceDocument objSrcDocument;
		SourceDocument[] objSrcDocumentArray;
		XdsAuditParameter objXdsAuditParams;
	  	
	  	TransactionTimer objTimer;		// Transaction timer.
	  	
	  	objTimer = log.addOrCreateTransactionTimer("CdaBaseHandler.serializeXmlToBytes");
	  	
	  	// Transform xml document to an array of bytes.	  	    	  	
	  	objOutStream = new ByteArrayOutputStream();	  	
        // Round trip through bytes. The metadata below is read from the reparsed document, not
        // from the DOM passed in.
        XmlSerializer xmlSerializer = new XmlSerializer();
        xmlSerializer.serialize(xmlDocument, objOutStream);
        XmlReader xmlReader = new XmlReader();
        xmlDocument = xmlReader.read(objOutStream.toByteArray());
        
	  	objTimer.stopTimer();
	  	
	  	objTimer = log.addOrCreateTransactionTimer("CdaBaseHandler.serializeXmlToBytes");
	  	objOutStream = new ByteArrayOutputStream();	  	
	  	objOutResult = new StreamResult(objOutStream);
	  	
	  	XmlTransformer xmlTransformer = new XmlTransformer();
	  	xmlTransformer.transform(xmlDocument, objOutResult);
	  	
	  	// These bytes are the content sent to the registry. They are kept so a resubmit can send
	  	// the same content without serialising again.
	  	byteCdaArray = objOutStream.toByteArray();
	  	
	  	objTimer.stopTimer();
	  	
	  	// The guard avoids building the large string when finest logging is off.
	  	if (log.shouldLogFinest())
	  		log.addFinest("submitCdaDocument: CDA Document:\n" + objOutStream.toString());
	  	
		// Create XDS metadata for CDA document.	
	  	objTimer = log.addOrCreateTransactionTimer("CdaBaseHandler.doCdaToXdsMetadataBinding");
		
		log.addInfo("submitCdaDocument: Create Xds Metadata for CDA document.");
		
		XdsMetadata objXdsMetadata = new XdsMetadata();
		SubmissionSetMetadata objSubSetMetadata = objXdsMetadata.getSubmissionSetMetadata(
			xmlDocument.getDocumentElement(),
			strContentTypeCode, strPatientID, strSubmissionTime);
		
		DocumentMetadata objDocMetadata = objXdsMetadata.getDocumentMetadata(
			xmlDocument.getDocumentElement(),
			strPracticeSettingCode, strHealthcareFacilityTypeCode, strFormatCode, strClassCode,  
			strParentDocumentUUID, strParentRelation,		
			strPatientID, strSourceRecordTargetID, objReferenceIdList);
		
		// Given event codes are appended to those already derived from the document. A null or
		// empty list leaves the derived codes as they are.
		if (objEventCodeList != null) {
			if (objEventCodeList.size() > 0)
				objDocMetadata.setEventCode(
					mergeArray(objDocMetadata.getEventCode(), objEventCodeList));
		}
		
		// A non-null classification replaces the facility code derived from the string argument.
		if (objHealthcareFacilityTypeCode != null) {
			objDocMetadata.setHealthcareFacilityCode(objHealthcareFacilityTypeCode);
		}
		
		if (log.shouldLogFinest()) {
			log.addFinest("submitCdaDocument: SubmissionSetMetadata:\n" + objSubSetMetadata.toString() + 
				"\n\nDocumentMetadata:\n" + objDocMetadata.toString());
		}
		
		objTimer.stopTimer();
		
		// Create Metadata.		
		objTimer = log.addOrCreateTransactionTimer("CdaBaseHandler.createXdsMetadata");
		
		// Built only after event codes and facility code are set. Changes to objDocMetadata after
		// this point are not in xmlMetadata unless it is created again.
		MetadataCreator objMetadataCreator = new MetadataCreator(objDocMetadata, objSubSetMetadata, null);
		xmlMetadata = objMetadataCreator.create();
		
		objTimer.stopTimer();
		
		// Build SourceDocument.
		objDocumentStream = (InputStream)new ByteArrayInputStream(byteCdaArray);
		// A fresh stream over the bytes. A resubmit creates its own stream rather than reusing
		// this one.
		objSrcDocument = new SourceDocument(objDocumentStream, objDocMetadata);
		objSrcDocumentArray = new SourceDocument[] {objSrcDocument};
		        		
		// Create parameter for audit trails.
		objXdsAuditParams =
			new XdsAuditParameter(
					"CdaAdapter", null, null, objSubSetMetadata.getPatientID());
		
		log.addInfo("submitCdaDocument: Submit CDA document.");
		
		objTimer = log.addOrCreateTransactionTimer("CdaBaseHandler.XdsSrcSender.send");
		
		// The catch only turns into a resubmit when the registry reports "{XDSNonIdenticalHash}"
		// and the content map sets ResubmitDuplicates to true (default false). Any other failure,
		// including one with a null message, is rethrown unchanged. The timer is stopped on both
		// paths.
		try {	
			(new XdsSrcSender(log, objHL7Forward.getAdapt().getDummyTokenCfg())).
			  	send(
					objXdsAuditParams, xmlMetadata, 
					objSrcDocumentArray, objHL7Forward.getAdapt().getXdsSourceCfg());
			
			objTimer.stopTimer();
		}
		catch (Exception e) {
			
			objTimer.stopTimer();
			
			// If the document was already submitted, maybe the resubmitDuplicates property is set to
			// true. In this case submit document as new version.
			if (e.getMessage() != null && e.getMessage().indexOf("{XDSNonIdenticalHash}") != -1) {
				
				boolean bolResubmitDuplicates = objContentMap.getCIValueBool("ResubmitDuplicates", false);
				
				if (!bolResubmitDuplicates)
					throw(e);
				
				this.resubmitDuplicates(objXdsMetadata, objSubSetMetadata, objDocMetadata, objXdsAuditParams, byteCdaArray);
			}
			else
				throw(e);
		}
	}

	/**
	 * This method looks for the first related document in 'objRelatedDocumentList'. If there is one,
	 * the method retrieves the document. The version number of the new document depends on the version number
	 * of the parent document. If no related document is given, then the version number is 1. If the parent 
	 * document has a version number, then the version number is one number higher than the version number of 
	 * the parent document. If the parent document can't be found or retrieved, an exception will be thrown.
	 * 
	 * @param objRelatedDocumentList Array with RelatedDocument objects.
	 * @return versionNumber
	 */
	protected String getVersionNumberFromParentDocument(ArrayList<RelatedDocument> objRelatedDocumentList) 
	throws Exception {
		Element elemVersion;
		DocumentItem objDocument;
		
		// Default when no related document is given, the parent is not XML, it has no
		// versionNumber, or its value does not parse as an integer.
		String strVersion = "1";
		
		if ((objRelatedDocumentList != null) && !objRelatedDocumentList.isEmpty()) {
			String strHomeCommunityId = objContentMap.getNotNull("HomeCommunityId");
			
			// Only the first related document and its first document ID are used.
			RelatedDocument objRelatedDocument = objRelatedDocumentList.get(0);
			
			// DocumentId
			Identifier objDocumentId = ((objRelatedDocument.getDocumentIdList() != null) && 
				(objRelatedDocument.getDocumentIdList().size() > 0)) ? 
					(Identifier)objRelatedDocument.getDocumentIdList().get(0) : 
						null;			
			
			// UniqueId of document
			String strUniqueID = CdaUtilities.getDocumentUniqueId(objDocumentId);
			String strUniqueIDs[] = {strUniqueID};
			
			log.addInfo("getVersionNumberFromParentDocument: Query parent document with uniqueID '" + strUniqueID + "' and homeCommunityId '" + strHomeCommunityId + "'. ");
			
			// Audit trail info
			XdsAuditParameter objAuditParameter = new XdsAuditParameter("SpiritHL7AdapterForward", null, null, null);
			
			// Retrieve document.
			List<DocumentItem> objDocumentList = SpiritAdapterUtil.getDocumentsByUniqueId(objHL7Forward.getAdapt().getXdsConsumerCfg(),
					objHL7Forward.getAdapt().getDummyTokenCfg(), log, objAuditParameter, strUniqueIDs, strHomeCommunityId);
			
			// A related document that cannot be found is an error, not a fallback to version "1".
			if ((objDocumentList == null) || objDocumentList.isEmpty()) {
				log.addError("getVersionNumberFromParentDocument: No document found with uniqueID=" + strUniqueID);
				throw(new Exception("getVersionNumberFromParentDocument: No document found with uniqueID=" + strUniqueID));
			}
			
			// Retrieve document.			
			objDocument = objDocumentList.get(0);
			
			// If document is XML document, retrieve version number.
			if (objDocument.getMimeType().getMimeType().equalsIgnoreCase("text/xml")){
				// The document is fetched again by retrieve. The query above returns only the
				// entry.
				XdsStoredQuery xStoredQ = SpiritAdapterUtil.getXdsStoredQuery(objHL7Forward.getAdapt().getXdsConsumerCfg(), objHL7Forward.getAdapt().getDummyTokenCfg(), log);
				InputStream objInStream = xStoredQ.retrieveDocument(objAuditParameter, objDocumentList.get(0)).getDocumentStream();
				
				// Retrieval of document was not successful.
				if (objInStream == null) {
					log.addError("getVersionNumberFromParentDocument: Retrieving document with uniqueID '" + strUniqueID + "' wasn't successful.");
					throw(new Exception("getVersionNumberFromParentDocument: Retrieving document with uniqueID '" + strUniqueID + "' wasn't successful."));
				}
				
				// TODO optional optimization is possible here:
				// Since we only need the attribute of necessary element, we may use faster xpath expressions such as
                // /ClinicalDocument/versionNumber/@value
				// This is better than getting all elements which need not to be match and then filter them.
				
				// Get version number.
				Document xmlDocument = XmlCreator.createDocument(objInStream);
				
				// versionNumber
				elemVersion = XmlInspector.getSpecificElementByName(xmlDocument.getDocumentElement(), "versionNumber", "urn:hl7-org:v3");
				
				if (elemVersion !=null) {		 
					// strValue
					String strValue = XmlInspector.getAttributeValue(elemVersion, "value");
					
					log.addInfo("getVersionNumberFromParentDocument: Document (uniquID=" + strUniqueID + ") + has version number '" + strValue + "'.");
	
					try {
						// The parent's value plus one, e.g. "3" gives "4".
						int intVersion = Integer.parseInt(strValue);
						
						intVersion++;
						
						strVersion = "" + intVersion;
						
						log.addInfo("getVersionNumberFromParentDocument: Version number for new document=" + strVersion);
					}
					catch (Exception e) {		
						// Just log, but don't throw the exception.
						log.addError("getVersionNumberFromParentDocument: Unable to parse value '" + strValue + "' to integer.", e);
						// The parse failure is logged along with the whole parent document, and
						// version "1" is returned.
						ByteArrayOutputStream objCda = new ByteArrayOutputStream();
						XmlSerializer xmlSerializer = new XmlSerializer();
						xmlSerializer.serialize(xmlDocument, objCda);
						log.addError(objCda.toString());
					}
				}
				else {
					log.addError("getVersionNumberFromParentDocument: Document doesn't include any version number.");
					ByteArrayOutputStream objCda = new ByteArrayOutputStream();
					XmlSerializer xmlSerializer = new XmlSerializer();
					xmlSerializer.serialize(xmlDocument, objCda);
					log.addError(objCda.toString());
				}
			}
			else {
				// For any MIME type other than text/xml (case ignored), the content is not read
				// and the version stays "1".
				log.addInfo("getVersionNumberFromParentDocument: MimeType of document=" + objDocument.getMimeType());
			}
		}
		else {
			log.addFine("getVersionNumberFromParentDocument: No information about related document available.");
		}
		
		return strVersion;
	}
	
	/**
	 * This function retrieves for a document with exactly the same document uniqueID the latest approved
	 * document version and resubmits the document as a new version of it.
	 * 
	 * @param objXdsMetadata
	 * @param objSubSetMetadata
	 * @param objDocMetadata
	 * @param objXdsAuditParams
	 * @param byteCdaArray
	 * @throws Exception
	 */
	private void resubmitDuplicates(
			XdsMetadata objXdsMetadata,
			SubmissionSetMetadata objSubSetMetadata,
			DocumentMetadata objDocMetadata,
			XdsAuditParameter objXdsAuditParams,
			byte[] byteCdaArray
		) throws Exception {
		
			InputStream objDocumentStream;
			SourceDocument objSrcDocument;
			SourceDocument[] objSrcDocumentArray;
			
			PatientContent objPatientContent;
			List<AuthorMetadata> authors;
			List<String> authorList;
			DocumentItem objDocumentItem;
			Document xmlMetadata;
			
			// Kept before the unique ID is replaced below. It is the ID used to find the earlier
			// version.
			String strDocumentUniqueID = objDocMetadata.getUniqueID();
			
			TransactionTimer objTimer; 

			log.addInfo("resubmitDuplicates: Document with uniqueID '" + strDocumentUniqueID + "' is already" +
				" submitted. Try to resubmit duplicate.");
			
			// Get latest available document with same document UID from Xds.
			objTimer = log.addOrCreateTransactionTimer("CdaBaseHandler.resubmitDuplicates.queryDocumentsAndAssociations");
			
			// Only authors with a non-empty person value become query filters. With none, the
			// array is empty.
			authorList = new ArrayList<String>();
			authors = objDocMetadata.getAuthor();
			if (authors != null) {
				for (AuthorMetadata author : authors) {
					if (author.getAuthorPerson() != null && author.getAuthorPerson().length() != 0) {
						authorList.add(author.getAuthorPerson());
					}
				}	
			}

			objPatientContent = SpiritAdapterUtil.queryDocumentsAndAssociations(objHL7Forward.getAdapt().getXdsConsumerCfg(),
				objHL7Forward.getAdapt().getDummyTokenCfg(),
				log, strPatientID, objDocMetadata.getClassCode(), objDocMetadata.getTypeCode(),
				objDocMetadata.getPracticeSettingCode(), objDocMetadata.getHealthcareFacilityCode(),
				null, authorList.toArray(new String [0]), objDocMetadata.getFormatCode());
			
			objTimer.stopTimer();
			
			objTimer = log.addOrCreateTransactionTimer("CdaBaseHandler.resubmitDuplicates.getLatestApprovedParentDocument");
			
			// Picks the latest approved entry carrying the same unique ID among the queried
			// documents.
			objDocumentItem = SpiritAdapterUtil.getLatestApprovedParentDocument(log, objPatientContent, strDocumentUniqueID);
			objTimer.stopTimer();
			
			// When no earlier version is found, this exception replaces the original hash error
			// from the first submit.
			if (objDocumentItem == null)
				throw(new Exception("Exception when try to find duplicate document in Xds. " +
				"No duplicate found."));
			else {
				// Document is already submitted, increase version of document.
				String strDocumentRelation;
				String strDocumentUUID;
				
				// Same key and default as the first submit, so both paths use one relation type.
				strDocumentRelation = objContentMap.getCIValue("DocumentRelation", "RPLC");
				strDocumentUUID = objDocumentItem.getUUID();
				
				log.addInfo("resubmitDuplicates: Add the following document relation=" + strDocumentRelation + 
					"; related document UUID=" + strDocumentUUID + ", uniqueID=" +
					objDocumentItem.getUniqueID() + ", status=" +
					objDocumentItem.getDocumentStatus());
				
				// Change the document metadata to repair document.
				objXdsMetadata.setParentDocument(objDocMetadata, strDocumentUUID, strDocumentRelation);
				
				// Set new uniqueId of document, because it's an new document version.
				objDocMetadata.setUniqueID(objDocMetadata.createUniqueID());
				
				// The resubmit carries a new unique ID and a parent link to the found entry's
				// UUID.
				log.addInfo("resubmitDuplicates: Set new UniqueID for document metadata=" + objDocMetadata.getUniqueID());
				
				// Create new metadata for the repair
			    objTimer = log.addOrCreateTransactionTimer("CdaBaseHandler.resubmitDuplicates.createXdsMetadata");
				// Metadata must be rebuilt after setting the parent and new unique ID, otherwise
				// the old ID would be sent again.
				MetadataCreator objMetadataCreator = new MetadataCreator(objDocMetadata, objSubSetMetadata, null);
				xmlMetadata = objMetadataCreator.create();
				objTimer.stopTimer();
				
				// Recreate SourceDocument with the changed document metadata.
				objDocumentStream = (InputStream)new ByteArrayInputStream(byteCdaArray);
				// The source document is rebuilt with the changed metadata and the same CDA bytes.
				objSrcDocument = new SourceDocument(objDocumentStream, objDocMetadata);
				objSrcDocumentArray = new SourceDocument[] {objSrcDocument};
				
				// Re-Submit new version of CDA document to XDS.Source.
			    objTimer = log.addOrCreateTransactionTimer("CdaBaseHandler.resubmitDuplicates.XdsSrcSender.send");
				(new XdsSrcSender(log, objHL7Forward.getAdapt().getDummyTokenCfg())).
						send(objXdsAuditParams, xmlMetadata, objSrcDocumentArray, objHL7Forward.getAdapt().getXdsSourceCfg());

				objTimer.stopTimer();
			}
	}

	/**
	 * This method checks if there are any related documents and return the corresponding DocumentItem if there is any.
	 * 
	 * @param objRelatedDocument
	 * @throws Exception
	 */
	protected DocumentItem getRelatedDocumentItem(RelatedDocument objRelatedDocument)
	throws Exception {		
		// A null related document, or one with a null or empty unique ID, returns null without
		// querying.
		if (objRelatedDocument != null) {
			// DocumentId
			Identifier objDocumentId;
			
			log.addInfo("getRelatedDocumentItem: Related Document=" + objRelatedDocument);
			
			objDocumentId = ((objRelatedDocument.getDocumentIdList() != null) && 
				(objRelatedDocument.getDocumentIdList().size() > 0)) ? 
					(Identifier)objRelatedDocument.getDocumentIdList().get(0) : 
						null;
			
			// UniqueId of document
			String strDocumentUniqueId = CdaUtilities.getDocumentUniqueId(objDocumentId);
			
			if ((strDocumentUniqueId != null) && 
				!strDocumentUniqueId.equals("")) {
				
				DocumentItem objDocumentItem;
				
				objDocumentItem = 
					SpiritAdapterUtil.docExists(strDocumentUniqueId, 
						objHL7Forward.getAdapt().getXdsConsumerCfg(),
						objHL7Forward.getAdapt().getDummyTokenCfg(),
						log);
			
				// docExists returning null also yields null.
				if (objDocumentItem != null) {
					return(objDocumentItem);
				}
			}
		}
		
		return(null);
	}
	
	/**
	 * This method retrieved the DocumentEntry of related consent of a treatment document. For a BPPC consent
	 * document a check of the HealthcareFacilityTypeCode isn't critical.
	 * 
	 * @param objClassCode ClassCode of BPPC consent
	 * @param objFormatCode FormatCode of BPPC consent document
	 * @param objHealthcareFacilityTypeCode HealthcareFacilityTypeCode
	 * @return DocumentItem of retrieved consent document.
	 */
	protected DocumentItem getRelatedConsentDocument(
			IHEClassification objClassCode
		,	IHEClassification objFormatCode
		,	IHEClassification objHealthcareFacilityTypeCode 
		,	String[] strStatusArray 
	) throws Exception {
		
		DocumentItem objDocumentItem;
		PatientContent objPatientContent;    // Contains document items.

		log.info(
			"getRelatedConsentDocument: " +
			"ClassCode={" +
				((objClassCode != null) ? (objClassCode.getNodeRepresentation() + ", " + objClassCode.getValue() + ", " + objClassCode.getSchema()) : "null") +
			"}\n" + 
			"FormatCode={" +
				((objFormatCode != null) ? (objFormatCode.getNodeRepresentation() + ", " + objFormatCode.getValue() + ", " + objFormatCode.getSchema()) : "null") +
			"}\n" + 
			"HealthcareFacilityTypeCode={" +
				((objHealthcareFacilityTypeCode != null) ? (objHealthcareFacilityTypeCode.getNodeRepresentation() + ", " + objHealthcareFacilityTypeCode.getValue() + ", " + objHealthcareFacilityTypeCode.getSchema()) : "null") +
			"}"				
		);
		
		// Get all consent documents for the patient from Xds
		TransactionTimer objTimer = log.addOrCreateTransactionTimer("CdaBaseHandler.resubmitDuplicates.queryDocumentsAndAssociations");
		objPatientContent = SpiritAdapterUtil.queryDocumentsAndAssociations(
			objHL7Forward.getAdapt().getXdsConsumerCfg(),
			objHL7Forward.getAdapt().getDummyTokenCfg(),
			log, 
			strPatientID, 
			objClassCode, 
			objFormatCode, 
	    	objHealthcareFacilityTypeCode,
	    	strStatusArray);
		objTimer.stopTimer();

		if (	(objPatientContent != null) && 
				(objPatientContent.getDocuments() != null)	) {
			log.addInfo("There are " + objPatientContent.getDocuments().size() + " BPPC documents available.");
			
			// A document is returned only when exactly one matches. Zero or several matches give
			// null.
			if (objPatientContent.getDocuments().size() == 1) {
				objDocumentItem = (DocumentItem)objPatientContent.getDocuments().get(0);
				return(objDocumentItem);
			}			
		}
		
		return null;
	}
	
	
	/**
	 * Merges the existing event codes and the given event codes into a new list. If no event codes are
	 * given, an empty list is returned.
	 */
	private List<IHEClassification> mergeArray(
		List<IHEClassification> objEventCodeArray,
		ArrayList<IHEClassification> objEventCodeList
	)
	throws Exception {
		
		List<IHEClassification> objNewEventCodeArray = new ArrayList<IHEClassification>();
		
		// With an empty given list, the existing codes are dropped, not kept. The caller above
		// only calls this with a non-empty list.
		if (objEventCodeList.size() <= 0)
			return(objNewEventCodeArray);
		
		// Existing codes come first, then the given ones. Duplicates are not removed.
		for (int i=0; i<objEventCodeArray.size(); i++) {
			objNewEventCodeArray.add(objEventCodeArray.get(i));
		}
		
		for (int i=0; i<objEventCodeList.size(); i++) {
			objNewEventCodeArray.add(objEventCodeList.get(i));
		}
		
		return(objNewEventCodeArray);
	}
}
