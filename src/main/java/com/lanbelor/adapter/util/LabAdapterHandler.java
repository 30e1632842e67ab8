/*
 * Turns a received HL7 v2 laboratory message into a lab CDA document and passes it on for
 * submission with XDS metadata. The constructor checks the message and then runs
 * createLabDocument. That method resolves the patient, maps the message through LaboratoryMapping
 * and reads metadata codes from the content map, each with a built-in default. It then builds the
 * LabDocument, derives event codes from encounter ids and hands everything to submitLabDocument.
 * Each stage is timed under its own name on the shared log. main and readHL7Msg form a separate
 * path that loads mapping tables, parses a sample message from disk and logs its encodings.
 */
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
import java.util.List;

import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;

/**
 * All work happens during construction, so an instance that is created without an exception has
 * already passed its document to submitLabDocument.
 */
public class LabAdapterHandler extends CdaBaseHandler
{
    /**
     * Taken from the forward's adapter; in this class it is read only by handle() for its name.
     */
    private SpiritCdaAdapter objLabAdapter = null;

    /**
     * Constructor of the Lab adapter handler class. Set the received
     * Hl7 message and create the Lab CDA document.
     *
     * @param objHL7Msg the received message
     * @param objLocalPatientId the local patient id
     * @param objXdsPatientId the mpi joined patient identifier
     * @throws Exception
     */
    public LabAdapterHandler(Message objHL7Msg, Hl7PatId objLocalPatientId,
                             Hl7PatId objXdsPatientId, SpiritHl7Forward objHL7Forward,
                             ArchiveLogMessage log)
        throws Exception
    {
        // The base class receives the log, the forward, the message and the key "labContentMap";
        // createLabDocument later reads its values through objContentMap.
        super(log, objHL7Forward, objHL7Msg, "labContentMap");
        log.addInfo("new LabResultTrackerToXdLab initialized...");
        log.addInfo("LocalPatientId=" + objLocalPatientId + 
                    "\nXdsPatientId=" + objXdsPatientId +
                    "\nHL7Msg=" + objHL7Msg);
        
        // The cast assumes the forward's adapter is a SpiritCdaAdapter; any other type throws
        // ClassCastException before the message check below runs.
        this.objLabAdapter = (SpiritCdaAdapter)objHL7Forward.getAdapt();
        // Checks the inherited field rather than the parameter, and a null message stops
        // construction before any patient lookup or mapping.
        if (this.objHL7Msg == null) {
            throw new Exception("No HL7 Message available.");
        }

        createLabDocument(objLocalPatientId, objXdsPatientId);
        log.addInfo("Creating Lab Document with received HL7 message was successful.");
    }

