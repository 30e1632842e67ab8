/*
 * Static helpers that open a stored-query client against an XDS registry and run document lookups
 * through it. Each public query method first calls getXdsStoredQuery, which picks the registry
 * endpoint from the configuration: secure or plain, and either a WSDL URL (XdsB12Endpoint with
 * assertions) or a plain URL (XdsAEndpoint). The method then makes one or two registry calls with
 * an audit parameter, logs the elapsed milliseconds and in most cases turns an empty result into
 * null. The queryDocumentsAndAssociations overloads turn IHEClassification filters into
 * OR-combined CodeQueryParameter objects and pass them to the full-argument variant, which fetches
 * documents and then their associations. getLatestApprovedParentDocument works on that
 * PatientContent without further registry calls, following replacement associations to the newest
 * approved document.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.adapter.util.XdsSrcSender;
import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.adapter.xua.MXUADummyTokenHolder;
import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsAEndpoint;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.query.stored.parameter.DateTimeRange;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Holds only static methods and no fields, so no state is shared between calls; each query method
 * builds its own XdsStoredQuery.
 */
public class SpiritAdapterUtil {
    /**
     * Looks up one document by unique id through getDocuments. It returns the item when exactly
     * one matches and null when the registry returns null or an empty list. It throws when two or
     * more match, so a non-null result is always unambiguous.
     */
    public static DocumentItem docExists(String strDocID, SpiritXdsConsumerRegistryConnectionCfg objRegisryCfg,
            MXUADummyTokenCfg objDummyTokenCfg, ArchiveLogMessage log)
            throws Exception
    {
        log.addInfo("[SpiritAdapterUtil] handle docExists for doc >" + strDocID);
        // The log line above runs first, so a null id is still logged before this exception is
        // raised.
        if (strDocID == null)
            throw new Exception("docId == null ???? unable to query for doc !!!");
        // Despite its name, this holds the start timestamp; the log lines subtract it from the
        // current time to report elapsed milliseconds.
        long stop = System.currentTimeMillis();
        XdsStoredQuery q = getXdsStoredQuery(objRegisryCfg, objDummyTokenCfg, log);
        log.addInfo("[SpiritAdapterUtil] Query registry :" + q.getSoapEndpoint());

        // Only the first audit field, the fixed source name, is set; the other three stay null.
        // The same four values are built in every method here that creates its own audit
        // parameter.
        XdsAuditParameter audit_parameter = new XdsAuditParameter(
                "SpiritHL7AdapterForward", null, null, null );
        // The single id is wrapped in a one-element array; the second argument and the home
        // community id are passed as null.
        List<DocumentItem> docItem = q.getDocuments(audit_parameter, null, new String[]{
                strDocID}, null);
        if (docItem != null && docItem.size() != 0)
        {
            // A size of 2 or more means the unique id is not unique in the registry, and the
            // exception makes the caller fail rather than pick one item.
            if (docItem.size() == 1)
            {
                log.addInfo("[SpiritAdapterUtil] docExists == true done in >"
                        + (System.currentTimeMillis() - stop));
                return docItem.get(0);
            }
            else
                throw new Exception(
                        "more than one doc found with docID >" + strDocID);
        }
        else
        {
            log.addInfo("[SpiritAdapterUtil] docExists == false done in >"
                    + (System.currentTimeMillis() - stop));
            return null;
        }

    }
    
