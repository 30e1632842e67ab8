package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.GenericParser;

import com.lanbelor.adapter.config.SpiritCdaAdapter;
import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.mapping.cda.lab.LaboratoryMapping;
import com.lanbelor.adapter.mapping.mdmss.MdmXdsMappingReader;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.lab.LabDocument;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;
import com.lanbelor.translation.Translation;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.archive.log.transaction.TransactionTimerSwap;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.log.base.Action;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;

/**
 * Handles the Lab Adapter HL7 Messages.
 * The HL7 Message is extracted, mapped to the CDA Lab document and then send to
 * the XDS Registry.
 *
 */
public class LabAdapterHandler extends CdaBaseHandler {

	private SpiritCdaAdapter objLabAdapter=null;

	/**
	 * Constructor.
	 * 
	 * @param objHL7Msg
	 *            the HL7 Message
	 * @param objLocalPatientId
	 *            the local Patient Identifier
	 * @param objXdsPatientId
	 *            the Patient Identifier to be used with the XDS Registry
	 * @param objHL7Forward
	 *            the HL7 Forward object
	 * @param log
	 *            the tmed log message
	 * @throws Exception
	 *             if an Error occurs.
	 */
	public LabAdapterHandler(Message objHL7Msg, Hl7PatId objLocalPatientId,
			Hl7PatId objXdsPatientId, SpiritHl7Forward objHL7Forward,ArchiveLogMessage log) throws Exception {
		super(log, objHL7Forward, objHL7Msg,"labContentMap");

		log.addInfo("new LabResultTrackerToXdLab initialized...");
		log.addInfo("LocalPatientId="+objLocalPatientId +"\nXdsPatientId="+ objXdsPatientId+"\nHL7Msg="+objHL7Msg);
		
		// The adapter of the forward must be a SpiritCdaAdapter, or this cast throws
		// ClassCastException.
		this.objLabAdapter= (SpiritCdaAdapter)objHL7Forward.getAdapt();
				
		// objHL7Msg is the field set by the super constructor, so the check runs after super has
		// already received the message and after it has been logged.
		if (this.objHL7Msg == null)
			  throw new Exception("No HL7 Message available.");

		// Test flag to make also a run without transfer of the HL7 Message
		boolean bolProcessXDLab = objContentMap.getCIValueBool("processXDLab", true);
		// processXDLab defaults to true. When it is false, the handler is built and logs but
		// creates and submits no document.
		if (bolProcessXDLab)
		{		   
			createLabDocument(objLocalPatientId, objXdsPatientId);
			log.addInfo("Creating Lab Document with received HL7 message was successful.");
		}
	}