    /**
     * Method to created a Lab document by mapping the HL7 message.
     *
     * @throws Exception
     */
    public void createLabDocument(Hl7PatId objLocalPatientId, Hl7PatId objXdsPatientId)
        throws Exception
    {
        // Each phase reassigns objTimer under a new name and stops it before the next phase
        // starts, so the recorded timings do not overlap.
        TransactionTimer objTimer = log.addOrCreateTransactionTimer("LabAdapter.getPatient");
        EhrPatientClientDto objPatient = getPatient(objLocalPatientId, objXdsPatientId);
        objTimer.stopTimer();

        objTimer = log.addOrCreateTransactionTimer("LabAdapter.LaboratoryMapping");
        LaboratoryMapping objLabMapping = new LaboratoryMapping(log, objHL7Msg, objContentMap);
        objTimer.stopTimer();

        objTimer = log.addOrCreateTransactionTimer("LabAdapter.getCfg");
        EncompassingEncounter objEncompassingEncounter = objLabMapping.getEncompassingEncounter();
        // The document version is fixed at 1 for every document this handler builds.
        String strVersionId = "1";
        String strLocale = objLabMapping.getLocale();

        // A result equal to the key itself is treated as a failed lookup, and the English title is
        // used instead.
        String strTitle = Translation.translateLabel("cda.LaboratoryReport", strLocale);
        
        // if translation could not be done, ...
        if (strTitle.equals("cda.LaboratoryReport")) {
            strTitle = "Laboratory Report";
        }

        // The second argument of each getCIValue call is the fallback used when the map has no
        // entry; with nothing configured, the type code is 11502-2 and the level-2 template key
        // matches it, while PV1.19 becomes the scheme of the event codes built below.
        String strPatientVisitScheme = objContentMap.getCIValue("PatientVisitScheme", "PV1.19");
        String strLevel2Template = objContentMap.getCIValue("Level2Template", "level2_config-11502-2");
        String strTypeCode = objContentMap.getCIValue("TypeCode", "11502-2");
        String strConfidentialityCode = objContentMap.getCIValue("ConfidentialityCode", "N");
        String strFormatCode = objContentMap.getCIValue("FormatCode", "urn:ihe:lab:xd-lab:2008");
        String strContentTypeCode = objContentMap.getCIValue("ContentTypeCode", "Summarization of episode");
        String strClassCode = objContentMap.getCIValue("ClassCode", "Summarization of episode");
        String strHealthcareFacilityTypeCode = objContentMap.getCIValue("HealthcareFacilityTypeCode", "Observation Ward");
        String strPracticeSettingCode = objContentMap.getCIValue("PracticeSettingCode", "Laboratory");
        List<String> objReferenceIdList = objLabMapping.getReferenceIdList();

        // The guard keeps the long string concatenation from being built unless fine logging is
        // enabled.
        if (log.shouldLogFine())
        {
            log.addFine("createLabDocument: Title=" + strTitle +
                        ", PatientVisitScheme=" + strPatientVisitScheme +
                        ", Level2Template=" + strLevel2Template +
                        ", TypeCode=" + strTypeCode +
                        ", ConfidentialityCode=" + strConfidentialityCode +
                        ", FormatCode=" + strFormatCode +
                        ", ContentTypeCode=" + strContentTypeCode +
                        ", ClassCode=" + strClassCode +
                        ", HealthcareFacilityTypeCode=" + strHealthcareFacilityTypeCode +
                        ", PracticeSettingCode=" + strPracticeSettingCode +
                        ", ReferenceIdList count=" + objReferenceIdList.size());
        }
        objTimer.stopTimer();

        objTimer = log.addOrCreateTransactionTimer("LabAdapter.createLabDocument");
        // Builds the CDA from the mapped header parts plus the configured codes, title, locale and
        // version; getCda() yields the DOM Document that is submitted below.
        Document xmlLabDocument = new LabDocument(objLabMapping.getCountryCode(), objLabMapping.getId(), strTypeCode,
                                                  strTitle, objLabMapping.getEffectiveTime(), strConfidentialityCode,
                                                  strLocale, strVersionId, objPatient,
                                                  objLabMapping.getAuthorDevice(), objLabMapping.getAuthorList(),
                                                  objLabMapping.getDataEnterer(), objLabMapping.getCustodian(),
                                                  objLabMapping.getInformationRecipientList(),
                                                  objLabMapping.getParticipantList(),
                                                  objLabMapping.getInFulfillmentOfList(), null,
                                                  objEncompassingEncounter, objLabMapping.getSpeciality(),
                                                  strLevel2Template)
            .getCda();
        objTimer.stopTimer();

        // XD*-LAB requires the additional information of the visit number
        objTimer = log.addOrCreateTransactionTimer("LabAdapter.setVisitNr");
        // A null or empty visit scheme turns event codes off, and objEventCodeList then stays null
        // rather than becoming an empty list.
        boolean bolSetEventCode = (strPatientVisitScheme != null && !strPatientVisitScheme.equals(""));
        log.addInfo("LabAdapter.setVisitNr=" + bolSetEventCode);
        ArrayList<IHEClassification> objEventCodeList = null;
        // Event codes are built only when the encounter has at least one id; two encounter ids,
        // for example, yield two classifications, each passing its id twice together with the
        // visit scheme.
        if (bolSetEventCode && 
            objEncompassingEncounter != null && 
            objEncompassingEncounter.getEncounterIdList().size() > 0)
        {
            objEventCodeList = new ArrayList<IHEClassification>();
            for (Identifier objEncounterId : objEncompassingEncounter.getEncounterIdList())
            {
                String strEncounterId = objEncounterId.getIdentifier();
                IHEClassification objEventCode = new IHEClassification(strEncounterId, strEncounterId,
                                                                       strPatientVisitScheme);
                objEventCodeList.add(objEventCode);
            }
        }
        objTimer.stopTimer();

        TransactionTimerSwap objTimerSwap = new TransactionTimerSwap("LabAdapter.submitCdaDocument",log);
        
        // The event code list may be null here, and the reference ids from the mapping are passed
        // along with the configured codes.
        submitLabDocument(xmlLabDocument, strContentTypeCode, strClassCode, strFormatCode,
                          strHealthcareFacilityTypeCode, strPracticeSettingCode, objEventCodeList,
                          objReferenceIdList, null);

        objTimerSwap.stopAndReset();
    }