    /**
     * Asks the registry for the documents related to the given unique id. An empty answer becomes
     * null, never an empty list, so callers must null-check before iterating.
     */
    public static List<DocumentItem> getRelatedDocuments(String strDocumentUniqueId,
    																							SpiritXdsConsumerRegistryConnectionCfg objRegistryCfg,
    																							MXUADummyTokenCfg objDummyTokenCfg,
    																							ArchiveLogMessage log)
			throws Exception
	{
		log.addInfo("[SpiritAdapterUtil] handle related documents for document=" + strDocumentUniqueId);
		
		if (strDocumentUniqueId == null )
		{
			throw new Exception("[SpiritAdapterUtil] DocumentUniqueId == null, unable to query for documents");
		}
		
		long stop = System.currentTimeMillis();
		// Query all documents for document referenced
		XdsStoredQuery objXdsQuery = getXdsStoredQuery( objRegistryCfg, objDummyTokenCfg, log );
		log.addInfo("[SpiritAdapterUtil] Query registry=" + objXdsQuery.getSoapEndpoint());
		
		XdsAuditParameter objAuditParameter = new XdsAuditParameter(
				"SpiritHL7AdapterForward", 
				null, 
				null, 
				null 
			);
		// Only the document unique id is given; all other filter arguments are null, so no extra
		// restriction is applied by this call.
		List<DocumentItem> objDocumentItemArray =  
			objXdsQuery.getRelatedDocuments(
					objAuditParameter, 
					null, 
					strDocumentUniqueId, 
					null, 
					null);
						
		if (objDocumentItemArray == null || objDocumentItemArray.size() == 0)
		{
			log.addInfo("[SpiritAdapterUtil] no related documents found, done in >" + (System.currentTimeMillis() - stop));
			return null;
		}

		log.addInfo("[SpiritAdapterUtil] found related documents=" + objDocumentItemArray.size() + ", done in >" + (System.currentTimeMillis() - stop));
		return objDocumentItemArray;
	}

	
	/**
	 * Builds the query client for the configured consumer and attaches one endpoint. Registry
	 * secure mode and consumer keystores together decide secure or plain. Whether the WSDL URL is
	 * set decides XdsB12Endpoint or XdsAEndpoint. A null configuration is rejected before any
	 * getter is called on it.
	 */
	static public XdsStoredQuery getXdsStoredQuery(
			SpiritXdsConsumerRegistryConnectionCfg objRegistryCfg,
			MXUADummyTokenCfg objDummyTokenCfg,
			ArchiveLogMessage log )
			throws Exception 
	{
			if (objRegistryCfg == null)
				throw new Exception("SpiritXdsConsumerRegistryConnectionCfg == null");

      // the consumer is secure only if both keystores and their passwords are set
      XdsConsumer consumer = objRegistryCfg.getXdsConsumerDevice();
      // The passwords are trimmed before the empty check, so a whitespace-only password such as "
      // " counts as missing. That makes the consumer not secure, and the plain URLs are used
      // below.
      boolean is_secure_consumer = false;
      if (
          consumer.getXdsPrivateKeystoreBinary() != null &&
          consumer.getXdsPrivateKeystorePassword() != null &&
          !(consumer.getXdsPrivateKeystorePassword().trim()).equals("") &&
          consumer.getXdsTrustedKeystoreBinary() != null &&
          consumer.getXdsTrustedKeystorePassword() != null &&
          !(consumer.getXdsTrustedKeystorePassword().trim()).equals("")
         )
        is_secure_consumer = true;

			// Query registry
			XdsStoredQuery q = new XdsStoredQuery( consumer );

		  //here we check the registry device binding and
		  //find out which endpoint is selected
      Element[] assertions = 
        MXUADummyTokenHolder.instnace().getDummyAssertion(objDummyTokenCfg, log);

			// Both sides must agree on security. A secure-mode registry with an insecure consumer,
			// or a secure consumer with a non-secure registry, falls through to the plain branch.
			if (objRegistryCfg.getXdsRegistryDevice().isXdsSecureMode() && is_secure_consumer) 
      {
        // The secure WSDL URL is preferred. When isUrlNullOrEmpty reports it unset, the secure
        // non-WSDL URL is used with an XdsAEndpoint, which takes no assertions even though they
        // were fetched above.
        if (!XdsSrcSender.isUrlNullOrEmpty(objRegistryCfg.getXdsRegistryDevice().getXdsRegistryWsdlSecureURLTranslated()))
        {//Xds B secure
					log.addInfo("[SpiritAdapterUtil] is a secure reg connection Xds B .............");
          q.setSoapEndpoint(
              new XdsB12Endpoint(
                objRegistryCfg.getXdsRegistryDevice().getXdsRegistryWsdlSecureURLTranslated(),
                assertions));
        }
        else
        {//Xds A secure
					log.addInfo("[SpiritAdapterUtil] is a secure reg connection Xds A .............");
          q.setSoapEndpoint(
              new XdsAEndpoint(
                objRegistryCfg.getXdsRegistryDevice().getXdsRegistrySecureURLTranslated()));
        }
      }
      else
      { //insecure regrepo
        // Same choice for the plain connection: the WSDL URL with an XdsB12Endpoint and assertions
        // when set, otherwise the plain registry URL with an XdsAEndpoint.
        if (!XdsSrcSender.isUrlNullOrEmpty(objRegistryCfg.getXdsRegistryDevice().getXdsRegistryWsdlURLTranslated()))
        {
					log.addInfo("[SpiritAdapterUtil] is a reg connection Xds B .............");
          q.setSoapEndpoint(
              new XdsB12Endpoint(
                objRegistryCfg.getXdsRegistryDevice().getXdsRegistryWsdlURLTranslated(),
                assertions));
        }
        else
        {
					log.addInfo("[SpiritAdapterUtil] is a reg connection Xds A .............");
          q.setSoapEndpoint(
              new XdsAEndpoint(objRegistryCfg.getXdsRegistryDevice().getXdsRegistryURLTranslated()));
        }
      }
        
			return q;
	}
 
