/*
 * Builds the header data for a CDA document from an HL7 v2 message. It reads the trigger,
 * effective time, document id, locale, encoding, custodian organisation and author device, mostly
 * from MSH, and falls back to CodeMap entries and ContentMapper lookups. The first constructor
 * runs doBaseMapping and then setPersonMapping. The second runs neither, and the third takes
 * values that were already mapped and only builds the person mapping. The person mapping receives
 * strSendingFacilityOID, so it has to be built after that OID is known. Helper methods turn ORC
 * and PV1 fields and the HD, EI, CE and TS data types into identifiers, codes and dates, and store
 * the results in protected fields that the getters expose.
 */
package com.lanbelor.adapter.mapping.cda.base;

import ca.uhn.hl7v2.model.DataTypeException;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.model.primitive.CommonTS;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.HealthcareFacility;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.Location;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Value;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.constant.EnumStatusCode;
import com.lanbelor.translation.Translation;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cldtouser.IOrganization;
import com.tmed.cldtouser.SpiritOrganisationClientDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class CDAMappingBase 
{
  /**
   * Delegate for performers and encounter participants, used by mapDocumentationOf and
   * mapPV12EncompassingEncounter; it stays null until setPersonMapping runs.
   */
  protected CDAPersonMappingBase objPersonMapping;
  
  protected ArchiveLogMessage log;
  
  protected Message objHL7Msg;
  
  protected SegmentFinder objFinder;
  
  /**
   * OID of the custodian, set at the end of custodian resolution; it also becomes the root for
   * identifiers that lack one and is passed to the person mapping.
   */
  protected String strSendingFacilityOID;
  
  /**
   * Configuration source for defaults such as DocumentOID, CountryCode, Locale, Encoding,
   * FacilityOID, AuthoringDeviceID, the trigger lists and AddDefaultOrganization.
   */
  protected CodeMap objContentMap;
  
  /**
   * Character set from MSH-18, or the configured Encoding with UTF-8 as default; only
   * doBaseMapping assigns it.
   */
  protected String strEncoding;
  
  protected String strCountryCode;
  
  /**
   * Document identifier, built in doBaseMapping from the DocumentOID root and a time-based
   * extension.
   */
  protected Identifier objId;
  
  /**
   * Message time from MSH-7; mapDocumentationOf also uses it when PV1-44 carries no admit date.
   */
  protected Date datEffectiveTime;
  
  protected String strLocale;
  
  protected String strLanguageCode;
  
  protected Device objAuthorDevice;
  
  protected IOrganization objCustodian;
  
  /**
   * Receives one entry per mapORC2InFulfillmentOf call that finds an order id; the third
   * constructor stores the caller's list as given.
   */
  protected ArrayList<InFulfillmentOf> objInFulfillmentOfList;
  
  /**
   * Replaced only when a mapped PV1 yields an encounter with a value, so it otherwise keeps its
   * earlier content.
   */
  protected EncompassingEncounter objEncompassingEncounter;
  
  /**
   * Event type from MSH-9.2, matched against the configured trigger lists in
   * performTriggerValidation.
   */
  protected String strTrigger;
  
  /**
   * Maps the whole header from the message. Fields get their empty defaults first because
   * doBaseMapping reads objContentMap and then overwrites them.
   */
  public CDAMappingBase(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap) throws Exception 
  {
    this.log = log;
    this.objHL7Msg = objHL7Msg;
    this.objFinder = new SegmentFinder(objHL7Msg);
    strSendingFacilityOID = null;
    this.objContentMap = objContentMap;
    strCountryCode = "";
    objId = null;
    datEffectiveTime = null;
    strLocale = "";
    strLanguageCode = "";
    objAuthorDevice = null;
    objCustodian = null;
    objInFulfillmentOfList = new ArrayList<InFulfillmentOf>();
    objEncompassingEncounter = null;
    strTrigger = "";
    
    // Must run before setPersonMapping, which reads strSendingFacilityOID; that value is still
    // null until doBaseMapping sets it.
    doBaseMapping();
    setPersonMapping();
  }
  
  /**
   * Leaves every mapped value at its empty default and builds no person mapping, so callers must
   * set the needed values themselves. setPersonMapping must also be called before any method that
   * uses objPersonMapping.
   */
  public CDAMappingBase(ArchiveLogMessage log, Message objHL7Msg) 
  {
    this.log = log;
    this.objHL7Msg = objHL7Msg;
    this.objFinder = new SegmentFinder(objHL7Msg);
    strSendingFacilityOID = null;
    objContentMap = null;
    strCountryCode = "";
    objId = null;
    datEffectiveTime = null;
    strLocale = "";
    strLanguageCode = "";
    objAuthorDevice = null;
    objCustodian = null;
    objInFulfillmentOfList = new ArrayList<InFulfillmentOf>();
    objEncompassingEncounter = null;
    strTrigger = "";
  }
  
  /**
   * Takes header values already worked out elsewhere and parses no MSH field. strTrigger and
   * strEncoding are never assigned here, so they keep the Java default of null.
   */
  public CDAMappingBase(ArchiveLogMessage log, Message objHL7Msg, CodeMap objContentMap, String strSendingFacilityOID, String strCountryCode, Identifier objId, Date datEffectiveTime, String strLocale, Device objAuthorDevice, IOrganization objCustodian, ArrayList<InFulfillmentOf> objInFulfillmentOfList, EncompassingEncounter objEncompassingEncounter) throws Exception 
  {
    this.log = log;
    this.objHL7Msg = objHL7Msg;
    this.objFinder = new SegmentFinder(objHL7Msg);
    this.strSendingFacilityOID = strSendingFacilityOID;
    this.objContentMap = objContentMap;
    this.strCountryCode = strCountryCode;
    this.objId = objId;
    this.datEffectiveTime = datEffectiveTime;
    this.strLocale = strLocale;
    // The language is taken from the given locale, since no MSH-19 value is read on this path.
    strLanguageCode = Translation.getLanguageFromLocale(strLocale);
    this.objAuthorDevice = objAuthorDevice;
    this.objCustodian = objCustodian;
    this.objInFulfillmentOfList = objInFulfillmentOfList;
    this.objEncompassingEncounter = objEncompassingEncounter;
    
    setPersonMapping();
  }
  
  /**
   * Reads MSH and fills in trigger, effective time, document id, locale, country, encoding,
   * custodian and author device. The steps run in that order, and custodian resolution must come
   * before the author device because a new Device uses the custodian's OID as its root.
   */
  protected void doBaseMapping() throws Exception 
  {
    final String cnstMethod = "doBaseMapping: ";
    
    //--- Get Trigger event from MSH-9.2 
    Segment objMSH = (Segment) objHL7Msg.get("MSH");
    // Field 9, repetition 0, component 2, subcomponent 1, so a message type of ORU^R01 gives R01.
    strTrigger = Terser.get(objMSH, 9, 0, 2, 1);
    log.addInfo(cnstMethod + "Trigger=" + strTrigger);
    
    //--- Effective date --------------------------
    datEffectiveTime = mapTS2Date(Terser.get(objMSH, 7, 0, 1, 1));
    
    //--- Document ID -----------------------------
    String strDocumentOID = objContentMap.getCIValue("DocumentOID", CdaUtilities.generateOID()); 
    // The root comes from the DocumentOID entry, with a freshly generated OID as default. Because
    // generateOID is an argument, it runs on every call even when the entry exists. The extension
    // is the current time in milliseconds.
    objId = new Identifier(strDocumentOID, Long.toString(System.currentTimeMillis()));
    
    // MSH-19 holds the principal language and MSH-17 the country code; both may be empty.
    strLanguageCode = Terser.get(objMSH, 19, 0, 1, 1);
    strCountryCode = Terser.get(objMSH, 17, 0, 1, 1);
    log.addInfo(cnstMethod + "CountryCode=" + strCountryCode + ", LanguageCode=" + strLanguageCode);
    // With a country in MSH-17, Translation builds the locale from the raw country and language.
    // The country is translated only afterwards, because mapLocale still needs the raw MSH-17
    // value.
    if(strCountryCode != null && !strCountryCode.equals("")) 
    {
      strLocale = Translation.mapLocale(strCountryCode, strLanguageCode);
      log.addInfo(cnstMethod + "Locale=" + strLocale);
      strCountryCode = Translation.mapCountry(strCountryCode);
      log.addInfo(cnstMethod + "CountryCode=" + strCountryCode);
    } 
    else 
    {
      strCountryCode = objContentMap.getNotNull("CountryCode");
      // Without MSH-17 but with language de, and a configured CountryCode of AT, the locale
      // becomes de-AT. With no language either, the configured Locale is used and the language is
      // taken from it.
      if(strLanguageCode != null && !strLanguageCode.equals("")) 
      {
        strLocale = strLanguageCode + "-" + strCountryCode;
      } 
      else 
      {
        strLocale = objContentMap.getNotNull("Locale");
        strLanguageCode = Translation.getLanguageFromLocale(strLocale);
      } 
      log.addInfo(cnstMethod + "No CountryCode (MSH-17) given in HL7 message. Use default values: CountryCode=" + strCountryCode + ", Locale=" + strLocale);
    } 
    strEncoding = Terser.get(objMSH, 18, 0, 1, 1);
    // Both a null and an empty MSH-18 fall back to the configured value.
    if(strEncoding == null || strEncoding.equals("")) 
    {
      strEncoding = objContentMap.getCIValue("Encoding", "UTF-8");
    } 
    
    log.addInfo("Encoding=" + strEncoding);
    
    //--- Sending Facility ------------------------
    String strSendingFacility = mapHD2ID(objMSH, 4, 0);
    // Each call prefers the universal ID (component 2) of the HD field over its namespace ID
    // (component 1).
    String strSendingApplication = mapHD2ID(objMSH, 3, 0);
    String strReceivingApplication = mapHD2ID(objMSH, 5, 0);
    String strReceivingFacility = mapHD2ID(objMSH, 6, 0);
    
    log.addInfo(cnstMethod + "SendingFacility=" + strSendingFacility + ", SendingApplication=" + strSendingApplication + ", ReceivingFacility=" + strReceivingFacility + ", ReceivingApplication=" + strReceivingApplication);
    
    // Custodian resolution has three steps. First the registered organisation for the sending
    // facility id is used. Failing that, a new DTO is made whose name and OID are both that id.
    // With no id at all, the configured FacilityOID must be a registered organisation, or an
    // exception ends the mapping.
    objCustodian = ContentMapper.getInstance().getOrganization(strSendingFacility);

    
    if(objCustodian == null) 
    {
      if(strSendingFacility != null && !strSendingFacility.equals("")) 
      {
        objCustodian = new SpiritOrganisationClientDto();
        objCustodian.setOrganisationName(strSendingFacility);
        objCustodian.setOid(strSendingFacility);
      } 
      else 
      {
        String strFacilityOID = objContentMap.getNotNull("FacilityOID");
        objCustodian = ContentMapper.getInstance().getOrganization(strFacilityOID);
        if(objCustodian == null) {
          throw new Exception("No entry found in contentMapping 'organisation' for OID '" + strFacilityOID + "'.");
        } 
      } 
    } 
    
    // objCustodian cannot be null here: every branch above either assigns a non-null value or
    // throws.
    strSendingFacilityOID = objCustodian.getOid();
    
    // The author device is the registered application for the sending application id. If there is
    // none, a new Device is made with the facility OID as root and the application id as
    // extension. With no application id, the configured AuthoringDeviceID is looked up, and no
    // exception is raised on this path.
    objAuthorDevice = ContentMapper.getInstance().getApplication(strSendingApplication);
    if(objAuthorDevice == null) 
    {
      if(strSendingApplication != null && !strSendingApplication.equals("")) 
      {
        objAuthorDevice = new Device(new Identifier(strSendingFacilityOID, strSendingApplication), strSendingFacilityOID, strSendingApplication);
      } 
      else 
      {
        String strAuthoringDeviceID = objContentMap.getCIValue("AuthoringDeviceID", "");
        objAuthorDevice = ContentMapper.getInstance().getApplication(strAuthoringDeviceID);
      } 
    } 
    
    log.addFine(cnstMethod + "AuthorDevice=" + objAuthorDevice);
    }
  
  /**
   * Returns 0 for a replacement, 1 for an addendum, 2 for an insert and -1 when no list matches.
   * The lists are checked in that order, so a trigger found in both the replace and addendum lists
   * counts as a replacement. Matching is by substring, so a list such as T02,T10 matches trigger
   * T10. An empty strTrigger is contained in every non-empty list.
   */
  protected int performTriggerValidation() throws Exception 
  {
    String strReplaceTrigger = objContentMap.getCIValue("ReplaceTrigger", null);
    String strAddendumTrigger = objContentMap.getCIValue("AddendumTrigger", null);
    String strInsertTrigger = objContentMap.getCIValue("InsertTrigger", null);
    
    // Replacement
    if(strReplaceTrigger != null && !strReplaceTrigger.equals("") && strReplaceTrigger.contains(strTrigger)) 
    {
      log.addFine("performTriggerValidation: " + strTrigger + "=Replacement");
      return 0;
    } 
    
    // Addendum
    if(strAddendumTrigger != null && !strAddendumTrigger.equals("") && strAddendumTrigger.contains(strTrigger)) 
    {
      log.addFine("performTriggerValidation: " + strTrigger + "=Addendum");
      return 1;
    } 
    
    // Insert
    if(strInsertTrigger != null && !strInsertTrigger.equals("") && strInsertTrigger.contains(strTrigger)) 
    {
      log.addFine("performTriggerValidation: " + strTrigger + "=Insert");
      return 2;
    } 
    // No trigger
    return -1;
  }
  
  /**
   * Uses strSendingFacilityOID as it is at call time, and AddDefaultOrganization defaults to true.
   * Each call replaces any earlier person mapping.
   */
  protected void setPersonMapping() throws Exception 
  {
    objPersonMapping = new CDAPersonMappingBase(log, objHL7Msg, strSendingFacilityOID, objContentMap.getCIValueBool("AddDefaultOrganization", true));
  }
  
  public String getSendingFacilityOID() 
  {
    return strSendingFacilityOID;
  }
  
  public void setSendingFacilityOID(String strSendingFacilityOID) 
  {
    this.strSendingFacilityOID = strSendingFacilityOID;
  }
  
  public String getCountryCode() 
  {
    return strCountryCode;
  }
  
  public void setCountryCode(String strCountryCode) 
  {
    this.strCountryCode = strCountryCode;
  }
  
  public Identifier getId() 
  {
    return objId;
  }
  
  public void setId(Identifier objId) 
  {
    this.objId = objId;
  }
  
  public Date getEffectiveTime() 
  {
    return datEffectiveTime;
  }
  
  public void setEffectiveTime(Date datEffectiveTime) 
  {
    this.datEffectiveTime = datEffectiveTime;
  }
  
  public String getLocale() 
  {
    return strLocale;
  }
  
  public void setLocale(String strLocale) 
  {
    this.strLocale = strLocale;
  }
  
  public Device getAuthorDevice() 
  {
    return objAuthorDevice;
  }
  
  public void setAuthorDevice(Device objAuthorDevice) 
  {
    this.objAuthorDevice = objAuthorDevice;
  }
  
  public IOrganization getCustodian() 
  {
    return objCustodian;
  }
  
  public void setCustodian(IOrganization objCustodian) 
  {
    this.objCustodian = objCustodian;
  }
  
  /**
   * Returns the field itself, so changes made by the caller show up in later mapping.
   */
  public ArrayList<InFulfillmentOf> getInFulfillmentOfList() 
  {
    return objInFulfillmentOfList;
  }
  
  public void setInFulfillmentOfList(ArrayList<InFulfillmentOf> objInFulfillmentOfList) 
  {
    this.objInFulfillmentOfList = objInFulfillmentOfList;
  }
  
  public EncompassingEncounter getEncompassingEncounter() 
  {
    return objEncompassingEncounter;
  }
  
  public void setEncompassingEncounter(EncompassingEncounter objEncompassingEncounter) 
  {
    this.objEncompassingEncounter = objEncompassingEncounter;
  }
  
  /**
   * Collects order ids in the sequence ORC-3 filler order, ORC-2 placer order, ORC-4 placer group
   * and ORC-8 parent, skipping fields that yield none. An entry is added only when at least one id
   * is found. Each call appends, so mapping the same ORC twice adds two entries.
   */
  protected void mapORC2InFulfillmentOf(Segment objORC) throws Exception 
  {
    ArrayList<Identifier> objOrderIdList = new ArrayList<Identifier>();
    mapORC2OrderId(objORC, 3, objOrderIdList);
    mapORC2OrderId(objORC, 2, objOrderIdList);
    mapORC2OrderId(objORC, 4, objOrderIdList);
    mapORC2OrderId(objORC, 8, objOrderIdList);
    
    if(objOrderIdList.size() > 0) {
      InFulfillmentOf objInFulfillmentOf = new InFulfillmentOf(objOrderIdList);
      objInFulfillmentOfList.add(objInFulfillmentOf);
    } 
  }
  
  /**
   * Hides the local shadowing of objId: the identifier found here is only added to the list, never
   * stored in the field.
   */
  private void mapORC2OrderId(Segment objORC, int intField, ArrayList<Identifier> objOrderIdList) throws Exception 
  {
    Identifier objId = mapEI(objORC, intField);
    if(objId != null) 
    {
      objOrderIdList.add(objId);
    }
  }
  
  /**
   * Returns null when the field is absent or yields no identifier with a value. The root is the
   * universal ID (component 3), read by mapHD2ID.
   */
  protected Identifier mapEI(Segment objSegment, int intField) throws Exception 
  {
    // getField returns the repetitions of the field, so an empty array means the field is absent
    // in this segment.
    if(objSegment.getField(intField) != null && objSegment.getField(intField).length > 0) 
    {
      String strExtensionId = Terser.get(objSegment, intField, 0, 1, 1);
      // Reads subcomponent 2 of component 3 and falls back to subcomponent 1 when that is null.
      String strRootId = mapHD2ID(objSegment, intField, 0, 3);
      Identifier objId = createIdentifier(strRootId, strExtensionId);
      // createIdentifier gives null when the extension is empty, and hasValue drops identifiers
      // without content.
      if(objId != null && objId.hasValue()) 
      {
        return objId;
      }
    } 
    return null;
  }
  
  /**
   * Returns null unless an extension is present, since a root alone is not accepted. With
   * extension 4711 and an empty root, the result is the facility OID with extension 4711, plus a
   * warning that always speaks of the filler order number whichever caller it came from.
   */
  protected Identifier createIdentifier(String strRootId, String strExtensionId) throws Exception 
  {
    Identifier objOrderId = null;
    if(strExtensionId != null && !strExtensionId.equals("")) 
    {
      if(strRootId != null && !strRootId.equals("")) 
      {
        objOrderId = new Identifier(strRootId, strExtensionId);
      } 
      else 
      {
        log.addWarn("createIdentifier: No root id given for filler order number. Set facility OID '" + strSendingFacilityOID + "' instead.");
        objOrderId = new Identifier(strSendingFacilityOID, strExtensionId);
      } 
    } 
    return objOrderId;
  }
  
  public EnumStatusCode mapORC2StatusCode(Segment objORC) throws Exception 
  {
    // ORC-5 is the order status, with Completed passed as the default argument to getStatusCode.
    return CdaUtilities.getStatusCode(Terser.get(objORC, 5, 0, 1, 1), EnumStatusCode.Completed);
  }
  
  /**
   * Admit and discharge times come from PV1-44 and PV1-45. A missing admit time falls back to the
   * message time, while a missing discharge time stays null. The performers come from the person
   * mapping, so setPersonMapping must have run.
   */
  public DocumentationOf mapDocumentationOf(Segment objPV1) throws Exception 
  {
    Date datAdmitDate = mapTS2Date(Terser.get(objPV1, 44, 0, 1, 1));
    Date datDischargeDate = mapTS2Date(Terser.get(objPV1, 45, 0, 1, 1));
    if(datAdmitDate == null) {
      datAdmitDate = datEffectiveTime;
    } 
    
    ArrayList<MedicalPerson> objPerformerList = objPersonMapping.mapPV12Performer(objPV1);
    DocumentationOf objDocumentationOf = new DocumentationOf("PCPR", datAdmitDate, datDischargeDate, objPerformerList);
    return objDocumentationOf;
  }
  
  /**
   * A null PV1 changes nothing. Participants come from PV1-7 attending (ATND), PV1-8 referring
   * (REF), PV1-9 consulting (CON) and PV1-17 admitting (ADM), all added to the same list in that
   * order.
   */
  public void mapPV12EncompassingEncounter(Segment objPV1) throws Exception 
  {
    if(objPV1 != null) 
    {
      EncompassingEncounter objEncounter = new EncompassingEncounter();
      objPersonMapping.mapPV12EncounterParticipant(objPV1, 7, objEncounter.getEncounterParticipantList(), "ATND");
      objPersonMapping.mapPV12EncounterParticipant(objPV1, 8, objEncounter.getEncounterParticipantList(), "REF");
      objPersonMapping.mapPV12EncounterParticipant(objPV1, 9, objEncounter.getEncounterParticipantList(), "CON");
      objPersonMapping.mapPV12EncounterParticipant(objPV1, 17, objEncounter.getEncounterParticipantList(), "ADM");
      
      String strPatientClass = Terser.get(objPV1, 2, 0, 1, 1);
      // The patient class in PV1-2 is mapped through the HL7PatientClass table. The hospital
      // service in PV1-10 is used as the code only when PV1-2 is empty.
      if(strPatientClass != null && !strPatientClass.equals("")) 
      {
        ConceptDescriptor objPatientClass = CdaUtilities.getMappedCode(new ConceptDescriptor(strPatientClass, strPatientClass), "HL7PatientClass", "PatientClass");
        objEncounter.setCode(objPatientClass);
      } 
      else 
      {
        String strHospitalService = Terser.get(objPV1, 10, 0, 1, 1);
        if(strHospitalService != null && !strHospitalService.equals("")) 
        {
          objEncounter.setCode(CdaUtilities.createConceptDescriptor("HL7HospitalService", strHospitalService));
        } 
      } 
      
      // The same three-way rule applies to PV1-19 (visit number), PV1-5 and PV1-50, in that order.
      // An id with authority gives root = authority (component 4, subcomponent 2) and extension =
      // id, so 123^^^&1.2.3 becomes root 1.2.3 with extension 123. Otherwise whichever part exists
      // alone is used.
      String strId = Terser.get(objPV1, 19, 0, 1, 1);
      String strAssigningAuthority = Terser.get(objPV1, 19, 0, 4, 2);
      if(strAssigningAuthority != null && !strAssigningAuthority.equals("") && strId != null && !strId.equals("")) 
      {
        objEncounter.getEncounterIdList().add(new Identifier(strAssigningAuthority, strId));
      } 
      else if(strId != null && !strId.equals("")) 
      {
        objEncounter.getEncounterIdList().add(new Identifier(strId));
      } 
      else if(strAssigningAuthority != null && !strAssigningAuthority.equals("")) 
      {
        objEncounter.getEncounterIdList().add(new Identifier(strAssigningAuthority));
      } 
      
      strId = Terser.get(objPV1, 5, 0, 1, 1);
      strAssigningAuthority = Terser.get(objPV1, 5, 0, 4, 2);
      if(strAssigningAuthority != null && !strAssigningAuthority.equals("") && strId != null && !strId.equals("")) 
      {
        objEncounter.getEncounterIdList().add(new Identifier(strAssigningAuthority, strId));
      } 
      else if(strId != null && !strId.equals("")) 
      {
        objEncounter.getEncounterIdList().add(new Identifier(strId));
      } 
      else if(strAssigningAuthority != null && !strAssigningAuthority.equals("")) 
      {
        objEncounter.getEncounterIdList().add(new Identifier(strAssigningAuthority));
      } 
      
      strId = Terser.get(objPV1, 50, 0, 1, 1);
      strAssigningAuthority = Terser.get(objPV1, 50, 0, 4, 2);
      if(strAssigningAuthority != null && !strAssigningAuthority.equals("") && strId != null && !strId.equals("")) 
      {
        objEncounter.getEncounterIdList().add(new Identifier(strAssigningAuthority, strId));
      } 
      else if(strId != null && !strId.equals("")) 
      {
        objEncounter.getEncounterIdList().add(new Identifier(strId));
      } 
      else if(strAssigningAuthority != null && !strAssigningAuthority.equals("")) 
      {
        objEncounter.getEncounterIdList().add(new Identifier(strAssigningAuthority));
      } 
      
      objEncounter.setAdmitDateTime(mapTS2Date(Terser.get(objPV1, 44, 0, 1, 1)));
      objEncounter.setDischargeDateTime(mapTS2Date(Terser.get(objPV1, 45, 0, 1, 1)));
      
      String strHealthcarFacilityId = Terser.get(objPV1, 39, 0, 1, 1);
      String strPointOfCare = Terser.get(objPV1, 3, 0, 1, 1);
      String strLocationDescription = Terser.get(objPV1, 3, 0, 9, 1);
      // The location description in component 9 of PV1-3 is preferred over the point of care in
      // component 1.
      String strLocation = (strLocationDescription != null && !strLocationDescription.equals("")) ? strLocationDescription : strPointOfCare;
      ConceptDescriptor objLocationType = null;
      String strLocationType = Terser.get(objPV1, 3, 0, 6, 1);
      if(strLocationType != null && !strLocationType.equals("")) 
      {
        objLocationType = CdaUtilities.getMappedCode(new ConceptDescriptor(strLocationType, strLocationType), "HL7HealthcareFacilityTypeCode", "healthcareFacilityTypeCode");
      } 
      
      // The facility is created when either PV1-39 or the location is non-empty; its Identifier is
      // built from PV1-39 even when that value is null or empty.
      if ((strHealthcarFacilityId != null && !strHealthcarFacilityId.equals("")) || (strLocation != null && !strLocation.equals(""))) {
        HealthcareFacility objFacility = new HealthcareFacility();
        objFacility.setId(new Identifier(strHealthcarFacilityId));
        objFacility.setCode(objLocationType);
        objFacility.setLocation(new Location(strLocation));
        objEncounter.setHealthcareFacility(objFacility);
      } 
      
      // An encounter without any value is dropped, leaving the earlier objEncompassingEncounter in
      // place.
      if(objEncounter.hasValue()) {
        objEncompassingEncounter = objEncounter;
      } 
    } 
  }
  
  /**
   * Wraps the first repetition's code as a value of type CD, or returns null when no code with
   * content is found.
   */
  public Value mapCE2Value(Segment objSegment, int intField) throws Exception 
  {
    ConceptDescriptor objConceptDescriptor = mapCE(objSegment, intField);
    if(objConceptDescriptor != null && objConceptDescriptor.hasValue()) 
    {
      return new Value("CD", objConceptDescriptor);
    } 
    return null;
  }
  
  /**
   * For a coded element nested inside a component, the code, text and system are read from
   * subcomponents 1 to 3 of that component.
   */
  public ConceptDescriptor mapCE(Segment objSegment, int intField, int intRep, int intComponent) throws Exception 
  {
    return CdaUtilities.createConceptDescriptor(Terser.get(objSegment, intField, intRep, intComponent, 1), Terser.get(objSegment, intField, intRep, intComponent, 2),
            Terser.get(objSegment, intField, intRep, intComponent, 3));
  }

  /**
   * Reads components 1, 2 and 3 of the given repetition, which in a CE are the identifier, the
   * text and the coding system name.
   */
  public ConceptDescriptor mapCE(Segment objSegment, int intField, int intRep) throws Exception 
  {
    return CdaUtilities.createConceptDescriptor(Terser.get(objSegment, intField, intRep, 1, 1), Terser.get(objSegment, intField, intRep, 2, 1), Terser.get(objSegment, intField, intRep, 3, 1));
  }
  
  public ConceptDescriptor mapCE(Segment objSegment, int intField) throws Exception 
  {
    // Always uses the first repetition (index 0).
    return mapCE(objSegment, intField, 0);
  }
  
  /**
   * Converts an HL7 timestamp into a Date, or null for a null or empty string. Only year to second
   * are copied, so fractional seconds are lost. HL7 months count from 1 and GregorianCalendar
   * months from 0, hence the minus one (HL7 month 3 becomes calendar month 2). The calendar is
   * read in the offset given in the timestamp, or in the JVM default time zone when none is
   * given, and a malformed string makes CommonTS throw
   * DataTypeException.
   */
  public Date mapTS2Date(String strDate) throws DataTypeException 
  {
    if(strDate == null || strDate.length() == 0) 
    {
      return null;
    }
    
    CommonTS objTS = new CommonTS(strDate);
    GregorianCalendar objCal = new GregorianCalendar(objTS.getYear(), objTS.getMonth() - 1, objTS.getDay(), objTS.getHour(), objTS.getMinute(), objTS.getSecond());
    // The zone is set before getTime, so the wall-clock fields above are read in this zone rather
    // than in the default one.
    objCal.setTimeZone(getTimeZone(strDate, objTS));
    return objCal.getTime();
  }
  
  /**
   * Performs the same conversion as mapTS2Date, but returns the instant formatted as
   * yyyyMMddHHmmssZ, or null for null or empty input. Fractional seconds are dropped here as well.
   */
  public String mapTS2String(String strDate) throws Exception 
  {
    if(strDate == null || strDate.length() == 0) 
    {
      return null;
    }
    
    CommonTS objTS = new CommonTS(strDate);
    GregorianCalendar objCal = new GregorianCalendar(objTS.getYear(), objTS.getMonth() - 1, objTS.getDay(), objTS.getHour(), objTS.getMinute(), objTS.getSecond());
    objCal.setTimeZone(getTimeZone(strDate, objTS));
    return DateTimeUtilities.getDate(objCal.getTime(), "yyyyMMddHHmmssZ");
  }
  
  /**
   * Any plus or minus sign in the string counts as a given offset. getGMTOffset returns it as a
   * signed hhmm integer. Java division and remainder keep the sign, so +0530 gives (5*60+30)*60000
   * = 19800000 ms and -0130 gives (-60-30)*60000 = -5400000 ms.
   */
  private static TimeZone getTimeZone(String strDate, CommonTS objTS) 
  {
    if(strDate.indexOf('+') < 0 && strDate.indexOf('-') < 0) 
    {
      return TimeZone.getDefault();
    }
    int intOffset = objTS.getGMTOffset();
    return new SimpleTimeZone(((intOffset / 100) * 60 + intOffset % 100) * 60000, "GMT");
  }
  
  /**
   * With a universal ID in subcomponent 2, the result has that ID as root and the namespace ID as
   * extension, so LAB&1.2.3 becomes root 1.2.3 with extension LAB. Only null triggers the fallback
   * to a namespace-only identifier, which in turn is null when the namespace is empty.
   */
  public static Identifier mapHD2Identifier(Segment objSeg, int intField, int intRep, int intComp) throws Exception 
  {
    String strRoot = Terser.get(objSeg, intField, intRep, intComp, 2);
    if(strRoot == null) 
    {
      strRoot = Terser.get(objSeg, intField, intRep, intComp, 1);
      if(strRoot != null && !strRoot.equals("")) 
      {
        return new Identifier(strRoot);
      } 
      return null;
    } 
    
    String strExtension = Terser.get(objSeg, intField, intRep, intComp, 1);
    return new Identifier(strRoot, strExtension);
  }
  
  /**
   * For an HD nested inside a component, the IDs are read from subcomponents; only a null
   * universal ID makes it fall back to the namespace ID.
   */
  public static String mapHD2ID(Segment objSeg, int intField, int intRep, int intComp) throws Exception 
  {
    String strId = Terser.get(objSeg, intField, intRep, intComp, 2); // Universal ID
    if(strId == null) 
    {
      strId = Terser.get(objSeg, intField, intRep, intComp, 1); // Namespace ID
    } 
    return strId;
  }
  
  /**
   * For an HD occupying a whole field, MSH-4 HOSP^1.2.3^ISO gives 1.2.3, and HOSP alone gives
   * HOSP. An empty but non-null component 2 is returned as is.
   */
  public static String mapHD2ID(Segment objSeg, int intField, int intRep) throws Exception 
  {
    String strId = Terser.get(objSeg, intField, intRep, 2, 1); // Universal ID
    if(strId == null) 
    {
      strId = Terser.get(objSeg, intField, intRep, 1, 1); // Namespace ID
    } 
    return strId;
  }
  
  /**
   * Searches only the direct children of the group, across every repetition, and returns those
   * child groups whose name equals strSearchGroup. Each child is logged at info level.
   */
  public ArrayList<Group> iterateGroup(Group objMsg, String strSearchGroup) throws Exception 
  {
    final String cnstMethod = "iterateGroup: ";
    ArrayList<Group> objGroupList = new ArrayList<Group>();
    String[] strChildNameArray = objMsg.getNames();
    for(int i = 0; i < strChildNameArray.length; i++) 
    {
      Structure[] objRepArray = objMsg.getAll(strChildNameArray[i]);
      for(int j = 0; j < objRepArray.length; j++) 
      {
        
        log.addInfo(cnstMethod + "Child: " + strChildNameArray[i] + " Rep: " + j);
        if(objRepArray[j] instanceof Group) 
        {
          String strGroupName = ((Group) objRepArray[j]).getName();
          log.addInfo(cnstMethod + "--- Group found: " + strGroupName);
          if(strGroupName.equals(strSearchGroup)) 
          {
            objGroupList.add((Group) objRepArray[j]);
          } 
        } 
        else if(objRepArray[j] instanceof Segment) 
        {
          log.addInfo(cnstMethod + "--- Segment found: " + ((Segment) objRepArray[j]).getName());
        } 
      } 
    } 
    return objGroupList;
  }
  
  /**
   * Appends matching segments to the caller's list in message order without clearing it. With
   * bolDeepSearch it recurses into every nested group; otherwise only direct child segments are
   * checked. Each segment and group found is printed to standard output.
   */
  public void iterateGroup(ArrayList<Segment> objSegmentList, Group objMsg, String strSearchSegment, boolean bolDeepSearch) throws Exception 
  {
    String[] strChildNameArray = objMsg.getNames();
    for(int i = 0; i < strChildNameArray.length; i++) 
    {
      Structure[] objRepArray = objMsg.getAll(strChildNameArray[i]);
      for(int j = 0; j < objRepArray.length; j++) 
      {
        if(objRepArray[j] instanceof Segment) 
        {
          Segment objSegment = (Segment) objRepArray[j];
          System.out.println(objMsg.getName() + "= --- Segment found: " + objSegment.getName());
          if(objSegment.getName().equals(strSearchSegment)) 
          {
            objSegmentList.add(objSegment);
          } 
        }
        else if(objRepArray[j] instanceof Group) 
        {
          Group objGroup = (Group) objRepArray[j];
          System.out.println(objMsg.getName() + "= --- Group found: " + objGroup.getName());
          if(bolDeepSearch) 
          {
            iterateGroup(objSegmentList, objGroup, strSearchSegment, bolDeepSearch);
          }
        } 
      } 
    } 
  }
}
