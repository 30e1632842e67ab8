/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.query.ResultParser: reads the
 * ebRIM 3.0 RegistryObjectList of an AdhocQueryResponse into DocumentItems, SubmissionSetItems,
 * FolderItems and AssociationItems, and links them (submission set and folder membership, parent
 * relationships) into a PatientContent.
 */
package com.lanbelor.xds.query;

import static com.lanbelor.xds.metadata.Identifier.*;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResultParser {

    private static final Set<String> KNOWN_SLOTS = Set.of("creationTime", "serviceStartTime", "serviceStopTime",
            "languageCode", "legalAuthenticator", "sourcePatientId", "sourcePatientInfo", "hash", "size", "URI",
            "repositoryUniqueId", "urn:ihe:iti:xds:2013:referenceIdList");

    public List<DocumentItem> getDocuments(Element response) {
        List<DocumentItem> list = new ArrayList<>();
        for (Element e : objects(response, "ExtrinsicObject")) {
            list.add(document(e));
        }
        return list;
    }

    public List<SubmissionSetItem> getSubmissionSets(Element response) {
        List<SubmissionSetItem> list = new ArrayList<>();
        for (Element e : objects(response, "RegistryPackage")) {
            if (isPackage(response, e, SubmissionSet_Node, SubmissionSet_UniqueId)) {
                list.add(submissionSet(e));
            }
        }
        return list;
    }

    public List<FolderItem> getFolders(Element response) {
        List<FolderItem> list = new ArrayList<>();
        for (Element e : objects(response, "RegistryPackage")) {
            if (isPackage(response, e, Folder_Node, Folder_UniqueId)) {
                list.add(folder(e));
            }
        }
        return list;
    }

    public List<AssociationItem> getAssociations(Element response) {
        List<AssociationItem> list = new ArrayList<>();
        for (Element e : objects(response, "Association")) {
            list.add(new AssociationItem(e.getAttribute("id"), e.getAttribute("associationType"),
                    e.getAttribute("sourceObject"), e.getAttribute("targetObject")));
        }
        return list;
    }

    /**
     * Links the parts of a query result: HasMember associations give each document, folder and
     * association its submission set and each folder its documents; document-to-document
     * associations give the source document its parent. Documents in a folder are listed only under
     * that folder. Any list may be null.
     */
    public PatientContent createDocumentRelationShip(List<AssociationItem> assocs, List<SubmissionSetItem> subSets,
            List<FolderItem> folders, List<DocumentItem> docs, PatientContent pc) {
        List<AssociationItem> as = assocs == null ? new ArrayList<>() : assocs;
        Map<String, SubmissionSetItem> sets = new HashMap<>();
        Map<String, FolderItem> fs = new HashMap<>();
        Map<String, DocumentItem> ds = new HashMap<>();
        Map<String, AssociationItem> byId = new HashMap<>();
        if (subSets != null) {
            subSets.forEach(s -> sets.put(s.getUUID(), s));
        }
        if (folders != null) {
            folders.forEach(f -> fs.put(f.getUUID(), f));
        }
        if (docs != null) {
            docs.forEach(d -> ds.put(d.getUUID(), d));
        }
        as.forEach(a -> byId.put(a.getId(), a));
        Set<String> inFolder = new HashSet<>();
        for (AssociationItem a : as) {
            SubmissionSetItem set = sets.get(a.getSource());
            DocumentItem target = ds.get(a.getTarget());
            if (Association_HasMember.equals(a.getAssociationType())) {
                if (set != null) {
                    a.setSubmissionSet(set);
                    if (target != null) {
                        target.setSubmissionSet(set);
                    } else if (fs.containsKey(a.getTarget())) {
                        fs.get(a.getTarget()).setSubmissionSet(set);
                    } else if (byId.containsKey(a.getTarget())) {
                        byId.get(a.getTarget()).setSubmissionSet(set);
                    }
                } else if (fs.containsKey(a.getSource()) && target != null && inFolder.add(target.getUUID())) {
                    fs.get(a.getSource()).addDocument(target);
                }
            } else if (ds.containsKey(a.getSource())) {
                ds.get(a.getSource()).setParentDocumentID(a.getTarget());
                ds.get(a.getSource()).setParentDocumentRelationship(a.getAssociationType());
            }
        }
        for (AssociationItem a : as) {
            if (a.getSubmissionSet() == null) {
                a.setSubmissionSet(setOf(a.getSource(), ds, fs));
            }
            if (a.getSubmissionSet() == null) {
                a.setSubmissionSet(setOf(a.getTarget(), ds, fs));
            }
        }
        List<DocumentItem> loose = new ArrayList<>();
        if (docs != null) {
            docs.stream().filter(d -> !inFolder.contains(d.getUUID())).forEach(loose::add);
        }
        pc.setDocuments(loose);
        pc.setFolders(folders == null ? new ArrayList<>() : folders);
        pc.setAssociations(as);
        if (pc.getPatientID() == null && docs != null && !docs.isEmpty()) {
            pc.setPatientID(docs.get(0).getPatientID());
        }
        return pc;
    }

    /** The RegistryError entries of a registry response as text ("severity code context location; ..."). */
    public static String errors(Element response) {
        StringBuilder sb = new StringBuilder();
        NodeList l = response.getElementsByTagNameNS(NS_RS, "RegistryError");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            sb.append(e.getAttribute("severity").replace("urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:", ""))
                    .append(' ').append(e.getAttribute("errorCode")).append(' ')
                    .append(e.getAttribute("codeContext")).append(' ').append(e.getAttribute("location"))
                    .append("; ");
        }
        return sb.toString();
    }

    private static SubmissionSetItem setOf(String id, Map<String, DocumentItem> ds, Map<String, FolderItem> fs) {
        return ds.containsKey(id) ? ds.get(id).getSubmissionSet()
                : fs.containsKey(id) ? fs.get(id).getSubmissionSet() : null;
    }

    private DocumentItem document(Element e) {
        DocumentItem d = new DocumentItem();
        String id = e.getAttribute("id");
        d.setUUID(id);
        d.setDocumentStatus(attr(e, "status"));
        d.setHomeCommunityID(attr(e, "home"));
        if (attr(e, "mimeType") != null) {
            d.setMimeType(new MimeType(e.getAttribute("mimeType"), e.getAttribute("mimeType")));
        }
        d.setCreationTime(slot(e, "creationTime"));
        d.setServiceStartTime(slot(e, "serviceStartTime"));
        d.setServiceStopTime(slot(e, "serviceStopTime"));
        d.setLanguageCode(slot(e, "languageCode"));
        d.setLegalAuthenticator(slot(e, "legalAuthenticator"));
        d.setSourceRecordTargetID(slot(e, "sourcePatientId"));
        d.setSourceRecordTargetInfo(slots(e, "sourcePatientInfo"));
        d.setHash(slot(e, "hash"));
        d.setSize(slot(e, "size"));
        d.setURI(uri(slots(e, "URI")));
        d.setRepositoryUniqueID(slot(e, "repositoryUniqueId"));
        d.setReferenceIdList(slots(e, "urn:ihe:iti:xds:2013:referenceIdList"));
        for (Element s : children(e, "Slot")) {
            NodeList vs = s.getElementsByTagNameNS(NS_RIM, "Value");
            for (int i = 0; i < vs.getLength() && !KNOWN_SLOTS.contains(s.getAttribute("name")); i++) {
                d.addCustomSlot(s.getAttribute("name"), vs.item(i).getTextContent());
            }
        }
        d.setName(text(e, "Name"));
        d.setDescription(text(e, "Description"));
        d.setAuthor(authors(e, DocumentEntry_Author));
        d.setClassCode(code(e, DocumentEntry_ClassCode));
        codes(e, DocumentEntry_ConfidentialityCode).forEach(d::addConfidentialityCode);
        d.setEventCode(codes(e, DocumentEntry_EventCode));
        d.setFormatCode(code(e, DocumentEntry_FormatCode));
        d.setHealthcareFacilityCode(code(e, DocumentEntry_HealthcareFacilityTypeCode));
        d.setPracticeSettingCode(code(e, DocumentEntry_PracticeSettingCode));
        d.setTypeCode(code(e, DocumentEntry_TypeCode));
        d.setPatientID(externalId(e, DocumentEntry_PatientId));
        d.setUniqueID(externalId(e, DocumentEntry_UniqueId));
        return d;
    }

    private SubmissionSetItem submissionSet(Element e) {
        SubmissionSetItem s = new SubmissionSetItem();
        s.setUUID(e.getAttribute("id"));
        s.setHomeCommunityID(attr(e, "home"));
        s.setSubmissionTime(slot(e, "submissionTime"));
        List<IntendedRecipient> recipients = new ArrayList<>();
        slots(e, "intendedRecipient").forEach(r -> recipients.add(new IntendedRecipient(r)));
        s.setIntendedRecipients(recipients);
        s.setName(text(e, "Name"));
        s.setDescription(text(e, "Description"));
        s.setAuthor(authors(e, SubmissionSet_Author));
        s.setContentTypeCode(code(e, SubmissionSet_ContentTypeCode));
        s.setUniqueID(externalId(e, SubmissionSet_UniqueId));
        s.setSourceID(externalId(e, SubmissionSet_SourceId));
        s.setPatientID(externalId(e, SubmissionSet_PatientId));
        return s;
    }

    private FolderItem folder(Element e) {
        FolderItem f = new FolderItem();
        f.setUUID(e.getAttribute("id"));
        f.setName(text(e, "Name"));
        f.setDescription(text(e, "Description"));
        f.getCodeList().addAll(codes(e, Folder_CodeList));
        f.setUniqueID(externalId(e, Folder_UniqueId));
        f.setPatientID(externalId(e, Folder_PatientId));
        return f;
    }

    /** A RegistryPackage is of a kind when classified with its node (inside or beside it) or carrying its uniqueId scheme. */
    private static boolean isPackage(Element response, Element rp, String node, String uniqueIdScheme) {
        if (externalId(rp, uniqueIdScheme) != null) {
            return true;
        }
        NodeList l = response.getElementsByTagNameNS(NS_RIM, "Classification");
        for (int i = 0; i < l.getLength(); i++) {
            Element c = (Element) l.item(i);
            if (node.equals(c.getAttribute("classificationNode"))
                    && rp.getAttribute("id").equals(c.getAttribute("classifiedObject"))) {
                return true;
            }
        }
        return false;
    }

    private static List<AuthorMetadata> authors(Element e, String scheme) {
        List<AuthorMetadata> list = new ArrayList<>();
        for (Element c : classifications(e, scheme)) {
            AuthorMetadata a = new AuthorMetadata(slots(c, "authorInstitution"), slot(c, "authorPerson"),
                    slots(c, "authorRole"));
            a.setAuthorSpeciality(slots(c, "authorSpecialty"));
            a.setAuthorTelecommunication(slots(c, "authorTelecommunication"));
            list.add(a);
        }
        return list;
    }

    private static IHEClassification code(Element e, String scheme) {
        List<IHEClassification> l = codes(e, scheme);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<IHEClassification> codes(Element e, String scheme) {
        List<IHEClassification> list = new ArrayList<>();
        for (Element c : classifications(e, scheme)) {
            list.add(new IHEClassification(c.getAttribute("nodeRepresentation"), text(c, "Name"),
                    slot(c, "codingScheme")));
        }
        return list;
    }

    private static List<Element> classifications(Element e, String scheme) {
        List<Element> list = new ArrayList<>();
        for (Element c : children(e, "Classification")) {
            if (scheme.equals(c.getAttribute("classificationScheme"))) {
                list.add(c);
            }
        }
        return list;
    }

    private static String externalId(Element e, String scheme) {
        for (Element x : children(e, "ExternalIdentifier")) {
            if (scheme.equals(x.getAttribute("identificationScheme"))) {
                return x.getAttribute("value");
            }
        }
        return null;
    }

    /** XDS.a splits long URIs into "n|part" values; joins them, or returns the single value. */
    private static String uri(List<String> values) {
        if (values.size() < 2 || values.stream().anyMatch(v -> v.indexOf('|') < 0)) {
            return values.isEmpty() ? null : String.join("", values);
        }
        Map<Integer, String> parts = new TreeMap<>();
        for (String v : values) {
            int bar = v.indexOf('|');
            parts.put(Integer.valueOf(v.substring(0, bar)), v.substring(bar + 1));
        }
        return String.join("", parts.values());
    }

    private static String slot(Element e, String name) {
        List<String> l = slots(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<String> slots(Element e, String name) {
        List<String> list = new ArrayList<>();
        for (Element s : children(e, "Slot")) {
            if (name.equals(s.getAttribute("name"))) {
                NodeList vs = s.getElementsByTagNameNS(NS_RIM, "Value");
                for (int i = 0; i < vs.getLength(); i++) {
                    list.add(vs.item(i).getTextContent());
                }
            }
        }
        return list;
    }

    private static String text(Element e, String child) {
        for (Element c : children(e, child)) {
            for (Element ls : children(c, "LocalizedString")) {
                return ls.getAttribute("value");
            }
        }
        return null;
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** The registry objects of a response (the children of its RegistryObjectList) with the given name. */
    private static List<Element> objects(Element response, String name) {
        NodeList l = response.getElementsByTagNameNS(NS_RIM, "RegistryObjectList");
        return l.getLength() == 0 ? new ArrayList<>() : children((Element) l.item(0), name);
    }

    private static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c && NS_RIM.equals(c.getNamespaceURI()) && name.equals(c.getLocalName())) {
                list.add(c);
            }
        }
        return list;
    }
}
