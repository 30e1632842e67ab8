/*
 * Stand-in for the maker's absent framework class com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata:
 * reads the XDS metadata of a CDA document back from its ClinicalDocument DOM (unique id, type code,
 * title, effectiveTime, confidentiality, language, authors, legal authenticator, service times, event
 * codes, patient info) and resolves the configured class/format/facility/practice/content-type strings
 * (a code or a display) to XDS codes through the XdsCodes.* entries of the CdaUtilities code table; an
 * unknown string becomes a code of its own, with the scheme of setting cda.xds.scheme.<Kind>.
 */
package com.lanbelor.ehr.base.plugin.cda.metadata;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.system.StandInSettings;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XdsMetadata {

    private static final String NS = "urn:hl7-org:v3";
    private static final Pattern TS = Pattern.compile("(\\d{4,14})(?:\\.\\d+)?([+-]\\d{4})?");

    public SubmissionSetMetadata getSubmissionSetMetadata(Element elemCda, String strContentTypeCode, String strPatientId,
            String strSubmissionTime) {
        SubmissionSetMetadata ssm = new SubmissionSetMetadata();
        ssm.setUniqueID(CdaUtilities.generateOID());
        ssm.setPatientID(strPatientId);
        ssm.setContentTypeCode(classify("ContentTypeCode", strContentTypeCode, language(elemCda)));
        ssm.setName(text(child(elemCda, "title")));
        String strSourceId = StandInSettings.get("cda.xds.sourceId", null);
        ssm.setSourceID(strSourceId != null ? strSourceId
                : attr(path(elemCda, "custodian", "assignedCustodian", "representedCustodianOrganization", "id"), "root"));
        if (strSubmissionTime != null && !strSubmissionTime.isEmpty()) {
            ssm.setSubmissionTime(strSubmissionTime);
        } else {
            ssm.setSubmissionTime(Calendar.getInstance());
        }
        ssm.setAuthor(authors(elemCda));
        return ssm;
    }

    public DocumentMetadata getDocumentMetadata(Element elemCda, String strPracticeSettingCode, String strHealthcareFacilityTypeCode,
            String strFormatCode, String strClassCode, String strParentUUID, String strParentRelation, String strPatientId,
            String strSourcePatientId, List<String> objReferenceIdList) {
        String strLang = language(elemCda);
        DocumentMetadata dm = new DocumentMetadata();
        Element elemId = child(elemCda, "id");
        String strRoot = attr(elemId, "root");
        String strExt = attr(elemId, "extension");
        dm.setUniqueID(strExt != null ? strRoot + "^" + strExt : strRoot);
        dm.setPatientID(strPatientId);
        dm.setSourceRecordTargetID(strSourcePatientId);
        dm.setMimeType(new MimeType("text/xml", "CDA R2 document"));
        dm.setName(text(child(elemCda, "title")));
        dm.setLanguageCode(strLang);
        dm.setTypeCode(code(child(elemCda, "code")));
        dm.setClassCode(getClassCode(elemCda.getOwnerDocument(), strClassCode));
        dm.setFormatCode(getFormatCode(elemCda.getOwnerDocument(), strFormatCode));
        dm.setHealthcareFacilityCode(classify("HealthcareFacilityTypeCode", strHealthcareFacilityTypeCode, strLang));
        dm.setPracticeSettingCode(classify("PracticeSettingCode", strPracticeSettingCode, strLang));
        IHEClassification objConf = code(child(elemCda, "confidentialityCode"));
        if (objConf != null) {
            dm.addConfidentialityCode(objConf);
        }
        String strCreation = dtm(attr(child(elemCda, "effectiveTime"), "value"));
        if (strCreation != null) {
            dm.setCreationTime(strCreation);
        }
        List<IHEClassification> objEventCodes = new ArrayList<>();
        String strStart = null;
        String strStop = null;
        for (Element elemDocOf : children(elemCda, "documentationOf")) {
            Element elemEvent = child(elemDocOf, "serviceEvent");
            IHEClassification objEvent = code(child(elemEvent, "code"));
            if (objEvent != null) {
                objEventCodes.add(objEvent);
            }
            Element elemTime = child(elemEvent, "effectiveTime");
            strStart = strStart != null ? strStart : dtm(attr(child(elemTime, "low"), "value"));
            strStop = strStop != null ? strStop : dtm(attr(child(elemTime, "high"), "value"));
        }
        Element elemEncTime = path(elemCda, "componentOf", "encompassingEncounter", "effectiveTime");
        strStart = strStart != null ? strStart : dtm(attr(child(elemEncTime, "low"), "value"));
        strStop = strStop != null ? strStop : dtm(attr(child(elemEncTime, "high"), "value"));
        if (strStart != null) {
            dm.setServiceStartTime(strStart);
        }
        if (strStop != null) {
            dm.setServiceStopTime(strStop);
        }
        if (!objEventCodes.isEmpty()) {
            dm.setEventCode(objEventCodes);
        }
        dm.setAuthor(authors(elemCda));
        Element elemLegal = path(elemCda, "legalAuthenticator", "assignedEntity");
        if (elemLegal != null) {
            dm.setLegalAuthenticator(xcn(elemLegal, child(elemLegal, "assignedPerson")));
        }
        dm.setSourceRecordTargetInfo(patientInfo(path(elemCda, "recordTarget", "patientRole")));
        if (strParentUUID != null) {
            setParentDocument(dm, strParentUUID, strParentRelation);
        }
        if (objReferenceIdList != null) {
            dm.setReferenceIdList(objReferenceIdList);
        }
        return dm;
    }

    public void setParentDocument(DocumentMetadata dm, String strParentUUID, String strRelation) {
        dm.setParentDocumentID(strParentUUID);
        dm.setParentDocumentRelationship(strRelation);
    }

    /** The class code: the configured code or display resolved, else the document's own code. */
    public IHEClassification getClassCode(Document xmlCda, String strClassCode) {
        Element root = xmlCda.getDocumentElement();
        IHEClassification objClass = lookup("ClassCode", strClassCode, language(root));
        return objClass != null ? objClass : strClassCode == null ? code(child(root, "code")) : classify("ClassCode", strClassCode, null);
    }

    public IHEClassification getFormatCode(Document xmlCda, String strFormatCode) {
        return classify("FormatCode", strFormatCode, language(xmlCda.getDocumentElement()));
    }

    /** The XDS practice setting code for a CDA practice setting code. */
    public static IHEClassification getXdsPracticeSettingCode(String strPracticeSettingCode, String strLang) {
        return classify("PracticeSettingCode", strPracticeSettingCode, strLang);
    }

    private static IHEClassification lookup(String strKind, String strValue, String strLang) {
        ConceptDescriptor c = CdaUtilities.findConcept("XdsCodes." + strKind, strLang, strValue);
        return c == null ? null : new IHEClassification(c.getCode(), c.getDisplay() != null ? c.getDisplay() : c.getCode(),
                c.getCodeSystem() != null ? c.getCodeSystem() : c.getCodeSystemName());
    }

    private static IHEClassification classify(String strKind, String strValue, String strLang) {
        if (strValue == null || strValue.isEmpty()) {
            return null;
        }
        IHEClassification objCode = lookup(strKind, strValue, strLang);
        return objCode != null ? objCode : new IHEClassification(strValue, strValue, StandInSettings.get("cda.xds.scheme." + strKind, null));
    }

    private static IHEClassification code(Element elemCode) {
        String strCode = attr(elemCode, "code");
        if (strCode == null) {
            return null;
        }
        String strDisplay = attr(elemCode, "displayName");
        String strSystem = attr(elemCode, "codeSystem");
        return new IHEClassification(strCode, strDisplay != null ? strDisplay : strCode, strSystem != null ? strSystem : attr(elemCode, "codeSystemName"));
    }

    private static String language(Element root) {
        return attr(child(root, "languageCode"), "code");
    }

    private List<AuthorMetadata> authors(Element elemCda) {
        List<AuthorMetadata> objAuthors = new ArrayList<>();
        for (Element elemAuthor : children(elemCda, "author")) {
            Element elemAssigned = child(elemAuthor, "assignedAuthor");
            Element elemPerson = child(elemAssigned, "assignedPerson");
            Element elemDevice = child(elemAssigned, "assignedAuthoringDevice");
            String strPerson = elemPerson != null ? xcn(elemAssigned, elemPerson)
                    : elemDevice != null ? "^" + nz(text(child(elemDevice, "softwareName"))) : null;
            List<String> objInstitutions = new ArrayList<>();
            Element elemOrg = child(elemAssigned, "representedOrganization");
            if (elemOrg != null && text(child(elemOrg, "name")) != null) {
                String strOid = attr(child(elemOrg, "id"), "root");
                objInstitutions.add(text(child(elemOrg, "name")) + (strOid != null ? "^^^^^&" + strOid + "&ISO^^^^" + nz(attr(child(elemOrg, "id"), "extension")) : ""));
            }
            AuthorMetadata objAuthor = new AuthorMetadata(objInstitutions.isEmpty() ? null : objInstitutions, strPerson, null);
            objAuthors.add(objAuthor);
        }
        return objAuthors;
    }

    /** A person as XCN: id^family^given^^^prefix^^^&root&ISO. */
    private static String xcn(Element elemEntity, Element elemPerson) {
        Element elemId = child(elemEntity, "id");
        Element elemName = child(elemPerson, "name");
        String strRoot = attr(elemId, "root");
        String strExt = attr(elemId, "extension");
        String strId = strExt != null ? strExt : strRoot;
        return nz(strId) + "^" + nz(text(child(elemName, "family"))) + "^" + nz(text(child(elemName, "given"))) + "^^^"
                + nz(text(child(elemName, "prefix"))) + "^^^" + (strExt != null && strRoot != null ? "&" + strRoot + "&ISO" : "");
    }

    private static List<String> patientInfo(Element elemRole) {
        List<String> info = new ArrayList<>();
        if (elemRole == null) {
            return info;
        }
        for (Element elemId : children(elemRole, "id")) {
            if (attr(elemId, "extension") != null) {
                info.add("PID-3|" + attr(elemId, "extension") + "^^^&" + nz(attr(elemId, "root")) + "&ISO");
            }
        }
        Element elemPat = child(elemRole, "patient");
        Element elemName = child(elemPat, "name");
        if (text(child(elemName, "family")) != null || text(child(elemName, "given")) != null) {
            info.add("PID-5|" + nz(text(child(elemName, "family"))) + "^" + nz(text(child(elemName, "given"))));
        }
        String strBirth = attr(child(elemPat, "birthTime"), "value");
        if (strBirth != null) {
            info.add("PID-7|" + strBirth);
        }
        String strSex = attr(child(elemPat, "administrativeGenderCode"), "code");
        if (strSex != null) {
            info.add("PID-8|" + strSex);
        }
        Element elemAddr = child(elemRole, "addr");
        if (elemAddr != null) {
            info.add("PID-11|" + nz(text(child(elemAddr, "streetAddressLine"))) + "^^" + nz(text(child(elemAddr, "city"))) + "^"
                    + nz(text(child(elemAddr, "state"))) + "^" + nz(text(child(elemAddr, "postalCode"))));
        }
        return info;
    }

    /** HL7 TS (with optional offset) as XDS DTM in UTC. */
    private static String dtm(String strTs) {
        if (strTs == null) {
            return null;
        }
        Matcher m = TS.matcher(strTs.trim());
        if (!m.matches()) {
            return null;
        }
        String strDigits = m.group(1);
        if (m.group(2) == null || strDigits.length() < 12) {
            return strDigits;
        }
        String strFull = (strDigits + "00").substring(0, 14);
        LocalDateTime local = LocalDateTime.parse(strFull, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        OffsetDateTime utc = local.atOffset(ZoneOffset.of(m.group(2))).withOffsetSameInstant(ZoneOffset.UTC);
        return utc.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static List<Element> children(Element elemParent, String strName) {
        List<Element> list = new ArrayList<>();
        if (elemParent != null) {
            for (Node n = elemParent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && strName.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())
                        && (n.getNamespaceURI() == null || NS.equals(n.getNamespaceURI()))) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    private static Element child(Element elemParent, String strName) {
        List<Element> list = children(elemParent, strName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element path(Element elem, String... names) {
        for (String strName : names) {
            elem = child(elem, strName);
        }
        return elem;
    }

    private static String attr(Element elem, String strName) {
        return elem == null || !elem.hasAttribute(strName) || elem.getAttribute(strName).isEmpty() ? null : elem.getAttribute(strName);
    }

    private static String text(Element elem) {
        return elem == null || elem.getTextContent().trim().isEmpty() ? null : elem.getTextContent().trim();
    }
}
