/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.source.metadata.MetadataCreator:
 * writes an ebRIM 3.0 lcm:SubmitObjectsRequest (XDS.b ITI-41/42 metadata) from the given documents,
 * submission set and optional folder: one ExtrinsicObject per document, the SubmissionSet (and
 * Folder) RegistryPackage with its classification, HasMember associations and one association per
 * parent relationship (RPLC, APND, XFRM, ...). Symbolic ids and non-OID unique ids are written as
 * they are; a missing unique id or submission time is filled in.
 */
package com.lanbelor.xds.source.metadata;

import static com.lanbelor.xds.metadata.Identifier.*;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetadataCreator {

    private final DocumentMetadata[] docs;
    private final SubmissionSetMetadata ss;
    private final FolderMetadata folder;
    private Document doc;

    public MetadataCreator(DocumentMetadata[] docs, SubmissionSetMetadata ss, FolderMetadata folder) {
        this.docs = docs == null ? new DocumentMetadata[0] : docs;
        this.ss = ss;
        this.folder = folder;
    }

    public MetadataCreator(DocumentMetadata doc, SubmissionSetMetadata ss, FolderMetadata folder) {
        this(doc == null ? null : new DocumentMetadata[] {doc}, ss, folder);
    }

    public Document create() throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        doc = f.newDocumentBuilder().newDocument();
        Element req = doc.createElementNS(NS_LCM, "lcm:SubmitObjectsRequest");
        req.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:lcm", NS_LCM);
        req.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:rim", NS_RIM);
        doc.appendChild(req);
        Element list = add(req, "RegistryObjectList");
        for (DocumentMetadata d : docs) {
            list.appendChild(extrinsicObject(d));
        }
        list.appendChild(submissionSet());
        list.appendChild(classification(ss.getUUID(), SubmissionSet_Node));
        for (DocumentMetadata d : docs) {
            Element a = association(Association_HasMember, ss.getUUID(), d.getUUID());
            slot(a, "SubmissionSetStatus", "Original");
            list.appendChild(a);
            if (d.getParentDocumentID() != null && d.getParentDocumentRelationship() != null) {
                list.appendChild(association(associationType(d.getParentDocumentRelationship()), d.getUUID(),
                        d.getParentDocumentID()));
            }
        }
        if (folder != null) {
            list.appendChild(folder());
            list.appendChild(classification(folder.getUUID(), Folder_Node));
            list.appendChild(association(Association_HasMember, ss.getUUID(), folder.getUUID()));
            List<DocumentItem> members = folder instanceof FolderItem fi && fi.getDocuments() != null
                    ? fi.getDocuments() : List.of();
            for (DocumentMetadata d : docs) {
                if (members.contains(d)) {
                    Element a = association(Association_HasMember, folder.getUUID(), d.getUUID());
                    list.appendChild(a);
                    list.appendChild(association(Association_HasMember, ss.getUUID(), a.getAttribute("id")));
                }
            }
        }
        return doc;
    }

    private Element extrinsicObject(DocumentMetadata d) {
        String id = d.getUUID();
        if (d.getUniqueID() == null) {
            d.setUniqueID(d.createUniqueID());
        }
        Element eo = rim("ExtrinsicObject");
        eo.setAttribute("id", id);
        eo.setAttribute("mimeType", d.getMimeType() != null && d.getMimeType().getMimeType() != null
                ? d.getMimeType().getMimeType() : "application/octet-stream");
        eo.setAttribute("objectType", DocumentEntry_ObjectType);
        slot(eo, "creationTime", d.getCreationTime());
        slot(eo, "languageCode", d.getLanguageCode());
        slot(eo, "legalAuthenticator", d.getLegalAuthenticator());
        slot(eo, "serviceStartTime", d.getServiceStartTime());
        slot(eo, "serviceStopTime", d.getServiceStopTime());
        slot(eo, "sourcePatientId", d.getSourceRecordTargetID());
        slot(eo, "sourcePatientInfo", d.getSourceRecordTargetInfo());
        slot(eo, "urn:ihe:iti:xds:2013:referenceIdList", d.getReferenceIdList());
        if (d instanceof DocumentItem item) {
            slot(eo, "hash", item.getHash());
            slot(eo, "size", item.getSize());
            slot(eo, "URI", item.getURI());
            slot(eo, "repositoryUniqueId", item.getRepositoryUniqueID());
        }
        for (Map.Entry<String, List<String>> e : d.getCustomSlots().entrySet()) {
            slot(eo, e.getKey(), e.getValue());
        }
        names(eo, d.getName(), d.getDescription());
        if (d.getAuthor() != null) {
            for (AuthorMetadata a : d.getAuthor()) {
                author(eo, DocumentEntry_Author, id, a);
            }
        }
        code(eo, DocumentEntry_ClassCode, id, d.getClassCode());
        codes(eo, DocumentEntry_ConfidentialityCode, id, d.getConfidentialityCode());
        codes(eo, DocumentEntry_EventCode, id, d.getEventCode());
        code(eo, DocumentEntry_FormatCode, id, d.getFormatCode());
        code(eo, DocumentEntry_HealthcareFacilityTypeCode, id, d.getHealthcareFacilityCode());
        code(eo, DocumentEntry_PracticeSettingCode, id, d.getPracticeSettingCode());
        code(eo, DocumentEntry_TypeCode, id, d.getTypeCode());
        externalId(eo, DocumentEntry_PatientId, id, d.getPatientID(), "XDSDocumentEntry.patientId");
        externalId(eo, DocumentEntry_UniqueId, id, d.getUniqueID(), "XDSDocumentEntry.uniqueId");
        return eo;
    }

    private Element submissionSet() {
        String id = ss.getUUID();
        if (ss.getUniqueID() == null) {
            ss.setUniqueID(new DocumentMetadata().createUniqueID());
        }
        if (ss.getSubmissionTime() == null) {
            ss.setSubmissionTime(Calendar.getInstance());
        }
        Element rp = rim("RegistryPackage");
        rp.setAttribute("id", id);
        slot(rp, "submissionTime", ss.getSubmissionTime());
        if (ss.getIntendedRecipients() != null) {
            List<String> recipients = new ArrayList<>();
            for (IntendedRecipient r : ss.getIntendedRecipients()) {
                recipients.add(r.getValue());
            }
            slot(rp, "intendedRecipient", recipients);
        }
        names(rp, ss.getName(), ss.getDescription());
        if (ss.getAuthor() != null) {
            for (AuthorMetadata a : ss.getAuthor()) {
                author(rp, SubmissionSet_Author, id, a);
            }
        }
        code(rp, SubmissionSet_ContentTypeCode, id, ss.getContentTypeCode());
        externalId(rp, SubmissionSet_UniqueId, id, ss.getUniqueID(), "XDSSubmissionSet.uniqueId");
        externalId(rp, SubmissionSet_SourceId, id, ss.getSourceID(), "XDSSubmissionSet.sourceId");
        externalId(rp, SubmissionSet_PatientId, id, ss.getPatientID(), "XDSSubmissionSet.patientId");
        return rp;
    }

    private Element folder() {
        String id = folder.getUUID();
        if (folder.getUniqueID() == null) {
            folder.setUniqueID(new DocumentMetadata().createUniqueID());
        }
        Element rp = rim("RegistryPackage");
        rp.setAttribute("id", id);
        names(rp, folder.getName(), folder.getDescription());
        codes(rp, Folder_CodeList, id, folder.getCodeList());
        externalId(rp, Folder_PatientId, id, folder.getPatientID(), "XDSFolder.patientId");
        externalId(rp, Folder_UniqueId, id, folder.getUniqueID(), "XDSFolder.uniqueId");
        return rp;
    }

    private Element classification(String object, String node) {
        Element c = rim("Classification");
        c.setAttribute("id", newId());
        c.setAttribute("classifiedObject", object);
        c.setAttribute("classificationNode", node);
        c.setAttribute("objectType", Classification_ObjectType);
        return c;
    }

    private Element association(String type, String source, String target) {
        Element a = rim("Association");
        a.setAttribute("id", newId());
        a.setAttribute("associationType", type);
        a.setAttribute("sourceObject", source);
        a.setAttribute("targetObject", target);
        a.setAttribute("objectType", "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Association");
        return a;
    }

    private void author(Element parent, String scheme, String object, AuthorMetadata a) {
        if (a == null) {
            return;
        }
        Element c = schemeClassification(parent, scheme, object, "");
        slot(c, "authorPerson", a.getAuthorPerson());
        slot(c, "authorInstitution", a.getAuthorInstitution());
        slot(c, "authorRole", a.getAuthorRole());
        slot(c, "authorSpecialty", a.getAuthorSpeciality());
        slot(c, "authorTelecommunication", a.getAuthorTelecommunication());
    }

    private void codes(Element parent, String scheme, String object, Collection<IHEClassification> codes) {
        if (codes != null) {
            for (IHEClassification c : codes) {
                code(parent, scheme, object, c);
            }
        }
    }

    private void code(Element parent, String scheme, String object, IHEClassification code) {
        if (code == null || code.getNodeRepresentation() == null) {
            return;
        }
        Element c = schemeClassification(parent, scheme, object, code.getNodeRepresentation());
        slot(c, "codingScheme", codingScheme(code));
        names(c, code.getValue() != null ? code.getValue() : code.getNodeRepresentation(), null);
    }

    /** The first coding scheme of a code, whether the classification keeps one or a list. */
    public static String codingScheme(IHEClassification code) {
        Object s = code.getSchema();
        if (s instanceof List<?> l) {
            return l.isEmpty() || l.get(0) == null ? null : l.get(0).toString();
        }
        return s == null ? null : s.toString();
    }

    private Element schemeClassification(Element parent, String scheme, String object, String node) {
        Element c = rim("Classification");
        c.setAttribute("id", newId());
        c.setAttribute("classificationScheme", scheme);
        c.setAttribute("classifiedObject", object);
        c.setAttribute("nodeRepresentation", node);
        c.setAttribute("objectType", Classification_ObjectType);
        parent.appendChild(c);
        return c;
    }

    private void externalId(Element parent, String scheme, String object, String value, String label) {
        if (value == null) {
            return;
        }
        Element e = add(parent, "ExternalIdentifier");
        e.setAttribute("id", newId());
        e.setAttribute("identificationScheme", scheme);
        e.setAttribute("registryObject", object);
        e.setAttribute("value", value);
        e.setAttribute("objectType",
                "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier");
        names(e, label, null);
    }

    private void names(Element parent, String name, String description) {
        if (name != null) {
            add(add(parent, "Name"), "LocalizedString").setAttribute("value", name);
        }
        if (description != null) {
            add(add(parent, "Description"), "LocalizedString").setAttribute("value", description);
        }
    }

    private void slot(Element parent, String name, String value) {
        if (value != null) {
            slot(parent, name, List.of(value));
        }
    }

    private void slot(Element parent, String name, Collection<String> values) {
        if (values == null || values.stream().allMatch(v -> v == null)) {
            return;
        }
        Element s = add(parent, "Slot");
        s.setAttribute("name", name);
        Element list = add(s, "ValueList");
        for (String v : values) {
            if (v != null) {
                add(list, "Value").setTextContent(v);
            }
        }
    }

    private Element add(Element parent, String name) {
        Element e = rim(name);
        parent.appendChild(e);
        return e;
    }

    private Element rim(String name) {
        return doc.createElementNS(NS_RIM, "rim:" + name);
    }

    private static String newId() {
        return "urn:uuid:" + UUID.randomUUID();
    }
}