	/**
	 * Creates and Submits a CDA Lab Document based on a HL7 Message.
	 * 
	 * @param objLocalPatientId
	 *            the local patient identifier
	 * @param objXDSPatientId
	 *            the patient identifier to be used with the XDS interface
	 * @throws Exception
	 *             if an error occurs.
	 */
	public void createLabDocument(Hl7PatId objLocalPatientId,
			Hl7PatId objXDSPatientId) throws Exception {

		// Each phase has its own named timer, started and stopped in sequence. An exception in a
		// phase leaves its timer unstopped.
		TransactionTimer objTimer = log.addOrCreateTransactionTimer("LabAdapter.getPatient");
		EhrPatientClientDto objPatient = this.getPatient(objLocalPatientId, objXDSPatientId);
		objTimer.stopTimer();
		
		objTimer = log.addOrCreateTransactionTimer("LabAdapter.LaboratoryMapping");
		LaboratoryMapping objLabMapping = new LaboratoryMapping(log, objHL7Msg, this.objContentMap);

		objTimer.stopTimer();
				
		objTimer = log.addOrCreateTransactionTimer("LabAdapter.getCfg");
		
		// Get the Encompassing Encounter for the Visit Number that has been setup
		EncompassingEncounter objEncompassingEncounter=objLabMapping.getEncompassingEncounter();

		// The document version id is always "1".
		String strVersionId = "1";
		String strLocale = objLabMapping.getLocale();

		// For the Translation need to use the same word as in the properties files
		String strTitle = Translation.translateLabel("cda.LaboratoryReport", strLocale);
		// An unchanged key means no translation was found for the locale, so the English title is
		// used.
		if (strTitle.equals("cda.LaboratoryReport"))
			strTitle = "Laboratory Report";  // If No translation available, use English as default
		
		// Now get the Visit Number related values from Config File
		String strPatientVisitScheme= objContentMap.getCIValue("PatientVisitScheme", "PV1.19");
		String strLevel2Template= objContentMap.getCIValue("Level2Template", "level2_config-11502-2");
		String strTypeCode= objContentMap.getCIValue("TypeCode", "11502-2");
		String strConfidentialityCode= objContentMap.getCIValue("ConfidentialityCode", "N");
		String strFormatCode = objContentMap.getCIValue("FormatCode", "urn:ihe:lab:xd-lab:2008");
		String strContentTypeCode= objContentMap.getCIValue("ContentTypeCode", "Summarization of episode");
		String strClassCode = objContentMap.getCIValue("ClassCode", "Summarization of episode");
		String strHealthcareFacilityTypeCode= objContentMap.getCIValue("HealthcareFacilityTypeCode", "Observation Ward");
		String strPracticeSettingCode  = objContentMap.getCIValue("PracticeSettingCode", "Laboratory");
		

		// The guard skips building this long string unless fine logging is on.
		if (log.shouldLogFine())
			log.addFine("createLabDocument: Title="+strTitle+", PatientVisitScheme=" + strPatientVisitScheme+", Level2Template="+ strLevel2Template+
					    ", TypeCode="+strTypeCode+", ConfidentialityCode="+strConfidentialityCode+", FormatCode="+strFormatCode+
					    ", ContentTypeCode="+strContentTypeCode+", ClassCode="+strClassCode+", HealthcareFacilityTypeCode="+strHealthcareFacilityTypeCode+
					    ", PracticeSettingCode=" + strPracticeSettingCode);
	
		
		objTimer.stopTimer();
		
		
		objTimer = log.addOrCreateTransactionTimer("LabAdapter.createLabDocument");
		// Generate the CDA Lab Document
		// No ContentModule should be specified in case of creating general CDA documents, only for handling specific documents like Photo Documents
		Document xmlLabDocument =  (new LabDocument(objLabMapping.getCountryCode(), objLabMapping.getId(), strTypeCode,
			       strTitle, objLabMapping.getEffectiveTime(), strConfidentialityCode, strLocale, strVersionId, objPatient,
			       objLabMapping.getAuthorDevice(), objLabMapping.getAuthorList(), objLabMapping.getDataEnterer(), 
			       objLabMapping.getCustodian(), objLabMapping.getInformationRecipientList(), objLabMapping.getParticipantList(),
			       objLabMapping.getInFulfillmentOfList(), null, objEncompassingEncounter,
			       objLabMapping.getSpeciality(), strLevel2Template)).getCda();
		
		
		objTimer.stopTimer();
		objTimer = log.addOrCreateTransactionTimer("LabAdapter.setVisitNr");
		// Set the Event Code list with the Encounter Identifier
		ArrayList<IHEClassification> objEventCodeList=null;
		// The event code list stays null when there is no encounter or it has no identifiers.
		// Otherwise there is one classification per encounter id, which is passed twice, with the
		// configured PatientVisitScheme.
		if ((objEncompassingEncounter!=null) && (objEncompassingEncounter.getEncounterIdList().size() > 0))
		{
			objEventCodeList = new ArrayList<IHEClassification>();
			for (Identifier objEncounterId : objEncompassingEncounter.getEncounterIdList())
			{
				String strEncounterId = objEncounterId.getIdentifier();
				IHEClassification objEventCode = new IHEClassification(strEncounterId, strEncounterId, strPatientVisitScheme);
				objEventCodeList.add(objEventCode);
			}
		}
		
		objTimer.stopTimer();
		
		// Submit using the XDSBridge Adapter Handler
		TransactionTimerSwap objTimerSwap = new TransactionTimerSwap("LabAdapter.submitCdaDocument" , log);
		submitCdaDocument(xmlLabDocument, strContentTypeCode, strClassCode,strFormatCode, strHealthcareFacilityTypeCode, strPracticeSettingCode, objEventCodeList); 
		objTimerSwap.stopAndReset();
		
	} // createLabDocument()


