/*
 * Builds a CDA Level 1 XML document from a received HL7 message and submits it, all during
 * construction. The constructor hands the message, forward and log to the base class, takes the
 * CDA adapter config from the forward, rejects a missing message and then calls
 * createCDAL1Document. That method fetches the patient with getPatient, reads every header value
 * and the embedded file from a CDAL1Mapping, applies the setAuthoringDevice and setStylesheet
 * content-map flags, builds the DOM with CdaLevel1Document and passes it with its metadata codes
 * to submitCdaDocument. Each phase is timed on the shared log, and objHL7Msg, objContentMap and
 * log are inherited fields.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.config.SpiritCdaAdapter;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.cda.level1.CDAL1Mapping;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.level1.CdaLevel1Document;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.archive.log.transaction.TransactionTimerSwap;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtouser.IOrganization;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.ProcessingInstruction;

/**
 * CDA Level 1 Hl7 Adapter implementation.
 * 
 * Maps the received HL7 message to a CDA Level 1 document and submits it.
 */
public class CDAL1AdapterHandler extends CdaBaseHandler {
		
    /**
     * CDA adapter config taken from the forward in the constructor; here it is read only by
     * handle, which logs its name.
     */
    private SpiritCdaAdapter objCDL1Adapter = null;

    /**
     * CDA-Level 1 Hl7 Adapter Handler class.
     *  
     * !!! WARNING CAN throw Exception !!!!!
     * 
     * @param objHL7Msg                  Message to send
     * @param objLocalPatientId          An instance of {@link Hl7PatId}.
     * @param objXdsPatientId            An instance of {@link Hl7PatId}.
     * @param objHL7Forward              An instance of {@link SpiritHl7Forward}.
     * @param log                        Log message
     * @throws java.lang.Exception exception
     */        
    public CDAL1AdapterHandler(Message objHL7Msg
                            , Hl7PatId objLocalPatientId
                            , Hl7PatId objXdsPatientId
                            , SpiritHl7Forward objHL7Forward
                            , ArchiveLogMessage log) throws Exception
    {
        // The base constructor receives the content-map name "cdal1ContentMap"; the inherited
        // objContentMap used below for the mapping and the flags belongs to that base class.
        super(log,objHL7Forward,objHL7Msg,"cdal1ContentMap");
        
        log.addInfo("new CDAL1AdapterHandler initialized...");
        // The IDs and the whole message are logged through string concatenation, so a null ID
        // shows up as "null" instead of failing.
        log.addInfo( "LocalPatientId="+objLocalPatientId 
                    +"\nXdsPatientId="+objXdsPatientId
                    +"\nHL7Msg="+objHL7Msg);
                                                            
        
        // The cast fails with a ClassCastException if the forward's adapter is not a
        // SpiritCdaAdapter.
        this.objCDL1Adapter = (SpiritCdaAdapter)objHL7Forward.getAdapt();
        // This check comes after the base constructor and the cast, so those still run when there
        // is no message; the exception stops construction before any document is built.
        if (this.objHL7Msg==null) throw new Exception("No HL7 Message available.");
        // Creating the handler builds and submits the document, so any mapping, patient or submit
        // failure comes out of the constructor.
        createCDAL1Document(objLocalPatientId, objXdsPatientId);
        
        log.addInfo("Creating CDAL1 Document with received HL7 message was successful.");
        
    }
    