    /**
     * Convenience overload that filters by class, healthcare facility type and format codes with a
     * caller-given status list. The type, practice setting, event and confidentiality codes, the
     * three date ranges and the authors are passed as null.
     */
    public static PatientContent queryDocumentsAndAssociations(SpiritXdsConsumerRegistryConnectionCfg objRegistryCfg,
    																														MXUADummyTokenCfg objDummyTokenCfg,
    																														ArchiveLogMessage log,
                                                             String strPatientID,
                                                             IHEClassification objClassCode,
                                                             IHEClassification objFormatCode,
                                                             IHEClassification objHealthcareFacilityTypeCode,
                                                             String[] strStatusArray)
        throws Exception
    {
    	// Argument order must match the full overload: class, type, practice setting, creation,
    	// service start and service stop ranges, facility type, event, confidentiality, authors,
    	// format, status.
    	return queryDocumentsAndAssociations
    			(	objRegistryCfg, objDummyTokenCfg, log,
    				strPatientID,
    				createCodeQueryParameter(objClassCode),
    				null,
    				null,
    				null, null, null, 
    				createCodeQueryParameter(objHealthcareFacilityTypeCode), 
            null,
    				null,
    				null, 
    				createCodeQueryParameter(objFormatCode), 
    				strStatusArray);
    }
    
    /**
     * Overload that filters by class, type, practice setting, facility type, event codes, authors
     * and format. It always queries with Identifier.Status_All, and it passes no date ranges and
     * no confidentiality codes.
     */
    public static PatientContent queryDocumentsAndAssociations(
    																														SpiritXdsConsumerRegistryConnectionCfg objRegistryCfg,
    																														MXUADummyTokenCfg objDummyTokenCfg,
    																														ArchiveLogMessage log,
    																														String strPatientID, 
    																														IHEClassification objClassCode,
    																														IHEClassification objTypeCode,
    																														IHEClassification objPracticeSettingCode, 
    																														IHEClassification objHealthcareFacilityTypeCode,
    																														IHEClassification[] objEventCodes,
    																														String[] objAuthorPersons,
    																														IHEClassification objFormatCode) 
    		throws Exception
    {
    	// The event codes go through the array variant of createCodeQueryParameter, so several
    	// event codes become one OR-combined parameter.
    	return queryDocumentsAndAssociations(objRegistryCfg, objDummyTokenCfg, log,
    		strPatientID, createCodeQueryParameter(objClassCode), 
    		createCodeQueryParameter(objTypeCode), createCodeQueryParameter(objPracticeSettingCode), 
    		null, null, null, 
    		createCodeQueryParameter(objHealthcareFacilityTypeCode), 
    		createCodeQueryParameter(objEventCodes), null, 
    		objAuthorPersons, 
    		createCodeQueryParameter(objFormatCode), Identifier.Status_All);
    }
    