    /**
     * Forwards to the twelve-argument form, inserting null between the facility type and practice
     * setting codes and for the last four parameters.
     */
    public void submitCdaDocument(Document xmlDocument, String strContentTypeCode,
                                  String strClassCode, String strFormatCode,
                                  String strHealthcareFacilityTypeCode,
                                  String strPracticeSettingCode,
                                  ArrayList<IHEClassification> objEventCodeList)
        throws Exception
    {
        submitCdaDocument(xmlDocument, strContentTypeCode, strClassCode, strFormatCode,
                          strHealthcareFacilityTypeCode, null, strPracticeSettingCode, objEventCodeList,
                          null, null, null, null);
    }

    /**
     * Only logs the adapter name, because the document was already built and passed on during
     * construction.
     */
    public void handle()
    {
        log.addInfo("LabAdapterHandler.handle for adapter=" + objLabAdapter.getAdapterName());
    }

    public static void main(String[] argv)
        throws Exception
    {
        // Loads log4j.xml from the working directory and checks it for changes every 60 seconds.
        DOMConfigurator.configureAndWatch("log4j.xml", 60000L);

        ArchiveLogMessage log = new ArchiveLogMessage(new Action("LabResultTrackerToXdLab"), "LabResultTrackerToXdLab");
        
        MdmXdsMappingReader.readAllMdmXdsmappings();
        
        // The sample file path is resolved against the working directory.
        Message msg = readHL7Msg(new File("Hl7TestMsgs" + File.separatorChar + "OUL_R22_3"), log);

        // Logs the parsed message re-encoded in both pipe-delimited and XML syntax, which shows
        // how the parser read the file.
        log.addInfo("msgV2 :\n" + new GenericParser().encode(msg) + "\n\n");
        log.addInfo("msgV2Xml :\n" + new DefaultXMLParser().encode(msg) + "\n\n");
    }

    private static Message readHL7Msg(File objFile, ArchiveLogMessage log)
        throws Exception
    {
        TmedLowerLayerProtocol objLowerLayerProtocol = new TmedLowerLayerProtocol();
        GenericParser objParser = new GenericParser();
        objLowerLayerProtocol.setLog(log);

        log.addInfo("readHL7Msg: Read HL7 Msg from File=" + objFile.getAbsolutePath());

        BufferedReader objReader = new BufferedReader(new FileReader(objFile));
        String msgText = "";
        String line;
        int lineNo = 0;
        // HL7 segments are separated by carriage returns
        while ((line = objReader.readLine()) != null)
        {
          lineNo++;
          // Echoes each raw line to standard output with a line number that starts at 1.
          System.out.println("TestReadLine (" + lineNo + ") :" + line);
          // readLine drops whatever terminator the line had, so each line is rejoined with a
          // carriage return; lines MSH|... and PID|..., for example, become MSH|...\rPID|...\r.
          msgText += line + (char)13;
        }
        // Trimming removes the carriage return after the last segment along with any other
        // whitespace at either end.
        msgText = msgText.trim();

        // GenericParser chooses between pipe and XML parsing from the text itself.
        Message out = objParser.parse(msgText);
        return out;
    }
}