    /**
     * create a CDA Level 1 document.
     * 
     * !!! dont mess with this function pay attention to the returns by the mappers !!!!
     * 
     * @param objLocalPatientId
     * @param objXdsPatientId
     * @throws java.lang.Exception
     */
    @SuppressWarnings("null")  
    public void createCDAL1Document(Hl7PatId objLocalPatientId
                                , Hl7PatId objXdsPatientId ) throws Exception
                                {
        
        // Each phase follows the same pattern: addOrCreateTransactionTimer under a phase name, the
        // work, then stopTimer, with objTimer reused for the next phase.
        TransactionTimer objTimer = log.addOrCreateTransactionTimer("CDAL1Adapter.getPatient");
        EhrPatientClientDto objPatient = getPatient(objLocalPatientId,objXdsPatientId);
        objTimer.stopTimer();
        
        objTimer = log.addOrCreateTransactionTimer("CDAL1Adapter.CDAL1Mapping");
        // The mapping is built once from the message and the content map; every value read below
        // comes from this one instance.
        CDAL1Mapping objCDAL1Mapping = new CDAL1Mapping(log,objHL7Msg,objContentMap);
        objTimer.stopTimer();
                                    
        objTimer = log.addOrCreateTransactionTimer("CDAL1Adapter.GetValues");
        String strLocale = objCDAL1Mapping.getLocale();
        Identifier objId = objCDAL1Mapping.getId();
        String strTypeCode = objCDAL1Mapping.getTypeCode();
        Date datEffectiveTime = objCDAL1Mapping.getEffectiveTime();
        String strConfidentialityCode = objCDAL1Mapping.getConfidentialityCode();
        Device objAuthorDevice  = objCDAL1Mapping.getAuthorDevice();
        ArrayList<MedicalPerson> objAuthorList = objCDAL1Mapping.getAuthorList();
        MedicalPerson objDataEnterer = objCDAL1Mapping.getDataEnterer();
        IOrganization objCustodian = objCDAL1Mapping.getCustodian();
        ArrayList<MedicalPerson> objInformationRecipientList = objCDAL1Mapping.getInformationRecipientList();
        ArrayList<MedicalPerson> objParticipantList = objCDAL1Mapping.getParticipantList();
        MedicalPerson objLegalAuthenticator = objCDAL1Mapping.getLegalAuthenticator();
        ArrayList<InFulfillmentOf> objInFulfillmentOfList = objCDAL1Mapping.getInFulfillmentOfList();
        DocumentationOf objDocumentationOf = objCDAL1Mapping.getDocumentationOf();
        ArrayList<RelatedDocument> objRelatedDocumentList = objCDAL1Mapping.getRelatedDocumentList();
        // Only the first related document is kept for submission, and a null or empty list gives
        // null; the full list still goes into the CDA body below.
        RelatedDocument objRelatedDocument = (objRelatedDocumentList!=null && objRelatedDocumentList.size()>0)?objRelatedDocumentList.get(0):null;
        EncompassingEncounter objEncounter = objCDAL1Mapping.getEncompassingEncounter();
        Identifier objSetId = objCDAL1Mapping.getSetId();
        String strVersion = objCDAL1Mapping.getVersion();
        ArrayList<Identifier> objTemplateIdList = objCDAL1Mapping.getTemplateIdList();
        String strCountryCode = objCDAL1Mapping.getCountryCode();
        byte[] byteFile = objCDAL1Mapping.getFile();
        String strMediaType = objCDAL1Mapping.getMediaType();
        String strTitle  = objCDAL1Mapping.getTitle();
        // Never filled here, so the document is always built with a null guardian list.
        ArrayList<MedicalPerson> objGuardianList = null;
        
        //Values needed for ContentMetaData 
        String strFormatCode = objCDAL1Mapping.getFormatCode();
        String strContentTypeCode = objCDAL1Mapping.getContentTypeCode();
        String strClassCode = objCDAL1Mapping.getClassCode();
        String strHealthcareFacilityTypeCode = objCDAL1Mapping.getHealthcareFacilityTypeCode();
        String strPracticeSettingCode= objCDAL1Mapping.getPracticeSettingCode();
        List<String> objReferenceIdList = objCDAL1Mapping.getReferenceIdList();
        objTimer.stopTimer();
        //END - Values needed for ContentMetaData
        
        if (strVersion==null || strVersion.equals("")) strVersion = getVersionNumberFromParentDocument(objRelatedDocumentList);
        
        
        //------------------------------------
        //prüfe ob der AuthorDevice gesetzt
        //werden soll
        //------------------------------------
        boolean bolSetAuthoringDevice = objContentMap.getCIValueBool("setAuthoringDevice", true);
        log.finest("CDAL1Adapter: setAuthoringDevice="+bolSetAuthoringDevice);
        if (!bolSetAuthoringDevice){
            if (objAuthorList != null && !objAuthorList.isEmpty()){ 
                objAuthorDevice = null;
            }
        }
        
        objTimer = log.addOrCreateTransactionTimer("CDAL1Adapter.createCDAL1Document");
        // Every mapped value goes into the constructor in this fixed order, and getCda returns the
        // finished DOM Document that is decorated and submitted below.
        Document  xmlDocument = new CdaLevel1Document( strCountryCode
                                                     , objId
                                                     , strTypeCode
                                                     , strTitle
                                                     , datEffectiveTime
                                                     , strConfidentialityCode
                                                     , strLocale
                                                     , objSetId
                                                     , strVersion
                                                     , objPatient
                                                     , objTemplateIdList 
                                                     , objGuardianList 
                                                     , objAuthorDevice 
                                                     , objAuthorList 
                                                     , objDataEnterer 
                                                     , objCustodian 
                                                     , objInformationRecipientList 
                                                     , objLegalAuthenticator 
                                                     , objParticipantList 
                                                     , objInFulfillmentOfList 
                                                     , objDocumentationOf 
                                                     , objRelatedDocumentList 
                                                     , objEncounter 
                                                     , byteFile 
                                                     , strMediaType ).getCda();
        objTimer.stopTimer();
        
        //-------------------------------------------------------
        //lese die Parameter ob der Stylesheet-Einträg gesetzt werden soll
        //-------------------------------------------------------
        boolean bolSetStylsheet = objContentMap.getCIValueBool("setStylesheet", true);
        // Defaults to true when the content map has no setStylesheet entry.
        log.finest("CDAL1Adapter: setStylesheet="+bolSetStylsheet);
        
        //==> Create StyleSheet
        if (bolSetStylsheet){
            // The configured name goes into the href as is, with ELGA_Stylesheet_v1.0.xsl as the
            // default.
            String strStylesheet = objContentMap.getCIValue("Stylesheet", "ELGA_Stylesheet_v1.0.xsl");
            // Marks the document as standalone, so a serializer writes standalone="yes" in the XML
            // declaration.
            xmlDocument.setXmlStandalone(true);
            ProcessingInstruction objStylesheetInstruction = xmlDocument.createProcessingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\"" + strStylesheet + "\"");    
            // Inserting before the document element places the instruction ahead of the root,
            // giving for example <?xml-stylesheet type="text/xsl"
            // href="ELGA_Stylesheet_v1.0.xsl"?> on its own line before it.
            xmlDocument.insertBefore(objStylesheetInstruction, xmlDocument.getDocumentElement());
        }
        
        // The submit step is timed with a TransactionTimerSwap instead of the plain timer used
        // above, and stopAndReset ends it after the call.
        TransactionTimerSwap objTimerSwap = new TransactionTimerSwap("CDAL1Adapter.submitCdaDocument",log);
        // The document goes out with the metadata codes read from the mapping, the reference ID
        // list and the single related document chosen above; two arguments are passed as null.
        submitCdaDocument(xmlDocument, strContentTypeCode, strClassCode , strFormatCode
                                , strHealthcareFacilityTypeCode, strPracticeSettingCode, null, objReferenceIdList 
                                , objRelatedDocument, null);
        objTimerSwap.stopAndReset();
        
        
        
        
    }

    /**
     * Only logs the adapter name, because the document work has already happened in the
     * constructor.
     */
    public void handle() {
        log.addInfo("CDAL1AdapterHandler.handle for adapter="+objCDL1Adapter.getAdapterName());
    }


}