	/**
	 * Submit the Cda Document implemented in the Super Class for this Adapter
	 */
	public void submitCdaDocument(Document xmlDocument, String strContentTypeCode, String strClassCode,String strFormatCode, String strHealthcareFacilityTypeCode,
			                      String strPracticeSettingCode, ArrayList<IHEClassification> objEventCodeList) throws Exception
	{
		// This overload passes null for the super-class parameters that the lab adapter does not
		// use.
		submitCdaDocument(xmlDocument, strContentTypeCode,  strClassCode,  strFormatCode,strHealthcareFacilityTypeCode,null,  strPracticeSettingCode, objEventCodeList, null,null,null,null);
	}
	
	
	/**
	 * This only logs. The document work is done in the constructor.
	 */
	@Override
	public void handle() {
		
		log.addInfo("LabAdapterHandler.handle for adapter="+objLabAdapter.getAdapterName());
		
	}
	
		          


	/**
	 * Test entry point. It parses a sample message and logs it in pipe and XML encoding, but does
	 * not create a handler. log4j.xml is rechecked every 60000 ms, which is 60 s.
	 */
	public static void main(String[] args)  throws Exception {
	
		     DOMConfigurator.configureAndWatch("log4j.xml", 60000L);
		     
		     ArchiveLogMessage log=new ArchiveLogMessage(new Action("LabResultTrackerToXdLab"),"LabResultTrackerToXdLab");
		     
		     MdmXdsMappingReader.readAllMdmXdsmappings();    	    
		    
		        
		     // The path is relative to the working directory: Hl7TestMsgs/OUL_R22_3.
		     Message msg=readHL7Msg(new File("Hl7TestMsgs"+File.separatorChar+"OUL_R22_3"),log);
		    
		     log.addInfo("msgV2 :\n"+(new GenericParser()).encode(msg)+"\n\n");
		     log.addInfo("msgV2Xml :\n"+(new DefaultXMLParser()).encode(msg)+"\n\n");
	}
	   
	 /**
	  * Joins the file's lines into a single HL7 v2 text and parses it with GenericParser.
	  */
	 private static Message readHL7Msg(File objFile, ArchiveLogMessage log) throws Exception
	  {
		 TmedLowerLayerProtocol objLowerLayerProtocol=new  TmedLowerLayerProtocol() ;
		 GenericParser objParser = new GenericParser();
		 objLowerLayerProtocol.setLog(log);
		 log.addInfo("readHL7Msg: Read HL7 Msg from File="+objFile.getAbsolutePath());
		 BufferedReader objReader=new BufferedReader(new FileReader(objFile));		
		 String line,hl7Text="";
		 int lineNo=0;
		 while ((line=objReader.readLine())!=null)
		 {
			 lineNo++;
			 System.out.println("TestReadLine (" + lineNo + ") :" + line);

			 // readLine strips line terminators, so each segment gets a CR whatever line endings
			 // the file uses. HL7 v2 separates segments with CR.
			 hl7Text+=line+"\r";
		 }
	
	    // trim drops the CR after the last segment and any surrounding whitespace.
	    hl7Text=hl7Text.trim();
	 
	    Message parsedMsg = objParser.parse(hl7Text);
	    return parsedMsg;
	
	  }
	

}