    /**
     * Returns the document items matching the uniqueId(s) as delivered by
     * the registry query.
     * @throws Exception 
     */
		public static List<DocumentItem> getDocumentsByUniqueId(SpiritXdsConsumerRegistryConnectionCfg objRegistryCfg,
				                                                              MXUADummyTokenCfg objDummyTokenCfg,
                                                                      ArchiveLogMessage log,
				                                                              XdsAuditParameter objAuditParameter,
                                                                      String[] strUniqueIDs,  
                                                                      String strHomeCommunityId) 
    	throws Exception
  {
    	// Unlike the other queries, this one has no argument checks and uses the caller's audit
    	// parameter. The registry result is returned as-is, so it may be null or empty.
    	long stop = System.currentTimeMillis();
    	
    	// Query documents by unique id
    	XdsStoredQuery objXdsQuery = getXdsStoredQuery(objRegistryCfg, objDummyTokenCfg, log);
    	log.addInfo("[SpiritAdapterUtil.getDocumentsByUniqueId] Query registry=" + objXdsQuery.getSoapEndpoint());

      List<DocumentItem> objDocumentList = 
    		objXdsQuery.getDocuments(objAuditParameter, null, strUniqueIDs, strHomeCommunityId);
    	
      // Logs the size, or "{null}" when the registry returned no list, so the log line cannot
      // throw on a null result.
      log.addInfo("[SpiritAdapterUtil.getDocumentsByUniqueId] found documents=" + (objDocumentList != null ? objDocumentList.size() : "{null}") + ", done in >" + (System.currentTimeMillis() - stop));
    	
    	return objDocumentList;
	}	
    
    
  /**
   * Returns the approved parent document containing the 
   * referenceId given as parameter. If more than one approved document exists,
   * the first one found is taken as parent document.
   * 
   * @param objRegistryCfg - xds registry configuration
   * @param strPatientID - patientId 
   * @param strReferenceIdList - list of referenceIds 
   * @return document Item or null if no document has been found.
   * @throws Exception
   */
  public static DocumentItem getDocumentByReferenceId(SpiritXdsConsumerRegistryConnectionCfg objRegistryCfg, 
                                                      MXUADummyTokenCfg objDummyTokenCfg,
                                                      ArchiveLogMessage log,
                                                      String strPatientID, 
                                                      String[] strReferenceIdList)
                                                      throws Exception
  {
    // Check parameters
    if (strPatientID == null || strPatientID.equals("0"))
    {
      // A patient id of "0" is rejected the same way as null, before any registry connection is
      // made.
      throw new Exception("[SpiritAdapterUtil.getDocumentByReferenceId] PatientID == null, unable to query for documents");
    }
    // A null or empty reference list returns null with a warning instead of querying the registry.
    if (strReferenceIdList == null || strReferenceIdList.length <= 0)
    {
      log.addWarn("[SpiritAdapterUtil.getDocumentByReferenceId] No referenceIdList given for querying documents.");
      return null;
    }

    // Joins the ids only for the log line, each followed by a newline; {"r1","r2"} becomes
    // "r1\nr2\n".
    String strRefIds = "";
    for (String strRefId : strReferenceIdList)
    {
      strRefIds += strRefId + "\n";
    }

    log.addInfo("[SpiritAdapterUtil.getDocumentByReferenceId] query approved document for patient'" +
      strPatientID + "' by referenceIdList (count=" + strReferenceIdList.length + ")=" + strRefIds);
    long stop = System.currentTimeMillis();
    
    // Query all documents for patient
    XdsStoredQuery objXdsQuery = getXdsStoredQuery(objRegistryCfg, objDummyTokenCfg, log);
    log.addInfo("[SpiritAdapterUtil.getDocumentByReferenceId] Query registry=" + objXdsQuery.getSoapEndpoint());

    XdsAuditParameter objAuditParameter = new XdsAuditParameter(
           "SpiritHL7AdapterForward", 
           null, 
           null, 
           null 
         );
    // The status filter holds only the Approved status URN, so deprecated documents never come
    // back as candidates.
    PatientContent objPatientContent = objXdsQuery.getDocumentsByReferenceId(objAuditParameter, 
                                                                             strPatientID, 
                                                                             strReferenceIdList, 
                                                                             new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"});
    //if no documents for the patient are found
    if (objPatientContent == null ||
        objPatientContent.getDocuments() == null ||
        objPatientContent.getDocuments().size() <= 0)
    {
      log.addInfo("[SpiritAdapterUtil.getDocumentsByReferenceId] no documents found, done in >" + (System.currentTimeMillis() - stop));
      return null;
    } 

    log.addInfo("[SpiritAdapterUtil.getDocumentsByReferenceId] found documents=" + objPatientContent.getDocuments().size() + ", done in >" + (System.currentTimeMillis() - stop));
    stop = System.currentTimeMillis();

    // Both this branch and the one after it return the first document; they differ only in the log
    // level and message. With several approved matches, the result depends on the order the
    // registry returns them in.
    if (objPatientContent.getDocuments().size() == 1)
    {
      // return the only approved document as parent document
      DocumentItem objParentDoc = objPatientContent.getDocuments().get(0);
      log.addInfo("[SpiritAdapterUtil.getDocumentsByReferenceId] Return the document with UUID=" + objParentDoc.getUUID() + ", UniqueID=" + objParentDoc.getUniqueID());
      return objParentDoc;
    }
    //if we have more than one approved document, return the first one
    DocumentItem objParentDoc = objPatientContent.getDocuments().get(0);
    log.addWarn("SpiritAdapterUtil.getDocumentsByReferenceId] Found more than one potential parent document (count=" + objPatientContent.getDocuments().size() + "). Replace the first document with UUID="  + objParentDoc.getUUID() + ", UniqueID=" + objParentDoc.getUniqueID());

    return objParentDoc;
  }
  
  
  /**
   * Full variant of the patient query. It makes two registry calls: documents matching all
   * filters, then the associations of those documents, which are stored back into the same
   * PatientContent. A null patient id is rejected, and when no documents come back it returns null
   * without asking for associations.
   */
  public static PatientContent queryDocumentsAndAssociations(SpiritXdsConsumerRegistryConnectionCfg objRegistryCfg, 
                                                             MXUADummyTokenCfg objDummyTokenCfg,
                                                             ArchiveLogMessage log,
                                                             String strPatientID, 
                                                             CodeQueryParameter objClassCodes,
                                                             CodeQueryParameter objTypeCodes,
                                                             CodeQueryParameter objPracticeSettingCodes, 
                                                             DateTimeRange objCreationDateTimeRange,
                                                             DateTimeRange objServiceStartDateTimeRange, 
                                                             DateTimeRange objServiceStopDateTimeRange,
                                                             CodeQueryParameter objHealthcareFacilityTypeCodes,
                                                             CodeQueryParameter objEventCodes,
                                                             CodeQueryParameter objConfidentialityCodes, 
                                                             String[] objAuthorPersons,
                                                             CodeQueryParameter objFormatCodes, 
                                                             String[] strStatus) 
		throws Exception
  {
    
    log.addInfo("[SpiritAdapterUtil.queryDocumentsAndAssociations] query documents and associations for patient=" + strPatientID);

    if (strPatientID == null)
    {
      throw new Exception("[SpiritAdapterUtil.queryDocumentsAndAssociations] PatientID == null, unable to query for documents");
    }

    // The level check avoids building the long argument dump, including the printCodeSchemaArray
    // calls, when finest logging is off.
    if (log.shouldLogFinest())
      log.addFinest("[SpiritAdapterUtil.queryDocumentsAndAssociations] Query arguments:\n" + 
                " ** ClassCodes=" + printCodeSchemaArray(objClassCodes) + "\n" + 
                " ** TypeCodes=" + printCodeSchemaArray(objTypeCodes) + "\n" +
                " ** PracticeSettingCodes=" + printCodeSchemaArray(objPracticeSettingCodes) + "\n" + 
                " ** HealthcareFacilityTypeCodes=" + printCodeSchemaArray(objHealthcareFacilityTypeCodes) + "\n" + 
                " ** EventCodes=" + printCodeSchemaArray(objEventCodes) + "\n" + 
                " ** ConfidentialityCodes=" + printCodeSchemaArray(objConfidentialityCodes) + "\n" + 
                " ** FormatCodes=" + printCodeSchemaArray(objFormatCodes) + "\n" +
                " ** Authors=" + (objAuthorPersons != null ? Arrays.toString(objAuthorPersons) : "{null}") + "\n" + 
                " ** Status=" + (strStatus != null ? Arrays.toString(strStatus) : "{null}"));

    long stop = System.currentTimeMillis();
    // Query all documents for patient
    XdsStoredQuery objXdsQuery = getXdsStoredQuery(objRegistryCfg, objDummyTokenCfg, log);
    log.addInfo("[SpiritAdapterUtil.queryDocumentsAndAssociations] Query registry=" + objXdsQuery.getSoapEndpoint());

    XdsAuditParameter objAuditParameter = new XdsAuditParameter(
      "SpiritHL7AdapterForward", 
      null, 
      null, 
      null 
      );
    // All filters are passed through unchanged; a null argument leaves that criterion out of the
    // stored query.
    PatientContent objPatientContent = 
      objXdsQuery.getDocumentsAndRelationForPatient(objAuditParameter, 
                                                    strPatientID, 
                                                    objClassCodes, objTypeCodes, objPracticeSettingCodes, 
                                                    objCreationDateTimeRange, objServiceStartDateTimeRange, objServiceStopDateTimeRange,
                                                    objHealthcareFacilityTypeCodes, objEventCodes, objConfidentialityCodes, 
                                                    objAuthorPersons, objFormatCodes, strStatus); 
    // A content object that has no documents is treated the same as a null one, and the caller
    // gets null.
    if (objPatientContent == null ||
        objPatientContent.getDocuments() == null || 
        objPatientContent.getDocuments().size() <= 0)
    {
      log.addInfo("[SpiritAdapterUtil.queryDocumentsAndAssociations] no documents found, done in >" + (System.currentTimeMillis() - stop));
      return null;
    } 
 
    log.addInfo("[SpiritAdapterUtil.queryDocumentsAndAssociations] found documents=" + objPatientContent.getDocuments().size() + ", done in >" + (System.currentTimeMillis() - stop));
    // The timer is restarted so the next log line times only the association query.
    stop = System.currentTimeMillis();
    
    //now get all associations of the found documents
    objPatientContent.setAssociations( 
      objXdsQuery.getAssociations(objAuditParameter, 
                                  (DocumentItem[])objPatientContent.getDocuments().
                                    toArray(new DocumentItem[0])));
    
    // The association list may be null, and it is logged as "{null}" in that case.
    log.addInfo("[SpiritAdapterUtil.queryDocumentsAndAssociations] found associations=" + (objPatientContent.getAssociations() != null ? objPatientContent.getAssociations().size() : "{null}") + ", done in >" + (System.currentTimeMillis() - stop));
    
    return objPatientContent;
  }
  
  
  /**
   * Get the latest approved document referenced by given unique id and from given patient content
   * 
   * @param objPatientContent - patient content with documents and associations
   * @param strDocumentUniqueID - document unique identifier to search
   * @return latest approved document item
   * @throws Exception
   */
  public static DocumentItem getLatestApprovedParentDocument(ArchiveLogMessage log,
                                                             PatientContent objPatientContent,
                                                             String strDocumentUniqueID) throws Exception
  {
    // If the document is not approved, the latest approved document
    // replacing it is derived from the associations.
    
    if (objPatientContent == null ||
        objPatientContent.getDocuments() == null ||
        objPatientContent.getDocuments().size() <= 0)
    {
      // patient content is null => return null
      return null;
    }
    
    // Get the document list of the patient content.
    List<DocumentItem> objDocumentItems = objPatientContent.getDocuments();

    // Search for the document with given unique id
    DocumentItem objParentDocumentItem = null;
    // Finds the requested document by unique id, stopping at the first match.
    for (DocumentItem objDocumentItem : objDocumentItems)
    {
      if (objDocumentItem.getUniqueID().equals(strDocumentUniqueID))
      {
        objParentDocumentItem = objDocumentItem;
        break; //escape loop (other equal unique ids shall not exist)
      }
    }
    
    // An empty content returns null above, but content that simply lacks the requested id is
    // treated as an error.
    if (objParentDocumentItem == null)
    {
      throw new Exception("No document with uniqueID '" + strDocumentUniqueID + "' available after querying patient content.");
    }
    
    String strParentDocumentUUID = objParentDocumentItem.getUUID();
    String strParentStatus = objParentDocumentItem.getDocumentStatus();
    // The status is compared with the literal Approved URN; any other status, such as deprecated,
    // leads to the replacement search below.
    log.addInfo("getLatestApprovedParentDocument: Parent Document: UniqueId=" + objParentDocumentItem.getUniqueID() + ", UUID=" + objParentDocumentItem.getUUID() + ", Status=" + objParentDocumentItem.getDocumentStatus());

    // Are we satisfied?
    if (strParentStatus.equals("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"))
    {
      // yes, we derived the parent document with approved status as the requested document.
      return objParentDocumentItem;
    }
    
    // no, retry to find the last approved document for the parent document
    
    // get the associations
    List<AssociationItem> objAssociationItems = objPatientContent.getAssociations();
    // A non-approved document needs associations to find its successor, so missing associations
    // raise an error rather than returning the deprecated document.
    if (objAssociationItems == null || objAssociationItems.size() <= 0)
    {
      // no association should never occur but handle it
      throw new Exception("No associations available for deprecated document (UUID=" + strParentDocumentUUID + ", Status=" + strParentStatus + ").");
    }

    // Follows the replacement chain from the parent's UUID. For example, if B replaces A and C
    // replaces B, starting at A gives C's UUID. If nothing replaces A, A's own UUID comes back,
    // and the status check below then fails.
    String strApprovedDocumentUUID = getApprovedDocumentUUID(log, 
                                                             strParentDocumentUUID, 
                                                             objAssociationItems);
    log.addInfo("getLatestApprovedParentDocument: Approved document UUID=" + 
      strApprovedDocumentUUID + ", Document list size=" + objDocumentItems.size());
    DocumentItem objApprovedDocumentItem = null;
    // The chain's end is matched back to a document by UUID. If it is not in the queried list, the
    // item stays null and the exception below is raised.
    for (DocumentItem objDocumentItem : objDocumentItems)
    {
      if (objDocumentItem.getUUID().equals(strApprovedDocumentUUID))
      {
        // found it
        objApprovedDocumentItem = objDocumentItem;
        // The first match wins; the loop relies on UUIDs being unique in the list.
        break; //escape loop (other equal unique ids shall not exist)
      }
    }

    // check the status again
    if (objApprovedDocumentItem == null ||
        !objApprovedDocumentItem.getDocumentStatus().equals("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"))
    {
      // sorry, the latest document associated with deprecated document shall not be deprecated too.
      throw new Exception("Couldn't evaluate the latest approved document (" + 
        (objApprovedDocumentItem != null ? objApprovedDocumentItem.getDocumentStatus() : "{null}") +
        ") for deprecated document (UUID=" + strParentDocumentUUID + ", Status=" + strParentStatus + ").");
    } 

    log.addInfo("getLatestApprovedParentDocument: Latest approved Document: UniqueId=" + objApprovedDocumentItem.getUniqueID() + ", UUID=" + objApprovedDocumentItem.getUUID() + ", Status=" + objApprovedDocumentItem.getDocumentStatus());
    return objApprovedDocumentItem;
  }
  
  /**
   * Get latest approved document UUID replacing given parent document.
   * 
   * @param log 
   * @param strDocumentUUID - parent document UUID
   * @param objAssociationItems - list of association items
   * @return latest approved document UUID
   * @throws Exception
   */
  private static String getApprovedDocumentUUID(ArchiveLogMessage log, 
                                                String strDocumentUUID,
                                                List<AssociationItem> objAssociationItems)
  throws Exception
  {
    // Starts from the given UUID, so it is returned unchanged when no replacement association
    // targets it.
    String strApprovedDocumentUUID = strDocumentUUID;
    
    // Follow the replacement associations targeting the given document
    for (AssociationItem objAssociationItem : objAssociationItems)
    {
      if (log.shouldLogFine())
        log.addFine("getApprovedDocumentUUID: Association: Source=" + objAssociationItem.getSource() + 
          ", Target=" + objAssociationItem.getTarget() + ", Type=" + objAssociationItem.getAssociationType());
      // An association qualifies when the given document is its target and its type ends in RPLC
      // or XFRM_RPLC. The suffix test accepts full URN type values whatever their prefix.
      if (objAssociationItem.getTarget().equals(strDocumentUUID) &&
          (objAssociationItem.getAssociationType().endsWith("RPLC") ||
           objAssociationItem.getAssociationType().endsWith("XFRM_RPLC")))
      {
        // Recurses from the replacing document (the source) to follow further replacements.
        // Because of the break, only the first matching association in list order is followed when
        // a document has several.
        strApprovedDocumentUUID = getApprovedDocumentUUID(log, 
                                                          objAssociationItem.getSource(), 
                                                          objAssociationItems);
        break;
      }
    }
    
    return strApprovedDocumentUUID;
  }
  
  
  /**
   * Print the given code schema array and return the result as string.
   * 
   * @param objCodeSchemaArray - code schema array (CodesParameter)
   * @return the codes as string.
   * @throws Exception
   */
	public static String printCodeSchemaArray(CodeQueryParameter objCodeSchemaArray) throws Exception
  {
    // Returns "" for a null parameter or an empty code array. Otherwise each CodeSchema's string
    // form is followed by a space, so two codes print as "c1 c2 ".
    String strCodeSchema = "";
    if (objCodeSchemaArray != null && objCodeSchemaArray.getCodeSchema() != null &&
        objCodeSchemaArray.getCodeSchema().length > 0)
    {
      for (CodeSchema objCodeSchema : objCodeSchemaArray.getCodeSchema())
      {
        strCodeSchema += objCodeSchema + " ";
      }
    }
    return strCodeSchema;
  }
  
	
	
  /**
   * Maps each classification to a CodeSchema using its node representation and only the first
   * entry of its schema list, or null when that list is missing or empty. A null or empty input
   * array yields null.
   */
  private static CodeSchema[] mapIHEClassificationArray(IHEClassification[] objClassificationArray) throws Exception
	{
     if (objClassificationArray == null || objClassificationArray.length <= 0)
       return null;
       
		 CodeSchema[] objCodeSchemaArray = new CodeSchema[objClassificationArray.length]; 
		 for (int i = 0; i < objClassificationArray.length; ++i)
		 {
			  IHEClassification objClassification = objClassificationArray[i];
			  
		    CodeSchema objCodeSchema = new CodeSchema(
		      objClassification.getNodeRepresentation(), 
		      (objClassification.getSchema() != null && objClassification.getSchema().size() > 0 ? 
						objClassification.getSchema().get(0) : null)
						);
				objCodeSchemaArray[i] = objCodeSchema;
		 }  	
     
     return objCodeSchemaArray;
	}

  /**
   * Single-classification form of the mapping above, returning a one-element array so it fits the
   * same CodeQueryParameter constructor.
   */
  private static CodeSchema[] mapIHEClassification(IHEClassification objClassification) throws Exception
  {
    if (objClassification == null)
         return null;
         
     CodeSchema[] objCodeSchemaArray = new CodeSchema[1];
     CodeSchema objCodeSchema = new CodeSchema(
        objClassification.getNodeRepresentation(), 
        (objClassification.getSchema() != null && objClassification.getSchema().size() > 0 ? 
          objClassification.getSchema().get(0) : null)
          );
    objCodeSchemaArray[0] = objCodeSchema;
     
     return objCodeSchemaArray;
  }
	
	 
	/**
	 * A null classification gives no parameter at all, which the patient query treats as no filter
	 * for that code. Otherwise the codes are joined with "or".
	 */
	private static CodeQueryParameter createCodeQueryParameter(IHEClassification objClassification) throws Exception
  {
    if (objClassification == null)
      return null;
    return new CodeQueryParameter(mapIHEClassification(objClassification), "or");
  }

  /**
   * Only a null array is caught here; an empty array still produces a CodeQueryParameter, whose
   * code schema is null because the mapping returns null.
   */
  private static CodeQueryParameter createCodeQueryParameter(IHEClassification[] objClassification) throws Exception
  {
    if (objClassification == null)
      return null;
    return new CodeQueryParameter(mapIHEClassificationArray(objClassification), "or");
  }
  
	/**
	 * Turns a single date string into a range whose start and end are the same value; null or ""
	 * yields no range.
	 */
	private static DateTimeRange mapDateTimeRange(String strDate) throws Exception 
	{ 
		if (strDate == null || strDate.equals("")) 
			return null; 
		return new DateTimeRange(strDate, strDate); 
	}
}
