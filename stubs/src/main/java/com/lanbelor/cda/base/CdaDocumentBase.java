/*
 * Stand-in support for the maker's absent CDA document classes (CCD, C32, BPPC, ITK non-coded, XD-LAB,
 * CDA level 1): the common CDA R2 header. getCda() builds a ClinicalDocument DOM (urn:hl7-org:v3) from the
 * values given to the document, then lets the document append its body. The level-2 template named by
 * the document is the file level2/<name>.properties in the config folder (templateIds, languageCode,
 * realmCode, section.<code>.templateIds: comma-separated OIDs), optional.
 */
package com.lanbelor.cda.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.HealthcareFacility;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.section.base.NarrativeTextSection;
import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.system.StandInSettings;
import com.tmed.cldtoehr.pat.EhrPIDClientDto;
import com.tmed.cldtoehr.pat.EhrPatientClientDto;
import com.tmed.cldtouser.IAddr;
import com.tmed.cldtouser.IOrganization;
import com.tmed.cldtouser.IPerson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class CdaDocumentBase extends CdaBaseContent {

    public static final String NS = "urn:hl7-org:v3";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String LOINC = "2.16.840.1.113883.6.1";

    protected String strCountryCode;
    protected Identifier objId;
    protected String strTypeCode;
    protected String strTitle;
    protected Date datEffectiveTime;
    protected String strConfidentialityCode;
    protected String strLocale;
    protected Identifier objSetId;
    protected String strVersion;
    protected ArrayList<Identifier> objTemplateIdList;
    protected EhrPatientClientDto objPatient;
    protected ArrayList<MedicalPerson> objGuardianList;
    protected Device objAuthorDevice;
    protected ArrayList<MedicalPerson> objAuthorList;
    protected MedicalPerson objDataEnterer;
    protected IOrganization objCustodian;
    protected ArrayList<MedicalPerson> objInformationRecipientList;
    protected MedicalPerson objLegalAuthenticator;
    protected ArrayList<MedicalPerson> objParticipantList;
    protected ArrayList<InFulfillmentOf> objInFulfillmentOfList;
    protected DocumentationOf objDocumentationOf;
    protected ArrayList<RelatedDocument> objRelatedDocumentList;
    protected EncompassingEncounter objEncompassingEncounter;
    protected String strLevel2Template;
    protected Properties objTemplate;

    protected CdaDocumentBase(String strCountryCode, Identifier objId, String strTypeCode, String strTitle,
            Date datEffectiveTime, String strConfidentialityCode, String strLocale, EhrPatientClientDto objPatient,
            ArrayList<MedicalPerson> objGuardianList, Device objAuthorDevice, ArrayList<MedicalPerson> objAuthorList,
            MedicalPerson objDataEnterer, IOrganization objCustodian, ArrayList<MedicalPerson> objInformationRecipientList,
            MedicalPerson objLegalAuthenticator, ArrayList<MedicalPerson> objParticipantList,
            ArrayList<InFulfillmentOf> objInFulfillmentOfList, DocumentationOf objDocumentationOf,
            ArrayList<RelatedDocument> objRelatedDocumentList, EncompassingEncounter objEncompassingEncounter,
            String strLevel2Template) {
        this.strCountryCode = strCountryCode;
        this.objId = objId;
        this.strTypeCode = strTypeCode;
        this.strTitle = strTitle;
        this.datEffectiveTime = datEffectiveTime;
        this.strConfidentialityCode = strConfidentialityCode;
        this.strLocale = strLocale;
        this.objPatient = objPatient;
        this.objGuardianList = objGuardianList;
        this.objAuthorDevice = objAuthorDevice;
        this.objAuthorList = objAuthorList;
        this.objDataEnterer = objDataEnterer;
        this.objCustodian = objCustodian;
        this.objInformationRecipientList = objInformationRecipientList;
        this.objLegalAuthenticator = objLegalAuthenticator;
        this.objParticipantList = objParticipantList;
        this.objInFulfillmentOfList = objInFulfillmentOfList;
        this.objDocumentationOf = objDocumentationOf;
        this.objRelatedDocumentList = objRelatedDocumentList;
        this.objEncompassingEncounter = objEncompassingEncounter;
        this.strLevel2Template = strLevel2Template;
        this.objTemplate = loadTemplate(strLevel2Template);
    }

    private static Properties loadTemplate(String strName) {
        Properties p = new Properties();
        if (strName != null && !strName.isEmpty()) {
            File f = new File(StandInSettings.configFile(StandInSettings.get("cda.level2.dir", "level2")), strName + ".properties");
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    p.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + f, e);
                }
            }
        }
        return p;
    }

    /** Appends the body (component with structuredBody or nonXMLBody) to the ClinicalDocument. */
    protected abstract void appendBody(Element elemRoot) throws Exception;

    /** The complete CDA R2 ClinicalDocument. */
    public Document getCda() throws Exception {
        Document doc = createDocument(NS, "ClinicalDocument");
        Element root = doc.getDocumentElement();
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI);
        String strRealm = strCountryCode != null && !strCountryCode.isEmpty() ? strCountryCode : objTemplate.getProperty("realmCode");
        if (strRealm != null && !strRealm.isEmpty()) {
            attr(el(root, "realmCode"), "code", strRealm);
        }
        attr(attr(el(root, "typeId"), "root", "2.16.840.1.113883.1.3"), "extension", "POCD_HD000040");
        for (String strOid : list(objTemplate.getProperty("templateIds"))) {
            attr(el(root, "templateId"), "root", strOid);
        }
        if (objTemplateIdList != null) {
            for (Identifier objTemplateId : objTemplateIdList) {
                createIdentifier(root, "templateId", objTemplateId);
            }
        }
        createIdentifier(root, "id", objId);
        ConceptDescriptor objCode = CdaUtilities.createConceptDescriptor("DocumentTypeCode", strTypeCode);
        if (objCode != null && objCode.getCodeSystem() == null) {
            objCode.setCodeSystem(LOINC);
            objCode.setCodeSystemName("LOINC");
        }
        code(root, "code", objCode);
        el(root, "title").setTextContent(strTitle);
        time(root, "effectiveTime", datEffectiveTime != null ? datEffectiveTime : new Date());
        String strConf = strConfidentialityCode != null && !strConfidentialityCode.isEmpty() ? strConfidentialityCode : "N";
        ConceptDescriptor objConf = CdaUtilities.findConcept("XdsCodes.ConfidentialityCode", null, strConf);
        code(root, "confidentialityCode", objConf != null ? objConf : new ConceptDescriptor(strConf, null, "2.16.840.1.113883.5.25", null));
        attr(el(root, "languageCode"), "code", getLanguageCode());
        if (objSetId != null && objSetId.hasValue()) {
            createIdentifier(root, "setId", objSetId);
        }
        if (strVersion != null && !strVersion.isEmpty()) {
            attr(el(root, "versionNumber"), "value", strVersion);
        }
        appendRecordTarget(root);
        if (objAuthorDevice != null) {
            appendDeviceAuthor(root, objAuthorDevice);
        }
        for (MedicalPerson objAuthor : nn(objAuthorList)) {
            Element elemAuthor = el(root, "author");
            time(elemAuthor, "time", objAuthor.getEffectiveTime() != null ? objAuthor.getEffectiveTime() : datEffectiveTime);
            appendEntity(elemAuthor, "assignedAuthor", "assignedPerson", "representedOrganization", objAuthor);
        }
        if (objDataEnterer != null) {
            Element elem = el(root, "dataEnterer");
            optTime(elem, "time", objDataEnterer.getEffectiveTime());
            appendEntity(elem, "assignedEntity", "assignedPerson", "representedOrganization", objDataEnterer);
        }
        Element elemCustodian = el(el(el(root, "custodian"), "assignedCustodian"), "representedCustodianOrganization");
        appendOrganization(elemCustodian, objCustodian, true);
        for (MedicalPerson objRecipient : nn(objInformationRecipientList)) {
            Element elem = attr(el(root, "informationRecipient"), "typeCode", objRecipient.getTypeCode());
            appendEntity(elem, "intendedRecipient", "informationRecipient", "receivedOrganization", objRecipient);
        }
        if (objLegalAuthenticator != null) {
            Element elem = el(root, "legalAuthenticator");
            time(elem, "time", objLegalAuthenticator.getEffectiveTime() != null ? objLegalAuthenticator.getEffectiveTime() : datEffectiveTime);
            attr(el(elem, "signatureCode"), "code", "S");
            appendEntity(elem, "assignedEntity", "assignedPerson", "representedOrganization", objLegalAuthenticator);
        }
        for (MedicalPerson objParticipant : nn(objParticipantList)) {
            appendParticipant(root, objParticipant);
        }
        for (InFulfillmentOf objOrder : nn(objInFulfillmentOfList)) {
            Element elem = attr(el(root, "inFulfillmentOf"), "typeCode", objOrder.getTypeCode());
            Element elemOrder = attr(attr(el(elem, "order"), "classCode", objOrder.getClassCode()), "moodCode", objOrder.getMoodCode());
            for (Identifier objOrderId : nn(objOrder.getOrderIdList())) {
                createIdentifier(elemOrder, "id", objOrderId);
            }
        }
        appendDocumentationOf(root);
        for (RelatedDocument objRelated : nn(objRelatedDocumentList)) {
            Element elem = attr(el(root, "relatedDocument"), "typeCode", objRelated.getTypeCode());
            Element elemParent = el(elem, "parentDocument");
            for (Identifier objParentId : nn(objRelated.getDocumentIdList())) {
                createIdentifier(elemParent, "id", objParentId);
            }
        }
        appendComponentOf(root);
        appendBody(root);
        return doc;
    }

    /** The document language: locale, else the level-2 template's, else setting cda.default.language. */
    protected String getLanguageCode() {
        if (strLocale != null && !strLocale.isEmpty()) {
            return strLocale.replace('_', '-');
        }
        return objTemplate.getProperty("languageCode", StandInSettings.get("cda.default.language", "en-US"));
    }

    /** Appends documentationOf for the document's service event; BPPC overrides it for its policies. */
    protected void appendDocumentationOf(Element root) {
        if (objDocumentationOf == null) {
            return;
        }
        Element elem = attr(el(root, "documentationOf"), "typeCode", objDocumentationOf.getTypeCode());
        Element elemEvent = el(elem, "serviceEvent");
        attr(elemEvent, "classCode", objDocumentationOf.getClassCode() != null ? objDocumentationOf.getClassCode() : "ACT");
        attr(elemEvent, "moodCode", objDocumentationOf.getMoodCode());
        code(elemEvent, "code", objDocumentationOf.getServiceEventCode());
        interval(elemEvent, objDocumentationOf.getEffectiveTime(), objDocumentationOf.getEndTime());
        for (MedicalPerson objPerformer : nn(objDocumentationOf.getPerformerList())) {
            Element elemPerformer = attr(el(elemEvent, "performer"), "typeCode", objPerformer.getTypeCode() != null ? objPerformer.getTypeCode() : "PRF");
            code(elemPerformer, "functionCode", objPerformer.getFunctionCode());
            if (objPerformer.getEffectiveTime() != null) {
                interval(elemPerformer, "time", objPerformer.getEffectiveTime(), objPerformer.getEndTime());
            }
            appendEntity(elemPerformer, "assignedEntity", "assignedPerson", "representedOrganization", objPerformer);
        }
    }

    private void appendRecordTarget(Element root) {
        Element elemRole = el(el(root, "recordTarget"), "patientRole");
        EhrPatientClientDto p = objPatient;
        List<EhrPIDClientDto> pids = p == null || p.getPid() == null ? Collections.emptyList() : p.getPid();
        for (EhrPIDClientDto objPid : pids) {
            Identifier objPatId = new Identifier(objPid.getDomain() != null ? objPid.getDomain().getAuthUniversalID() : null, objPid.getPatientID());
            objPatId.setAssigningAuthority(objPid.getDomain() != null ? objPid.getDomain().getAuthNamespaceID() : null);
            createIdentifier(elemRole, "id", objPatId);
        }
        if (pids.isEmpty()) {
            createIdentifier(elemRole, "id", null);
        }
        if (p != null && (p.getStreetAddress() != null || p.getState() != null)) {
            Element elemAddr = el(elemRole, "addr");
            text(elemAddr, "streetAddressLine", p.getStreetAddress());
            text(elemAddr, "state", p.getState());
        }
        Element elemPat = el(elemRole, "patient");
        Element elemName = el(elemPat, "name");
        if (p != null && (p.getGivenName() != null || p.getFamilyName() != null)) {
            text(elemName, "given", p.getGivenName());
            text(elemName, "family", p.getFamilyName());
        } else {
            attr(elemName, "nullFlavor", "UNK");
        }
        Element elemSex = el(elemPat, "administrativeGenderCode");
        if (p != null && p.getSex() != null && !p.getSex().isEmpty()) {
            attr(elemSex, "code", p.getSex().substring(0, 1).toUpperCase());
            attr(elemSex, "codeSystem", "2.16.840.1.113883.5.1");
        } else {
            attr(elemSex, "nullFlavor", "UNK");
        }
        Element elemBirth = el(elemPat, "birthTime");
        if (p != null && p.getBirthdate() != null && !p.getBirthdate().isEmpty()) {
            attr(elemBirth, "value", p.getBirthdate().trim());
        } else {
            attr(elemBirth, "nullFlavor", "UNK");
        }
        for (MedicalPerson objGuardian : nn(objGuardianList)) {
            Element elemGuardian = attr(el(elemPat, "guardian"), "classCode", "GUARD");
            code(elemGuardian, "code", objGuardian.getCode());
            IPerson objPerson = objGuardian.getPerson();
            if (objPerson != null) {
                appendAddrTelecom(elemGuardian, objPerson, objPerson.getTelephoneNumber(), objPerson.getMail());
                appendName(el(elemGuardian, "guardianPerson"), objPerson);
            }
        }
        if (p != null && p.getBirthPlace() != null && !p.getBirthPlace().isEmpty()) {
            text(el(el(el(elemPat, "birthplace"), "place"), "addr"), "city", p.getBirthPlace());
        }
    }

    private void appendDeviceAuthor(Element root, Device objDevice) {
        Element elemAuthor = el(root, "author");
        time(elemAuthor, "time", datEffectiveTime != null ? datEffectiveTime : new Date());
        Element elemAssigned = el(elemAuthor, "assignedAuthor");
        createIdentifier(elemAssigned, "id", objDevice.getIdentifier());
        code(elemAssigned, "code", objDevice.getCode());
        if (objDevice.getAddr() != null && objDevice.getAddr().getCity() != null) {
            Element elemAddr = el(elemAssigned, "addr");
            text(elemAddr, "streetAddressLine", objDevice.getAddr().getStreetAddress());
            text(elemAddr, "city", objDevice.getAddr().getCity());
            text(elemAddr, "state", objDevice.getAddr().getState());
            text(elemAddr, "postalCode", objDevice.getAddr().getPostalCode());
            text(elemAddr, "country", objDevice.getAddr().getCountry());
        }
        telecom(elemAssigned, "tel:", objDevice.getTelephoneNumber(), "WP");
        telecom(elemAssigned, "mailto:", objDevice.getMailAddress(), "WP");
        Element elemDevice = el(elemAssigned, "assignedAuthoringDevice");
        text(elemDevice, "manufacturerModelName", objDevice.getManufacturerModelName());
        text(elemDevice, "softwareName", objDevice.getSoftwareName());
        if (objDevice.getOrganization() != null) {
            appendOrganization(el(elemAssigned, "representedOrganization"), objDevice.getOrganization(), false);
        }
    }

    private void appendParticipant(Element root, MedicalPerson objParticipant) {
        Element elem = attr(el(root, "participant"), "typeCode", objParticipant.getTypeCode() != null ? objParticipant.getTypeCode() : "IND");
        for (Identifier objTemplateId : nn(objParticipant.getTemplateIdList())) {
            createIdentifier(elem, "templateId", objTemplateId);
        }
        code(elem, "functionCode", objParticipant.getFunctionCode());
        if (objParticipant.getEffectiveTime() != null) {
            interval(elem, "time", objParticipant.getEffectiveTime(), objParticipant.getEndTime());
        }
        Element elemEntity = attr(el(elem, "associatedEntity"), "classCode", objParticipant.getClassCode() != null ? objParticipant.getClassCode() : "PRS");
        appendEntityContent(elemEntity, "associatedPerson", "scopingOrganization", objParticipant);
    }

    private void appendComponentOf(Element root) {
        EncompassingEncounter enc = objEncompassingEncounter;
        if (enc == null || !enc.hasValue()) {
            return;
        }
        Element elemEnc = el(el(root, "componentOf"), "encompassingEncounter");
        for (Identifier objEncId : nn(enc.getEncounterIdList())) {
            createIdentifier(elemEnc, "id", objEncId);
        }
        code(elemEnc, "code", enc.getCode());
        if (enc.getAdmitDateTime() == null && enc.getDischargeDateTime() == null) {
            attr(el(elemEnc, "effectiveTime"), "nullFlavor", "UNK");
        } else {
            interval(elemEnc, enc.getAdmitDateTime(), enc.getDischargeDateTime());
        }
        for (MedicalPerson objParticipant : nn(enc.getEncounterParticipantList())) {
            Element elem = attr(el(elemEnc, "encounterParticipant"), "typeCode", objParticipant.getTypeCode() != null ? objParticipant.getTypeCode() : "ATND");
            if (objParticipant.getEffectiveTime() != null) {
                interval(elem, "time", objParticipant.getEffectiveTime(), objParticipant.getEndTime());
            }
            appendEntity(elem, "assignedEntity", "assignedPerson", "representedOrganization", objParticipant);
        }
        HealthcareFacility fac = enc.getHealthcareFacility();
        if (fac != null) {
            Element elemFac = el(el(elemEnc, "location"), "healthCareFacility");
            if (fac.getId() != null && fac.getId().hasValue()) {
                createIdentifier(elemFac, "id", fac.getId());
            }
            code(elemFac, "code", fac.getCode());
            if (fac.getLocation() != null && fac.getLocation().getName() != null) {
                text(el(elemFac, "location"), "name", fac.getLocation().getName());
            }
            if (fac.getOrganization() != null) {
                appendOrganization(el(elemFac, "serviceProviderOrganization"), fac.getOrganization(), false);
            }
        }
    }

    /** Appends <entityName> with id, code, addr, telecom, the person and the person's organisation. */
    protected void appendEntity(Element elemParent, String strEntity, String strPerson, String strOrganization, MedicalPerson objPerson) {
        appendEntityContent(el(elemParent, strEntity), strPerson, strOrganization, objPerson);
    }

    private void appendEntityContent(Element elemEntity, String strPerson, String strOrganization, MedicalPerson objMedicalPerson) {
        IPerson objPerson = objMedicalPerson.getPerson();
        String[] uids = objPerson != null ? objPerson.getUid() : null;
        boolean bolId = false;
        for (String strUid : uids != null ? uids : new String[0]) {
            if (strUid != null && !strUid.isEmpty()) {
                String strRoot = objMedicalPerson.getUniversalId();
                createIdentifier(elemEntity, "id", strRoot != null && !strRoot.isEmpty() ? new Identifier(strRoot, strUid) : new Identifier(strUid));
                bolId = true;
            }
        }
        if (!bolId && !"associatedPerson".equals(strPerson) && !"informationRecipient".equals(strPerson)) {
            createIdentifier(elemEntity, "id", objMedicalPerson.getUniversalId() != null ? new Identifier(objMedicalPerson.getUniversalId()) : null);
        }
        code(elemEntity, "code", objMedicalPerson.getCode());
        if (objPerson == null) {
            return;
        }
        appendAddrTelecom(elemEntity, objPerson, objPerson.getTelephoneNumber(), objPerson.getMail());
        for (String strPhone : nn(objPerson.getHomePhone())) {
            telecom(elemEntity, "tel:", strPhone, "HP");
        }
        for (String strPager : nn(objPerson.getPager())) {
            telecom(elemEntity, "tel:", strPager, "PG");
        }
        if (objPerson.getSurname() != null || objPerson.getGivenName() != null) {
            appendName(el(elemEntity, strPerson), objPerson);
        }
        if (objPerson.getLoginOrganisation() != null) {
            appendOrganization(el(elemEntity, strOrganization), objPerson.getLoginOrganisation(), false);
        }
    }

    private void appendName(Element elemPerson, IPerson objPerson) {
        Element elemName = el(elemPerson, "name");
        for (String s : nn(objPerson.getTitle())) {
            text(elemName, "prefix", s);
        }
        for (String s : nn(objPerson.getGivenName())) {
            text(elemName, "given", s);
        }
        for (String s : nn(objPerson.getSurname())) {
            text(elemName, "family", s);
        }
    }

    /** Address (of a person that is an IAddr, which keeps the city in state and the state in locality) and telecoms. */
    private void appendAddrTelecom(Element elem, Object objPerson, String[] phones, String[] mails) {
        IAddr objAddr = objPerson instanceof IAddr ? (IAddr) objPerson : null;
        if (objAddr != null && (objAddr.getStreet() != null || objAddr.getState() != null || objAddr.getLocality() != null || objAddr.getPostalCode() != null)) {
            Element elemAddr = el(elem, "addr");
            for (String s : nn(objAddr.getStreet())) {
                text(elemAddr, "streetAddressLine", s);
            }
            text(elemAddr, "city", first(objAddr.getState()));
            text(elemAddr, "state", first(objAddr.getLocality()));
            text(elemAddr, "postalCode", first(objAddr.getPostalCode()));
        }
        for (String s : nn(phones)) {
            telecom(elem, "tel:", s, "WP");
        }
        for (String s : nn(mails)) {
            telecom(elem, "mailto:", s, "WP");
        }
    }

    /** Organisation content: id (OID, extension), name, telecom, addr. */
    protected void appendOrganization(Element elemOrg, IOrganization objOrg, boolean bolRequired) {
        if (objOrg == null) {
            createIdentifier(elemOrg, "id", null);
            return;
        }
        Identifier objOrgId = new Identifier(objOrg.getOid(), objOrg.getOidExt());
        if (objOrgId.hasValue() || bolRequired) {
            createIdentifier(elemOrg, "id", objOrgId);
        }
        text(elemOrg, "name", objOrg.getOrganisationName());
        for (String s : nn(objOrg.getTelephoneNumber())) {
            telecom(elemOrg, "tel:", s, "WP");
        }
        if (objOrg.getEmail() != null && !objOrg.getEmail().isEmpty()) {
            telecom(elemOrg, "mailto:", objOrg.getEmail(), "WP");
        }
        if (objOrg.getStreet() != null || objOrg.getState() != null || objOrg.getLocality() != null) {
            Element elemAddr = el(elemOrg, "addr");
            for (String s : nn(objOrg.getStreet())) {
                text(elemAddr, "streetAddressLine", s);
            }
            text(elemAddr, "city", first(objOrg.getState()));
            text(elemAddr, "state", first(objOrg.getLocality()));
            text(elemAddr, "postalCode", first(objOrg.getPostalCode()));
        }
    }

    // ---- structured body ----

    /** Appends component/structuredBody with one component/section per section. */
    protected Element appendStructuredBody(Element root, List<Section> objSectionList) {
        Element elemBody = el(el(root, "component"), "structuredBody");
        List<Section> sections = new ArrayList<>(nn(objSectionList));
        Collections.sort(sections);
        for (Section objSection : sections) {
            Element elemSection = appendSection(elemBody, objSection.getTemplateIdList(), objSection.getCode(), objSection.getTitle());
            Element elemText = el(elemSection, "text");
            if (objSection instanceof NarrativeTextSection) {
                paragraphs(elemText, ((NarrativeTextSection) objSection).getNarrativeText());
            } else {
                SectionEntries.append(this, elemSection, elemText, objSection);
            }
        }
        return elemBody;
    }

    /** Appends component/nonXMLBody/text with the (base64) content and its media type. */
    protected void appendNonXmlBody(Element root, String strContent, String strMediaType, String strRepresentation) {
        Element elemText = el(el(el(root, "component"), "nonXMLBody"), "text");
        attr(elemText, "mediaType", strMediaType);
        attr(elemText, "representation", strRepresentation);
        elemText.setTextContent(strContent);
    }

    /** Appends the observation organizers as coded entries of the section and as a list in its text. */
    protected void appendOrganizers(Element elemSection, Element elemText, List<ObservationOrganizer> objList) {
        SectionEntries.organizers(this, elemSection, elemText, nn(objList));
    }

    /** Appends component/section with template ids (given and from the level-2 template), code and title. */
    protected Element appendSection(Element elemBody, List<Identifier> templateIds, ConceptDescriptor objCode, String strSectionTitle) {
        Element elemSection = el(el(elemBody, "component"), "section");
        for (Identifier objTemplateId : nn(templateIds)) {
            createIdentifier(elemSection, "templateId", objTemplateId);
        }
        if (objCode != null && objCode.getCode() != null) {
            for (String strOid : list(objTemplate.getProperty("section." + objCode.getCode() + ".templateIds"))) {
                attr(el(elemSection, "templateId"), "root", strOid);
            }
        }
        code(elemSection, "code", objCode);
        text(elemSection, "title", strSectionTitle != null ? strSectionTitle : objCode != null ? objCode.getDisplay() : null);
        return elemSection;
    }

    /** Text as paragraphs, one per line block, lines separated by br. */
    protected void paragraphs(Element elemText, String strText) {
        if (strText == null) {
            return;
        }
        for (String strBlock : strText.split("\n\\s*\n")) {
            if (strBlock.trim().isEmpty()) {
                continue;
            }
            Element elemPara = el(elemText, "paragraph");
            String[] lines = strBlock.split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    el(elemPara, "br");
                }
                elemPara.appendChild(elemPara.getOwnerDocument().createTextNode(lines[i]));
            }
        }
    }

    // ---- small DOM helpers ----

    protected Element el(Element elemParent, String strName) {
        return (Element) appendElement(elemParent, strName);
    }

    protected Element attr(Element elem, String strName, String strValue) {
        addAttribute(elem, strName, strValue);
        return elem;
    }

    /** Appends an element with text, only when the text is neither null nor empty. */
    protected Element text(Element elemParent, String strName, String strText) {
        return strText == null || strText.isEmpty() ? null : (Element) appendElement(elemParent, strName, strText);
    }

    protected Element code(Element elemParent, String strName, ConceptDescriptor objCode) {
        return createConceptDescriptor(elemParent, strName, objCode);
    }

    /** HL7 TS text (yyyyMMddHHmmssZ). */
    public static String ts(Date datTime) {
        return datTime == null ? null : new SimpleDateFormat("yyyyMMddHHmmssZ").format(datTime);
    }

    protected Element time(Element elemParent, String strName, Date datTime) {
        Element elem = el(elemParent, strName);
        return datTime == null ? attr(elem, "nullFlavor", "UNK") : attr(elem, "value", ts(datTime));
    }

    protected void optTime(Element elemParent, String strName, Date datTime) {
        if (datTime != null) {
            time(elemParent, strName, datTime);
        }
    }

    protected void interval(Element elemParent, Date datLow, Date datHigh) {
        interval(elemParent, "effectiveTime", datLow, datHigh);
    }

    /** Appends an IVL_TS with low/high; nothing when both are null. */
    protected void interval(Element elemParent, String strName, Date datLow, Date datHigh) {
        if (datLow == null && datHigh == null) {
            return;
        }
        Element elem = el(elemParent, strName);
        optTime(elem, "low", datLow);
        optTime(elem, "high", datHigh);
    }

    private void telecom(Element elemParent, String strScheme, String strValue, String strUse) {
        if (strValue != null && !strValue.trim().isEmpty()) {
            attr(attr(el(elemParent, "telecom"), "value", strScheme + strValue.trim()), "use", strUse);
        }
    }

    private static String first(String[] values) {
        return values != null && values.length > 0 ? values[0] : null;
    }

    protected static <T> List<T> nn(List<T> objList) {
        return objList != null ? objList : Collections.emptyList();
    }

    private static String[] nn(String[] values) {
        return values != null ? values : new String[0];
    }

    private static List<String> list(String strValue) {
        List<String> values = new ArrayList<>();
        if (strValue != null) {
            for (String s : strValue.split(",")) {
                if (!s.trim().isEmpty()) {
                    values.add(s.trim());
                }
            }
        }
        return values;
    }
}
