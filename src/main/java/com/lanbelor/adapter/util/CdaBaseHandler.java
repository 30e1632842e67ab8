package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.lanbelor.adapter.config.SpiritAdapterUtil;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.cda.base.ContentMapper;
import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.ehr.base.mapper.patient.EhrPatientMapper;
import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides common methods to handle CDA documents. Therefore  all Base-profile
 * CDAs can be send to the Xds infrastructure.  Furthermore functionality to handle
 * BPPC consents is provided.
 */
public class CdaBaseHandler
{
    protected ArchiveLogMessage log;
    protected SpiritHl7Forward objHL7Forward;
    protected Message objHL7Msg;
    protected CodeMap objContentMap;
    protected String strPatientID;
    protected String strSourceRecordTargetID;
    /**
     * This is one static mapper shared by all handlers, so reload changes the templates for every
     * instance.
     */
    public static ContentMapper objContentMapper = ContentMapper.getInstance();

    /**
     * This runs once when the class is loaded and registers the EHR and USER DTO creator
     * factories. A failure is only printed, so the class still loads without them.
     */
    static
    {
        try
        {
            // Loading InfoFac for EHR and for User DTO creator
            DtoInfoFacEHR.getInstance();
            DtoGroupCreatorFacCl.registerDtoGroupCreatorFac( new DtoCreatorFacClEHR() );
            DtoInfoFacUSER.getInstance();
            DtoGroupCreatorFacCl.registerDtoGroupCreatorFac( new DtoCreatorFacClUSER() );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Constructor
     *
     * @param log Display, log file
     * @param objHL7Msg hl7 message which was the input of the HL7-adapter
     * @param objHL7Forward HL7 forward configuration
     * @param strCodeMapName Name of the code mapper
     *
     * @exception Exception
     */
    public CdaBaseHandler( ArchiveLogMessage log,
            SpiritHl7Forward objHL7Forward,
            Message objHL7Msg,
            String strCodeMapName ) throws Exception
    {
        this.log = log;
        this.objHL7Forward = objHL7Forward;
        this.objHL7Msg = objHL7Msg;
        // The code map is looked up by name at construction. A missing map makes the handler
        // unusable, so construction fails at once.
        objContentMap = HL7CodeMapper.instance().getMapper( ).getCodeMap( strCodeMapName );
        if ( objContentMap == null )
        {
            // No code mapper with the given name found
            throw new Exception( "No codeMap '" + strCodeMapName + "' found in '" + HL7CodeMapper.instance().getCodeMapDir().getAbsolutePath() + "'." );
        }
    }

    /**
     * Reload the content mapper to find new configured CDA templates.
     *
     * @throws Exception
     */
    public static void reload() throws Exception
    {
        // The content mapper is reloaded first, then the translations. Both are static, so all
        // handlers see the change.
        objContentMapper.reloadContentMapper();
        Translation.reloadLanguageProperties();
    }

    /**
     * Create a simplified PatientDTO with just a PID needed
     * for the Xds Metadata creation.
     *
     * @param objLocalPatientId  the id of the patient in this machine
     * @param objXdsPatId        the Xds id of the patient
     *
     * @exception Exception
     * @return Patient data transfer object
     */
    public EhrPatientClientDto getPatient( Hl7PatId objLocalPatientId,
            Hl7PatId objXdsPatId ) throws Exception
    {
        final String cnstMethod = "getPatient: ";

        // Get message header to get message information
        Segment objMSH = (Segment) objHL7Msg.get( "MSH" );

        // Check patId and domainId
        if ( objLocalPatientId == null && objXdsPatId == null )
        {
            // No PatId is available to create Xds MetaData
            throw new Exception( "No LocalPatientId and XdsPatientId available." );
        }
        // When only a local ID is given, it also serves as the Xds ID. It must still pass the
        // domain check below.
        if ( objXdsPatId == null )
        {
            log.addWarn( cnstMethod + "No XdsPatientId available, use LocalPatientId as XdsPatientId=" + objLocalPatientId );
            objXdsPatId = objLocalPatientId;
        }
        // When only an Xds ID is given, it also serves as the local ID.
        if ( objLocalPatientId == null )
        {
            log.addWarn( cnstMethod + "No LocalPatientId available, use XdsPatientId as LocalPatientId=" + objXdsPatId );
            objLocalPatientId = objXdsPatId;
        }
        // The Xds patient ID must belong to the domain configured for the Xds source. Otherwise
        // the document would be registered under a foreign domain.
        if ( !objXdsPatId.getDomainId().equals( objHL7Forward.getAdapt().getXdsSourceCfg().getXdsDomainID() ) )
        {
            // Domain id of the patient ID doesn't fit the Xds configuration
            throw new Exception( "DomainId of XdsPatientId isn't the same as the XdsDomainId of XdsSourceCfg." );
        }

        // Get the PID from the message
        SegmentFinder objFinder = new SegmentFinder( objHL7Msg );
        // Only the first PID segment of the message is used.
        Segment objPID = objFinder.findSegment( "PID", 0 );

        //Map PID to patient
        log.addInfo( cnstMethod + "Map PID to patient" );

        // Map PID to patient DTO (EHR Client)
        PixPatientDto objPixPat = HL72DTO.mapPID2PixPatient( objMSH, objPID );
        EhrPatientClientDto objPatient = EhrPatientMapper.mapPixPat( objPixPat, null, null );

        // Set allow remote submit and the subset patId behavior
        objPatient.setAllowRemoteSubmit( true );
        // The subset PatId behavior is set to the fixed value 2.
        objPatient.setSubsetPatIdBehavior( 2 );

        // Check if LocalPatId is already part of the set
        // of the patient's PIDs. If not, add it to the list.
        addPIDIfNotFound( objPatient, objLocalPatientId );

        // For Xds a PatId is necessary. Take the XdsPatientId and
        // check if it is part of the set of Pids.  If not, add the PID of
        // XdsDomainId.
        addPIDIfNotFound( objPatient, objXdsPatId );

        // Set for each PID if it is the local or Xds PID
        ArrayList<EhrPIDClientDto> objPidList = objPatient.getPid();
        log.addInfo( cnstMethod + "There are  " + objPidList.size() + " PIDs for the patient available." );
        // The keys are patient ID, domain ID and namespace joined without a separator. For example
        // "123", "1.2.3" and "NS" give "1231.2.3NS". The PID keys in the loop and in
        // addPIDIfNotFound are built the same way, so they compare equal for the same triple.
        String strPidLocalKey = objLocalPatientId.getPatId() + "" + objLocalPatientId.getDomainId() + "" + objLocalPatientId.getNameSpace();
        String strPidXdsKey = objXdsPatId.getPatId() + "" + objXdsPatId.getDomainId() + "" + objXdsPatId.getNameSpace();

        for ( EhrPIDClientDto objPid : objPidList )
        {
            // Check if PID is the local PID or the Xds PID
            String strPidKey = objPid.getPatientID() + "" + objPid.getDomain().getAuthUniversalID() + "" + objPid.getDomain().getAuthNamespaceID();
            log.addFinest( cnstMethod + "handlePID=" + strPidKey );
            // These are independent ifs, not else branches. When the local and Xds IDs produce the
            // same key, one PID receives both the PI and the XDS flag sets.
            if ( strPidKey.equals( strPidLocalKey ) )
            {
                // The current handle pid is the local pid
                log.addFine( cnstMethod + "Set flag PI and local PI for ID=" + objLocalPatientId.getPatId() );
                objPid.setFlagPI();
                objPid.setFlagLocalPI();
            }
            if ( strPidKey.equals( strPidXdsKey ) )
            {
                // The current handle pid is the Xds pid
                log.addFine( cnstMethod + "Set flag XDS and local XDS for ID=" + objLocalPatientId.getPatId() );
                objPid.setFlagXDS();
                objPid.setFlagLocalXDS();
            }
            // Appending "" turns a null authority ID into the text "null", so the comparison never
            // throws. A PID whose authority universal ID equals this fixed OID gets the HC flag,
            // in addition to any PI or XDS flags.
            if ( objPid.getDomain() != null && "1.2.40.0.10.1.4.3.1".equals( objPid.getDomain().getAuthUniversalID() + "" ) )
            {
                // The current Pid is a social security number
                log.addFine( cnstMethod + "Set flag HC/SVNR for ID=" + objLocalPatientId.getPatId() );
                objPid.setFlagHC();
            }
        }

        // Set member variables
        strPatientID = objXdsPatId.createXdsPatId();
        strSourceRecordTargetID = objLocalPatientId.createXdsSourcePatId( true );
        // The Xds patient ID goes into the metadata as the patient ID. The local ID is used as the
        // source record target ID.
        log.addInfo( cnstMethod + "Xds PatientID=" + strPatientID + ", SrcRecordTargetID=" + strSourceRecordTargetID );
        return objPatient;
    }

    /**
     * Check if the given PID is already part of the set
     * of patient's PIDs. If not, add it to the list of PIDs
     *
     * @param objPatient patient which contains the PID list
     * @param pid pid to check
     */
    private void addPIDIfNotFound( EhrPatientClientDto objPatient, Hl7PatId pid )
    {
        boolean found = false;
        // The key uses the same patient ID, domain and namespace format as getPatient. That way a
        // PID already present from the PID segment is not added a second time.
        String strPidLocalKey = pid.getPatId() + "" + pid.getDomainId() + "" + pid.getNameSpace();
        for ( EhrPIDClientDto objPid : objPatient.getPid() )
        {
            String strPidKey = objPid.getPatientID() + "" + objPid.getDomain().getAuthUniversalID() + "" + objPid.getDomain().getAuthNamespaceID();
            if ( strPidKey.equals( strPidLocalKey ) )
            {
                found = true;
                break;
            }
        }
        if ( !found )
        {
            log.addFine( "add adapter PID to patient :" + strPidLocalKey );
            // The list returned by getPid is changed in place. The caller sees the added PID in
            // its patient object.
            objPatient.getPid().add( pid.createPix() );
        }
    }

    /**
     * Handles the submission of a CDA document.
     *
     * @param xmlDocument         The CDA document as an XML document
     * @param strContentTypeCode  The content type code (LOINC)
     * @param strClassCode        The CDA class code
     * @param strFormatCode       The CDA format code
     * @param strHealthcareFacilityTypeCode  The CDA healthcare facility type code
     * @param strPracticeSettingCode         The CDA practice setting code
     * @param objEventCodeList    A List of event codes which shall be assigned to the document metadata
     *                               (event detection)
     * @param objRelatedDocument  A related document which shall be replaced by
     *                              this document.
     *                               If the referenced document cannot be found it is inserted as a new document.
     * @exception Exception
     */
    public void submitCdaDocument( Document xmlDocument,
            String strContentTypeCode,
            String strClassCode,
            String strFormatCode,
            String strHealthcareFacilityTypeCode,
            String strPracticeSettingCode,
            ArrayList<IHEClassification> objEventCodeList,
            RelatedDocument objRelatedDocument ) throws Exception
    {
        // Here no reference IDs and no submission time are passed on.
        submitCdaDocument( xmlDocument, strContentTypeCode, strClassCode, strFormatCode, strHealthcareFacilityTypeCode,
                strPracticeSettingCode, objEventCodeList, null, objRelatedDocument, null );
    }

    /**
     * Handles the submission of a CDA document.
     *
     * @param xmlDocument         The CDA document as an XML document
     * @param strContentTypeCode  The Loinc code which identifies the content type
     * @param strClassCode        The values for the class code
     * @param strFormatCode       The values for the format code
     * @param strHealthcareFacilityTypeCode  From where is this document coming from
     * @param strPracticeSettingCode   What is the specialization of this document
     * @param objEventCodeList    the value and name for the event code
     * @param objReferenceIdList  Reference ID list of the CDA document
     * @param objRelatedDocument  For information if this document is an extension, replacement or append
     * to a other document/CDA.
     * @param strSubmissionTime   A time label for the submission.
     *                              (Time format=yyyyMMddHHmmss).
     *
     * @exception Exception
     */
    public void submitCdaDocument( Document xmlDocument,
            String strContentTypeCode,
            String strClassCode,
            String strFormatCode,
            String strHealthcareFacilityTypeCode,
            String strPracticeSettingCode,
            ArrayList<IHEClassification> objEventCodeList,
            List<String> objReferenceIdList,
            RelatedDocument objRelatedDocument,
            String strSubmissionTime ) throws Exception
    {
        // Get the UUID of the parent document if
        // there should be a parent document
        DocumentItem objRelatedDocumentItem = getRelatedDocumentItem( objRelatedDocument );
        String strParentDocumentUUID = (objRelatedDocumentItem != null) ? objRelatedDocumentItem.getUUID() : null;
        // The relation comes from the code map and defaults to "RPLC". It is passed even when no
        // parent UUID was found.
        String strParentRelation = objContentMap.getCIValue( "DocumentRelation", "RPLC" );

        // The IHEClassification for the facility type is null here, so the string
        // strHealthcareFacilityTypeCode is kept.
        submitCdaDocument( xmlDocument,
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
                strSubmissionTime );
    }

    /**
     * Handles the submission of a CDA document.
     *
     * @param xmlDocument    The CDA document as an XML document
     * @param strContentTypeCode  The Loinc code which identifies the content type
     * @param strClassCode        The values for the class code
     * @param strFormatCode       The values for the format code
     * @param strHealthcareFacilityTypeCode  From where is this document coming from
     * @param objHealthcareFacilityTypeCode  HealthcareFacilityTypeCode (IHE classification)
     *                                        (if null it's not set and strHealthcareFacilityTypeCode
     *                                        is used)
     * @param strPracticeSettingCode   What is the specialization of this document
     * @param objEventCodeList    Event detection (event code)
     * @param objReferenceIdList  Reference ID list of the CDA document
     * @param strParentDocumentUUID  UUID of the document which should be replaced by this document
     * @param strParentRelation      Relation type (e.g. "RPLC" when a document is replaced by this document)
     * @param strSubmissionTime   A time label for the submission.
     *                              (Time format=yyyyMMddHHmmss).
     *
     * @exception Exception
     */
    public void submitCdaDocument( Document xmlDocument,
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
            String strSubmissionTime ) throws Exception
    {
        // Serialize the XML document to a byte[]
        TransactionTimer objTimer = log.addOrCreateTransactionTimer( "CdaBaseHandler.serializeXmlToBytes" );
        ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
        StreamResult objOutResult = new StreamResult( objOutStream );
        DOMSource objDomSource = new DOMSource( xmlDocument );
        Transformer transformer = getTransformer();
        transformer.transform( objDomSource, objOutResult );
        // The serialized bytes are both sent and parsed again below.
        byte[] byteCdaArray = objOutStream.toByteArray();
        // The DOM is parsed again from the serialized bytes. The metadata below is then read from
        // exactly the bytes that are sent in byteCdaArray, not from the caller's DOM.
        xmlDocument = new XmlReader().read( objOutStream.toByteArray() );
        objTimer.stopTimer();

        // The full document is only written at finest level, because it can be large.
        if ( log.shouldLogFinest() )
        {
            log.addFinest( "submitCdaDocument: CDA Document:\n" + objOutStream.toString() );
        }

        // Create the Xds metadata for the CDA document
        objTimer = log.addOrCreateTransactionTimer( "CdaBaseHandler.doCdaToXdsMetadataBinding" );
        log.addInfo( "submitCdaDocument: Create Xds Metadata for CDA document." );
        XdsMetadata objXdsMetadata = new XdsMetadata();
        SubmissionSetMetadata objSubSetMetadata = objXdsMetadata.getSubmissionSetMetadata(
                xmlDocument.getDocumentElement(), strContentTypeCode, strPatientID, strSubmissionTime );
        DocumentMetadata objDocMetadata = objXdsMetadata.getDocumentMetadata(
                xmlDocument.getDocumentElement(), strPracticeSettingCode, strHealthcareFacilityTypeCode, strFormatCode, strClassCode,
                strParentDocumentUUID, strParentRelation, strPatientID, strSourceRecordTargetID, objReferenceIdList );

        // Eventually there are some event codes which are detected in the input
        // message
        if ( objEventCodeList != null && objEventCodeList.size() > 0 )
        {
            // Detected event codes are added after the ones taken from the CDA. They do not
            // replace them.
            objDocMetadata.setEventCode( mergeArray( objDocMetadata.getEventCode(), objEventCodeList ) );
        }

        // Eventually set new HealthcareFacilityCode
        if ( objHealthcareFacilityTypeCode != null )
        {
            // A given classification replaces the facility code that was built from
            // strHealthcareFacilityTypeCode.
            objDocMetadata.setHealthcareFacilityCode( objHealthcareFacilityTypeCode );
        }

        // Try to find additional ELGA information
        Hl7Mapper objHL7Mapper = new Hl7Mapper(
                log, objHL7Msg, objHL7Forward.getMdmXdsMappingCfg() );

        // ELGA
        String strValue = (String) objHL7Mapper.getValueForKey( "dm.noebisIsElga" );
        // Each custom slot is added only when the MDM/XDS mapping yields a value for its key. A
        // null value leaves the slot out.
        if ( strValue != null )
        {
            objDocMetadata.addCustomSlot( "urn:ts-noebis:isELGA", strValue );
        }

        // PRI
        strValue = (String) objHL7Mapper.getValueForKey( "dm.noebisPRI" );
        if ( strValue != null )
        {
            objDocMetadata.addCustomSlot( "urn:ts-noebis:PRI", strValue );
        }

        // SOO
        strValue = (String) objHL7Mapper.getValueForKey( "dm.noebisSOO" );
        if ( strValue != null )
        {
            objDocMetadata.addCustomSlot( "urn:ts-noebis:SOO", strValue );
        }

        // FUCo
        strValue = (String) objHL7Mapper.getValueForKey( "dm.noebisFUCO" );
        if ( strValue != null )
        {
            objDocMetadata.addCustomSlot( "urn:ts-noebis:FUCO", strValue );
        }

        // BSC-Flag
        strValue = (String) objHL7Mapper.getValueForKey( "dm.noebisBSC" );
        if ( strValue != null )
        {
            objDocMetadata.addCustomSlot( "urn:ts-noebis:BSC-Flag", strValue );
        }
        
        // VisitNumber
        strValue = (String) objHL7Mapper.getValueForKey( "dm.noebisVisitNumber" );
        if ( strValue != null )
        {
            objDocMetadata.addCustomSlot( "urn:ts-noebis:visitNumber", strValue );
        }
        
        // Alternate VisitNumber
        strValue = (String) objHL7Mapper.getValueForKey( "dm.noebisAlternateVisitNumber" );
        if ( strValue != null )
        {
            objDocMetadata.addCustomSlot( "urn:ts-noebis:alternateVisitNumber", strValue );
        }
        
        if ( log.shouldLogFinest() )
        {
            log.addFinest( "submitCdaDocument: SubmissionSetMetadata:\n" + objSubSetMetadata.toString() + "\n\nDocumentMetadata:\n" + objDocMetadata.toString() );
        }
        objTimer.stopTimer();

        // Write metadata into new XML document
        objTimer = log.addOrCreateTransactionTimer( "CdaBaseHandler.createXdsMetadata" );
        MetadataCreator objMetadataCreator = new MetadataCreator( objDocMetadata, objSubSetMetadata, null );
        Document xmlMetadata = objMetadataCreator.create();
        objTimer.stopTimer();

        // Create array of SourceDocument
        InputStream objDocumentStream = new ByteArrayInputStream( byteCdaArray );
        SourceDocument objSrcDocument = new SourceDocument( objDocumentStream, objDocMetadata );
        SourceDocument[] objSrcDocumentArray =
        {
            objSrcDocument
        };

        // Audit parameter for the Xds submission
        XdsAuditParameter objXdsAuditParams = new XdsAuditParameter( "CdaAdapter", null, null, objSubSetMetadata.getPatientID() );

        // Submit Xds Metadata and CDA document
        log.addInfo( "submitCdaDocument: Submit CDA document." );
        objTimer = log.addOrCreateTransactionTimer( "CdaBaseHandler.XdsSrcSender.send" );
        try
        {
            // EhrDocument submission
            XdsSrcSender objSender = new XdsSrcSender(
                    log, objHL7Forward.getAdapt().getDummyTokenCfg() );
            objSender.send( objXdsAuditParams, xmlMetadata, objSrcDocumentArray, objHL7Forward.getAdapt().getXdsSourceCfg() );
            objTimer.stopTimer();
        }
        catch ( Exception e )
        {
            objTimer.stopTimer();
            // Only an error whose message contains "{XDSNonIdenticalHash}" may lead to a
            // resubmission. That is the XDS registry's error for a uniqueID that is already stored
            // with different content. Any other error, and any exception with a null message, goes
            // back to the caller unchanged.
            if ( e.getMessage() == null || e.getMessage().indexOf( "{XDSNonIdenticalHash}" ) == -1 )
            {
                // There was an other error as a duplicate error. This exception
                // can't be handled
                throw e;
            }

            // Double submission. This can happen when the same lab   report is
            // sent twice. So try to resubmit this document
            boolean bolResubmitDuplicates = objContentMap.getCIValueBool( "ResubmitDuplicates", false );
            if ( !bolResubmitDuplicates )
            {
                // Duplicates don't have to be resubmitted. The caller have to
                // handle this exception.
                throw e;
            }

            // Try to resubmit document
            resubmitDuplicates( objXdsMetadata, objSubSetMetadata, objDocMetadata, objXdsAuditParams, byteCdaArray );
        }
    }

    /**
     * Handles the submission of a Lab document
     *
     * @param xmlDocument             The lab document as an XML document
     * @param strContentTypeCode      The content type code (LOINC)
     * @param strClassCode            The content class code
     * @param strFormatCode           The format code
     * @param strHealthcareFacilityTypeCode  From where is this document coming from
     * @param strPracticeSettingCode  What is the specialization of this document
     * @param objEventCodeList        the list of values for the event code
     * @param  objReferenceIdList     Reference ID list of the CDA document
     * @param strSubmissionTime       Time when the classification entry was applied
     *                                (Time format=yyyyMMddHHmmss).
     *
     * @exception Exception
     */
    public void submitLabDocument( Document xmlDocument,
            String strContentTypeCode,
            String strClassCode,
            String strFormatCode,
            String strHealthcareFacilityTypeCode,
            String strPracticeSettingCode,
            ArrayList<IHEClassification> objEventCodeList,
            List<String> objReferenceIdList,
            String strSubmissionTime) throws Exception
    {
        // Serialize the XML document to a byte[]
        TransactionTimer objTimer = log.addOrCreateTransactionTimer( "submitLabDocument.serializeXmlToBytes" );
        ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
        StreamResult objOutResult = new StreamResult( objOutStream );
        DOMSource objDomSource = new DOMSource( xmlDocument );
        Transformer transformer = getTransformer();
        transformer.transform( objDomSource, objOutResult );
        byte[] byteCdaArray = objOutStream.toByteArray();
        // The DOM is parsed again from the serialized bytes, so the metadata matches the submitted
        // byte content.
        xmlDocument = new XmlReader().read( objOutStream.toByteArray() );
        objTimer.stopTimer();

        if ( log.shouldLogFinest() )
        {
            log.addFinest( "submitLabDocument: Lab Document:\n" + objOutStream.toString() );
        }

        String strParentDocumentUUID = null;
        String strParentRelation = null;
        // For lab documents the parent is looked up by reference ID instead of by related
        // document. An empty or null list skips the query.
        if ( objReferenceIdList != null && objReferenceIdList.size() > 0 )
        {
            // Try to find parent document
            String[] strReferenceIdArray = new String[ objReferenceIdList.size() ];
            // The reference IDs are copied into an array because the query takes a String array.
            for ( int i=0; i < objReferenceIdList.size(); i++ )
            {
                strReferenceIdArray[i] = objReferenceIdList.get(i);
            }
            log.addInfo( "submitLabDocument: Try to query parent document with referenceIdList=" + Arrays.toString( strReferenceIdArray ) );
            DocumentItem objDocItem = SpiritAdapterUtil.getDocumentByReferenceId(
                    objHL7Forward.getAdapt().getXdsConsumerCfg(), objHL7Forward.getAdapt().getDummyTokenCfg(), log, strPatientID, strReferenceIdArray );
            // "{null}" in this log line means no parent was found. In that case no relation is
            // set.
            log.addInfo( "submitLabDocument: Parent doc found=" + ((objDocItem != null) ? objDocItem.getUUID() : "{null}" ) + ", Relation=" + "RPLC" );
            if ( objDocItem != null )
            {
                strParentDocumentUUID = objDocItem.getUUID();
                // For lab documents the relation is always "RPLC". It is not read from the code
                // map "DocumentRelation" value as in submitCdaDocument.
                strParentRelation = "RPLC";
            }
        }
        else
        {
            log.addInfo( "submitLabDocument: No referenceIdList set. No query for parent document has to be performed." );
        }

        // Create the Xds metadata for the lab document
        objTimer = log.addOrCreateTransactionTimer( "submitLabDocument.doCdaToXdsMetadataBinding" );
        log.addInfo( "submitLabDocument: Create Xds Metadata for CDA document." );
        XdsMetadata objXdsMetadata = new XdsMetadata();
        SubmissionSetMetadata objSubSetMetadata = objXdsMetadata.getSubmissionSetMetadata(
                xmlDocument.getDocumentElement(), strContentTypeCode, strPatientID, strSubmissionTime );
        DocumentMetadata objDocMetadata = objXdsMetadata.getDocumentMetadata(
                xmlDocument.getDocumentElement(), strPracticeSettingCode, strHealthcareFacilityTypeCode, strFormatCode, strClassCode,
                strParentDocumentUUID, strParentRelation, strPatientID, strSourceRecordTargetID, objReferenceIdList );

        // When reference IDs are given, they are set on the metadata again after it is built.
        if ( objReferenceIdList != null && objReferenceIdList.size() > 0 )
        {
            // Set reference id list explicitly
            objDocMetadata.setReferenceIdList( objReferenceIdList );
        }

        // Eventually there are some event codes which are detected in the input
        // message
        if ( objEventCodeList != null && objEventCodeList.size() > 0 )
        {
            objDocMetadata.setEventCode( mergeArray( objDocMetadata.getEventCode(), objEventCodeList ) );
        }

        if ( log.shouldLogFinest() )
        {
            log.addFinest( "submitCdaDocument: SubmissionSetMetadata:\n" + objSubSetMetadata.toString() + "\n\nDocumentMetadata:\n" + objDocMetadata.toString() );
        }
        objTimer.stopTimer();

        // Write metadata into new XML document
        objTimer = log.addOrCreateTransactionTimer( "CdaBaseHandler.createXdsMetadata" );
        MetadataCreator objMetadataCreator = new MetadataCreator( objDocMetadata, objSubSetMetadata, null );
        Document xmlMetadata = objMetadataCreator.create();
        objTimer.stopTimer();

        // Create array of SourceDocument
        InputStream objDocumentStream = new ByteArrayInputStream( byteCdaArray );
        SourceDocument objSrcDocument = new SourceDocument( objDocumentStream, objDocMetadata );
        SourceDocument[] objSrcDocumentArray = {objSrcDocument };

        // Audit parameter for the Xds submission
        XdsAuditParameter objXdsAuditParams = new XdsAuditParameter( "CdaAdapter", null, null, objSubSetMetadata.getPatientID() );

        // Submit Xds Metadata and CDA document
        log.addInfo( "submitLabDocument: Submit CDA document." );
        objTimer = log.addOrCreateTransactionTimer( "CdaBaseHandler.XdsSrcSender.send" );
        try
        {
            // EhrDocument submission
            XdsSrcSender objSender = new XdsSrcSender(
                    log, objHL7Forward.getAdapt().getDummyTokenCfg() );
            objSender.send( objXdsAuditParams, xmlMetadata, objSrcDocumentArray, objHL7Forward.getAdapt().getXdsSourceCfg() );
            objTimer.stopTimer();
        }
        catch ( Exception e )
        {
            objTimer.stopTimer();
            // Lab submissions have no duplicate handling. Every send failure is rethrown after the
            // timer is stopped.
            throw e;
        }
    }

    /**
     * Get transformer
     *
     * @return Transformer to transform between xml and string
     * @throws Exception
     */
    private Transformer getTransformer() throws Exception
    {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
        transformer.setOutputProperty( OutputKeys.METHOD, "xml" );
        // The output encoding comes from the system configuration. The serialized bytes and their
        // XML declaration use that encoding.
        transformer.setOutputProperty( OutputKeys.ENCODING, SSysCfgImpl.instance().getEncoding() );
        // This key is specific to the Apache and JDK XSLT processors. Other processors may ignore
        // it and change the indentation of the output.
        transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
        transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
        return transformer;
    }

    /**
     * Load parent document via Xds and return new version number.
     *
     * @param objRelatedDocumentList  List of related documents
     *
     * @return String
     * @throws Exception
     */
    protected String getVersionNumberFromParentDocument( ArrayList<RelatedDocument> objRelatedDocumentList ) throws Exception
    {
        // Default version number
        String strVersion = "1";

        if ( objRelatedDocumentList == null || objRelatedDocumentList.isEmpty() )
        {
            log.addFine( "getVersionNumberFromParentDocument: No information about related document available." );
            return strVersion;
        }

        // The home community ID from the code map limits the parent query.
        String strHomeCommunityId = objContentMap.getNotNull( "HomeCommunityId" );

        // Get uniqueID of the parent document
        RelatedDocument objRelatedDocument = objRelatedDocumentList.get( 0 );
        // Only the first related document, and only its first document ID, decide which parent is
        // queried.
        Identifier objDocumentId = (objRelatedDocument.getDocumentIdList() != null && objRelatedDocument.getDocumentIdList().size() > 0 ) ? (Identifier) objRelatedDocument.getDocumentIdList().get( 0 ) : null;
        String strUniqueID = CdaUtilities.getDocumentUniqueId( objDocumentId );
        String[] strUniqueIDs = { strUniqueID };

        // Query via Xds the parent document
        log.addInfo( "getVersionNumberFromParentDocument: Query parent document with uniqueID '" + strUniqueID + "' and homeCommunityId '" + strHomeCommunityId + "'. " );
        XdsAuditParameter objAuditParameter = new XdsAuditParameter( "SpiritHL7AdapterForward", null, null, null );
        List<DocumentItem> objDocumentList = SpiritAdapterUtil.getDocumentsByUniqueId(
                objHL7Forward.getAdapt().getXdsConsumerCfg(), objHL7Forward.getAdapt().getDummyTokenCfg(), log, objAuditParameter, strUniqueIDs, strHomeCommunityId );
        // Unlike getRelatedDocumentItem, a missing parent is an error here, not a null result.
        if ( objDocumentList == null || objDocumentList.isEmpty() )
        {
            // No parent document available
            log.addError( "getVersionNumberFromParentDocument: No document found with uniqueID=" + strUniqueID );
            throw new Exception( "getVersionNumberFromParentDocument: No document found with uniqueID=" + strUniqueID );
        }
        DocumentItem objDocument = objDocumentList.get( 0 );

        // Only XML parent documents are retrieved to read their version. For other MIME types the
        // default "1" is returned.
        if ( objDocument.getMimeType().getMimeType().equalsIgnoreCase( "text/xml" ) )
        {
            // XML document. Retrieve it to read the version number
            XdsStoredQuery xStoredQ = SpiritAdapterUtil.getXdsStoredQuery( objHL7Forward.getAdapt().getXdsConsumerCfg(), objHL7Forward.getAdapt().getDummyTokenCfg(), log );
            // Only the first query result is retrieved.
            InputStream objInStream = xStoredQ.retrieveDocument( objAuditParameter, objDocumentList.get( 0 ) ).getDocumentStream();
            if ( objInStream == null )
            {
                // Retrieve was not successfully
                log.addError( "getVersionNumberFromParentDocument: Retrieving document with uniqueID '" + strUniqueID + "' wasn't successful." );
                throw new Exception( "getVersionNumberFromParentDocument: Retrieving document with uniqueID '" + strUniqueID + "' wasn't successful." );
            }
            Document xmlDocument = XmlCreator.createDocument( objInStream );
            // The version is read from versionNumber in the HL7 v3 namespace.
            Element elemVersion = XmlInspector.getSpecificElementByName( xmlDocument.getDocumentElement(), "versionNumber",
                    "urn:hl7-org:v3" );
            if ( elemVersion != null )
            {
                String strValue = XmlInspector.getAttributeValue( elemVersion, "value" );
                log.addInfo( "getVersionNumberFromParentDocument: Document (uniquID=" + strUniqueID + ") + has version number '" + strValue + "'." );
                try
                {
                    // Set new version number
                    int intVersion = Integer.parseInt( strValue );
                    // The new version is the parent's version plus one. A parent with
                    // versionNumber value="3" gives "4".
                    intVersion++;
                    strVersion = "" + intVersion;
                    log.addInfo( "getVersionNumberFromParentDocument: Version number for new document=" + strVersion );
                }
                catch ( Exception e )
                {
                    log.addError( "getVersionNumberFromParentDocument: Unable to parse value '" + strValue + "' to integer.", e );
                    ByteArrayOutputStream objCda = new ByteArrayOutputStream();
                    new XmlSerializer().serialize( xmlDocument, objCda );
                    log.addError( objCda.toString() );
                }
            }
            else
            {
                // No version number found
                log.addError( "getVersionNumberFromParentDocument: Document doesn't include any version number." );
                // When the parent has no versionNumber element, the version stays "1" and the
                // document is logged.
                ByteArrayOutputStream objCda = new ByteArrayOutputStream();
                new XmlSerializer().serialize( xmlDocument, objCda );
                log.addError( objCda.toString() );
            }
        }
        else
        {
            // Document type isn't XML
            log.addInfo( "getVersionNumberFromParentDocument: MimeType of document=" + objDocument.getMimeType() );
        }
        return strVersion;
    }

    /**
     * Check if a document is already stored in Xds and try to resubmit it.
     *
     * @param   objXdsMetadata     Xds metadata object model
     * @param   objSubSetMetadata  Object model of submission set metadata
     * @param   objDocMetadata     Simplified Xds(EbXML) classification map
     * @param   objXdsAuditParams  Audit parameter
     * @param   byteCdaArray       CDA document as byte[]
     *
     * @exception Exception
     */
    private void resubmitDuplicates( XdsMetadata objXdsMetadata,
            SubmissionSetMetadata objSubSetMetadata,
            DocumentMetadata objDocMetadata,
            XdsAuditParameter objXdsAuditParams,
            byte[] byteCdaArray ) throws Exception
    {
        // Double submission. So set the related document information and
        // resubmit the document with this information. At first get the UUID
        // of the already submitted document
        String strDocumentUniqueID = objDocMetadata.getUniqueID();
        log.addInfo( "resubmitDuplicates: Document with uniqueID '" + strDocumentUniqueID + "' is already submitted. Try to resubmit duplicate." );

        // Query all documents with the same codes and then use the
        // uniqueID to select the already submitted duplicate document.
        TransactionTimer objTimer = log.addOrCreateTransactionTimer( "CdaBaseHandler.resubmitDuplicates.queryDocumentsAndAssociations" );

        // Collect the author persons as query filter
        List<String> authorList = new ArrayList<String>();
        // Authors without a person name, either null or empty, are left out of the query filter.
        List<AuthorMetadata> authors = objDocMetadata.getAuthor();
        if ( authors != null )
        {
            for ( AuthorMetadata author : authors )
            {
                if ( author.getAuthorPerson() != null && author.getAuthorPerson().length() != 0 )
                {
                    authorList.add( author.getAuthorPerson() );
                }
            }
        }

        // The query looks for documents of this patient with the same codes and authors. The
        // duplicate is chosen among them by uniqueID.
        PatientContent objPatientContent = SpiritAdapterUtil.queryDocumentsAndAssociations(
                objHL7Forward.getAdapt().getXdsConsumerCfg(),
                objHL7Forward.getAdapt().getDummyTokenCfg(),
                log,
                strPatientID,
                objDocMetadata.getClassCode(),
                objDocMetadata.getTypeCode(),
                objDocMetadata.getPracticeSettingCode(),
                objDocMetadata.getHealthcareFacilityCode(),
                null,
                authorList.toArray( new String[0] ),
                objDocMetadata.getFormatCode() );

        objTimer.stopTimer();

        // Find correct lab duplicate, the approved document and not the
        // deprecated document
        objTimer = log.addOrCreateTransactionTimer( "CdaBaseHandler.resubmitDuplicates.getLatestApprovedParentDocument" );
        // Of all the documents the query returned, only the latest approved one matching the
        // rejected uniqueID is used as the parent. A missing match ends the resubmission with an
        // exception.
        DocumentItem objDocumentItem = SpiritAdapterUtil.getLatestApprovedParentDocument( log, objPatientContent, strDocumentUniqueID );
        objTimer.stopTimer();

        if ( objDocumentItem == null )
        {
            // Error when try to find already stored lab report
            throw new Exception( "Exception when try to find duplicate document in Xds. No duplicate found." );
        }

        String strDocumentRelation = objContentMap.getCIValue( "DocumentRelation", "RPLC" );
        // This UUID identifies the stored document, and the resubmission refers to it as its
        // parent.
        String strDocumentUUID = objDocumentItem.getUUID();
        log.addInfo( "resubmitDuplicates: Add the following document relation=" + strDocumentRelation +
                "; related document UUID=" + strDocumentUUID + ", uniqueID=" + objDocumentItem.getUniqueID() +
                ", status=" + objDocumentItem.getDocumentStatus() );
        // This writes the parent UUID and relation into objDocMetadata itself. It must run before
        // the MetadataCreator below reads that object.
        objXdsMetadata.setParentDocument( objDocMetadata, strDocumentUUID, strDocumentRelation );

        // Set new uniqueID
        objDocMetadata.setUniqueID( objDocMetadata.createUniqueID() );
        log.addInfo( "resubmitDuplicates: Set new UniqueID for document metadata=" + objDocMetadata.getUniqueID() );

        // Write the metadata into new XML document
        objTimer = log.addOrCreateTransactionTimer( "CdaBaseHandler.resubmitDuplicates.createXdsMetadata" );
        MetadataCreator objMetadataCreator = new MetadataCreator( objDocMetadata, objSubSetMetadata, null );
        Document xmlMetadata = objMetadataCreator.create();
        objTimer.stopTimer();

        // Create array of SourceDocument
        InputStream objDocumentStream = new ByteArrayInputStream( byteCdaArray );
        SourceDocument objSrcDocument = new SourceDocument( objDocumentStream, objDocMetadata );
        SourceDocument[] objSrcDocumentArray =
        { objSrcDocument };

        // Resubmit document with relation information
        objTimer = log.addOrCreateTransactionTimer( "CdaBaseHandler.resubmitDuplicates.XdsSrcSender.send" );
        XdsSrcSender objSender = new XdsSrcSender(
                log, objHL7Forward.getAdapt().getDummyTokenCfg() );
        // Errors from the resubmission go straight to the caller. Nothing is retried a second
        // time.
        objSender.send( objXdsAuditParams, xmlMetadata, objSrcDocumentArray, objHL7Forward.getAdapt().getXdsSourceCfg() );
        objTimer.stopTimer();
    }

    /**
     * Get related document item when a related document is available.
     *
     * @param objRelatedDocument  Related document object.
     * @return Document      Document object (null when a document couldn't be found)
     * @throws Exception
     */
    protected DocumentItem getRelatedDocumentItem( RelatedDocument objRelatedDocument ) throws Exception
    {
        if ( objRelatedDocument != null )
        {
            // For Related document information there is an entry available.
            // Therefore check if the related document is available in Xds.
            log.addInfo( "getRelatedDocumentItem: Related Document=" + objRelatedDocument );
            Identifier objDocumentId = (objRelatedDocument.getDocumentIdList() != null && objRelatedDocument.getDocumentIdList().size() > 0 ) ? (Identifier) objRelatedDocument.getDocumentIdList().get( 0 ) : null;
            String strDocumentUniqueId = CdaUtilities.getDocumentUniqueId( objDocumentId );
            // A null or empty unique ID skips the Xds query, and the method returns null.
            if ( strDocumentUniqueId != null && !strDocumentUniqueId.equals( "" ) )
            {
                // Unique ID is available. So check if a document with this
                // unique ID is available
                DocumentItem objDocumentItem = SpiritAdapterUtil.docExists(
                        strDocumentUniqueId,
                        objHL7Forward.getAdapt().getXdsConsumerCfg(),
                        objHL7Forward.getAdapt().getDummyTokenCfg(),
                        log );
                // When the related document is not found in Xds, this returns null. The caller
                // then submits the document as new, without a parent relation.
                if ( objDocumentItem != null )
                {
                    // Related document available in Xds
                    return objDocumentItem;
                }
            }
        }
        return null;
    }

    /**
     * Get related BPPC consent document if only one document is available.
     *
     * @param objClassCode                          Classification value "ClassCode
     * @param objFormatCode                         Classification value "FormatCode
     * @param objHealthcareFacilityTypeCode         Classification value "HealthcareFacilityTypeCode
     * @param strStatusArray                        Document status array (e.g. "Approved")
     *
     * @return DocumentItem
     * @throws Exception
     */
    protected DocumentItem getRelatedConsentDocument( IHEClassification objClassCode,
            IHEClassification objFormatCode,
            IHEClassification objHealthcareFacilityTypeCode,
            String[] strStatusArray ) throws Exception
    {
        // Get associated BPPC documents for this patient
        log.info( "getRelatedConsentDocument: ClassCode={" + ((objClassCode != null) ? objClassCode.getNodeRepresentation() + ", " + objClassCode.getValue() + ", " + objClassCode.getSchema() : "null" ) + "}\n"
                + "FormatCode={" + ((objFormatCode != null) ? objFormatCode.getNodeRepresentation() + ", " + objFormatCode.getValue() + ", " + objFormatCode.getSchema() : "null" ) + "}\n"
                + "HealthcareFacilityTypeCode={" + ((objHealthcareFacilityTypeCode != null) ? objHealthcareFacilityTypeCode.getNodeRepresentation() + ", " + objHealthcareFacilityTypeCode.getValue() + ", " + objHealthcareFacilityTypeCode.getSchema() : "null" )
                + "}" );
        TransactionTimer objTimer = log.addOrCreateTransactionTimer( "CdaBaseHandler.resubmitDuplicates.queryDocumentsAndAssociations" );
        PatientContent objPatientContent = SpiritAdapterUtil.queryDocumentsAndAssociations( objHL7Forward.getAdapt().getXdsConsumerCfg(), objHL7Forward.getAdapt().getDummyTokenCfg(), log,
                strPatientID, objClassCode,
                objFormatCode,
                objHealthcareFacilityTypeCode,
                strStatusArray );
        objTimer.stopTimer();
        // A null result or a null document list from the query also gives null.
        if ( objPatientContent != null && objPatientContent.getDocuments() != null )
        {
            // There are associated BPPC documents available
            log.addInfo( "There are " + objPatientContent.getDocuments().size() + " BPPC documents available." );
            // A consent document is returned only when exactly one matches. Zero or several
            // matches give null.
            if ( objPatientContent.getDocuments().size() == 1 )
            {
                // There is only one BPPC document available, so it is chosen
                return (DocumentItem) objPatientContent.getDocuments().get( 0 );
            }
        }
        return null;
    }

    /**
     * Merge two arrays.
     *
     * @param objEventCodeArray             event code array 1
     * @param objEventCodeList             event code list to add to array 1
     *
     * @return Merge array
     */
    private List<IHEClassification> mergeArray( List<IHEClassification> objEventCodeArray, ArrayList<IHEClassification> objEventCodeList ) throws Exception
    {
        // The result is always a new list. The stored event codes come first, then the detected
        // ones, and duplicates are kept. For example [A, B] merged with [C, B] gives [A, B, C, B].
        List<IHEClassification> objNewEventCodeArray = new ArrayList<IHEClassification>();

        // Callers in this class only call this method with a non-empty list.
        if ( objEventCodeList.size() <= 0 )
        {
            // There are no new values to add
            return objNewEventCodeArray;
        }
        // Copy old array into new one
        if ( objEventCodeArray != null )
        {
            for ( int i = 0; i < objEventCodeArray.size(); i++ )
            {
                objNewEventCodeArray.add( objEventCodeArray.get( i ) );
            }
        }

        // Append the new event codes
        if ( objEventCodeList != null )
        {
            // The detected event codes are appended after the stored ones.
            for ( int i = 0; i < objEventCodeList.size(); i++ )
            {
                objNewEventCodeArray.add( objEventCodeList.get( i ) );
            }
        }
        return objNewEventCodeArray;
    }
}
