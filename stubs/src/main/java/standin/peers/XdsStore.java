/*
 * Stand-in support for XdsRegistryRepository (the outside XDS registry and repository peer): the
 * registry's ebRIM 3.0 objects (ExtrinsicObjects, RegistryPackages, Associations, Classifications,
 * as they came, symbolic ids replaced by urn:uuid ids, with a status attribute) and the repository's
 * documents (bytes by uniqueId), in memory. Answers submissions (ITI-41/42, with RPLC/XFRM_RPLC
 * deprecating the parent and its APND/XFRM entries, and UpdateAvailabilityStatus associations), stored queries (ITI-18) and
 * retrieves (ITI-43) as DOM elements for the SOAP body.
 */
package standin.peers;

import static com.lanbelor.xds.metadata.Identifier.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XdsStore {

    /** A kept document: its bytes, SHA-1 (hex) and mime type. */
    public record Doc(byte[] bytes, String hash, String mimeType) {
    }

    static final String SUCCESS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
    static final String FAILURE = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";
    static final String PARTIAL = "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess";
    static final String ERROR = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error";
    static final String UPDATE_STATUS = "urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus";
    private static final Set<String> REFS = Set.of("id", "classifiedObject", "registryObject", "sourceObject",
            "targetObject");
    private static final Set<String> KINDS = Set.of("ExtrinsicObject", "RegistryPackage", "Association",
            "Classification");
    private static final String[][] DOC_CODES = {{DocumentEntry_ClassCode, "classCode"},
        {DocumentEntry_ConfidentialityCode, "confidentialityCode"}, {DocumentEntry_FormatCode, "formatCode"},
        {DocumentEntry_HealthcareFacilityTypeCode, "healthcareFacilityTypeCode"},
        {DocumentEntry_PracticeSettingCode, "practiceSettingCode"}, {DocumentEntry_TypeCode, "typeCode"}};
    private static final String[][] QUERY_CODES = {{"ClassCode", DocumentEntry_ClassCode},
        {"TypeCode", DocumentEntry_TypeCode}, {"PracticeSettingCode", DocumentEntry_PracticeSettingCode},
        {"HealthcareFacilityTypeCode", DocumentEntry_HealthcareFacilityTypeCode},
        {"EventCodeList", DocumentEntry_EventCode}, {"ConfidentialityCode", DocumentEntry_ConfidentialityCode},
        {"FormatCode", DocumentEntry_FormatCode}};

    private final String repositoryUniqueId;
    private final Document owner = newDocument();
    private final Map<String, Element> objects = new LinkedHashMap<>();
    private final Map<String, Doc> docs = new HashMap<>();

    public XdsStore(String repositoryUniqueId) {
        this.repositoryUniqueId = repositoryUniqueId;
    }

    public String getRepositoryUniqueId() {
        return repositoryUniqueId;
    }

    public synchronized Doc document(String uniqueId) {
        return docs.get(uniqueId);
    }

    /** A kept registry object by its urn:uuid id (null when none). */
    public synchronized Element object(String id) {
        return objects.get(id);
    }

    /**
     * The answer to a SOAP body element; uriBase (not null for XDS.a) gives stored documents a URI slot.
     * An unknown request throws IllegalArgumentException.
     */
    public synchronized Element answer(Element body, Map<String, byte[]> attachments, String uriBase)
            throws Exception {
        switch (body.getLocalName()) {
            case "ProvideAndRegisterDocumentSetRequest": {
                Map<String, byte[]> content = new HashMap<>();
                for (Element d : children(body, "Document")) {
                    content.put(d.getAttribute("id"), bytes(d, attachments));
                }
                return submit(first(body, "SubmitObjectsRequest"), content, true, uriBase);
            }
            case "SubmitObjectsRequest":
                return submit(body, attachments, !attachments.isEmpty(), uriBase);
            case "AdhocQueryRequest":
                return query(body);
            case "RetrieveDocumentSetRequest":
                return retrieve(body);
            default:
                throw new IllegalArgumentException("unsupported request " + body.getLocalName());
        }
    }

    private static byte[] bytes(Element document, Map<String, byte[]> attachments) {
        List<Element> inc = children(document, "Include");
        if (inc.isEmpty()) {
            return Base64.getMimeDecoder().decode(document.getTextContent().trim());
        }
        String cid = java.net.URLDecoder.decode(inc.get(0).getAttribute("href").replaceFirst("^cid:", ""),
                java.nio.charset.StandardCharsets.UTF_8);
        byte[] b = attachments.get(cid);
        if (b == null) {
            throw new IllegalArgumentException("MTOM part " + cid + " missing");
        }
        return b;
    }

    // ---- ITI-41 / ITI-42

    private Element submit(Element sor, Map<String, byte[]> content, boolean provide, String uriBase)
            throws Exception {
        List<String[]> err = new ArrayList<>();
        Element list = sor == null ? null : first(sor, "RegistryObjectList");
        if (list == null) {
            return response(NS_RS, "rs:RegistryResponse", List.<String[]>of(error("XDSRegistryMetadataError",
                    "no RegistryObjectList", null)), false);
        }
        list = (Element) owner.importNode(list, true);
        Map<String, String> ids = new HashMap<>();
        List<Element> all = descendants(list);
        for (Element e : all) {
            String id = e.getAttribute("id");
            if (!id.isEmpty() && !id.startsWith("urn:uuid:")) {
                ids.put(id, "urn:uuid:" + UUID.randomUUID());
            }
        }
        for (Element e : all) {
            for (String a : REFS) {
                if (ids.containsKey(e.getAttribute(a))) {
                    e.setAttribute(a, ids.get(e.getAttribute(a)));
                }
            }
        }
        Map<String, byte[]> bytes = new HashMap<>();
        content.forEach((k, v) -> bytes.put(ids.getOrDefault(k, k), v));
        Map<String, Element> sub = new LinkedHashMap<>();
        for (Element e : children(list, null)) {
            if (KINDS.contains(e.getLocalName())) {
                sub.put(e.getAttribute("id"), e);
            }
        }
        List<Element> eos = byName(sub, "ExtrinsicObject");
        List<Element> assocs = byName(sub, "Association");
        List<Element> sets = new ArrayList<>();
        for (Element rp : byName(sub, "RegistryPackage")) {
            if (isKind(rp, all, SubmissionSet_Node, SubmissionSet_UniqueId)) {
                sets.add(rp);
            }
        }
        if (sets.size() != 1) {
            err.add(error("XDSRegistryMetadataError", "a submission needs exactly one SubmissionSet, found "
                    + sets.size(), null));
            return response(NS_RS, "rs:RegistryResponse", err, false);
        }
        Element ss = sets.get(0);
        String pid = extId(ss, SubmissionSet_PatientId);
        required(ss, err, "SubmissionSet", new String[] {SubmissionSet_UniqueId, "uniqueId",
            SubmissionSet_SourceId, "sourceId", SubmissionSet_PatientId, "patientId"},
                new String[] {"submissionTime"}, new String[][] {{SubmissionSet_ContentTypeCode, "contentTypeCode"}});
        if (pid != null && !XdsRegistryRepository.isKnownPatient(pid)) {
            err.add(error("XDSUnknownPatientId", "Unknown patient id " + pid, ss.getAttribute("id")));
        }
        String ssUid = extId(ss, SubmissionSet_UniqueId);
        if (ssUid != null && !find(e -> ssUid.equals(extId(e, SubmissionSet_UniqueId))).isEmpty()
                && !storno(eos, assocs)) {
            err.add(error("XDSDuplicateUniqueIdInRegistry", "SubmissionSet uniqueId " + ssUid
                    + " already registered", ss.getAttribute("id")));
        }
        Set<String> uids = new HashSet<>();
        for (Element eo : eos) {
            String id = eo.getAttribute("id");
            required(eo, err, "DocumentEntry " + id, new String[] {DocumentEntry_PatientId, "patientId",
                DocumentEntry_UniqueId, "uniqueId"}, new String[] {"creationTime", "languageCode", "sourcePatientId"},
                    DOC_CODES);
            if (eo.getAttribute("mimeType").isEmpty()) {
                err.add(error("XDSRegistryMetadataError", "DocumentEntry " + id + " has no mimeType", id));
            }
            String dpid = extId(eo, DocumentEntry_PatientId);
            if (dpid != null && !dpid.equals(pid)) {
                err.add(error("XDSPatientIdDoesNotMatch", "DocumentEntry patient id " + dpid
                        + " differs from SubmissionSet patient id " + pid, id));
            }
            String uid = extId(eo, DocumentEntry_UniqueId);
            if (uid != null && !uids.add(uid)) {
                err.add(error("XDSDuplicateUniqueIdInMessage", "uniqueId " + uid + " twice in submission", id));
            }
            byte[] b = bytes.get(id);
            String hash = b != null ? sha1(b) : slot(eo, "hash");
            if (provide && b == null) {
                err.add(error("XDSMissingDocument", "no document for DocumentEntry " + id, id));
            }
            if (b != null && slot(eo, "hash") != null && !slot(eo, "hash").equalsIgnoreCase(hash)) {
                err.add(error("XDSRepositoryMetadataError", "hash slot of " + id + " does not match its document",
                        id));
            }
            List<Element> same = uid == null ? List.of() : find(e -> uid.equals(extId(e, DocumentEntry_UniqueId)));
            if (!same.isEmpty()) {
                Doc kept = docs.get(uid);
                String old = kept != null ? kept.hash() : slot(same.get(0), "hash");
                if (hash != null && old != null && !hash.equalsIgnoreCase(old)) {
                    err.add(error("XDSNonIdenticalHash", "{XDSNonIdenticalHash} document uniqueId " + uid
                            + " is already registered with another hash", id));
                } else if ((hash == null || old == null) && !replaces(id, same, assocs)) {
                    // the same document (identical hash) may be registered again, e.g. for another patient
                    err.add(error("XDSDuplicateUniqueIdInRegistry", "document uniqueId " + uid
                            + " already registered", id));
                }
            }
        }
        for (String id : bytes.keySet()) {
            if (!sub.containsKey(id) || !"ExtrinsicObject".equals(sub.get(id).getLocalName())) {
                err.add(error("XDSMissingDocumentMetadata", "document " + id + " has no DocumentEntry", id));
            }
        }
        for (Element a : assocs) {
            for (String end : new String[] {"sourceObject", "targetObject"}) {
                String ref = a.getAttribute(end);
                if (!sub.containsKey(ref) && !objects.containsKey(ref)) {
                    err.add(error("UnresolvedReferenceException", "Association " + a.getAttribute("id") + " "
                            + end + " " + ref + " is unknown", a.getAttribute("id")));
                }
            }
        }
        if (!err.isEmpty()) {
            return response(NS_RS, "rs:RegistryResponse", err, false);
        }
        for (Element eo : eos) {
            String uid = extId(eo, DocumentEntry_UniqueId);
            byte[] b = bytes.get(eo.getAttribute("id"));
            if (b != null) {
                Doc d = new Doc(b, sha1(b), eo.getAttribute("mimeType"));
                docs.putIfAbsent(uid, d);
                setSlot(eo, "hash", d.hash());
                setSlot(eo, "size", String.valueOf(b.length));
                setSlot(eo, "repositoryUniqueId", repositoryUniqueId);
                if (uriBase != null) {
                    setSlot(eo, "URI", uriBase + java.net.URLEncoder.encode(uid, java.nio.charset.StandardCharsets.UTF_8));
                }
            } else {
                for (Element old : find(e -> uid.equals(extId(e, DocumentEntry_UniqueId)))) {
                    for (String s : new String[] {"hash", "size", "repositoryUniqueId", "URI"}) {
                        if (slot(eo, s) == null && slot(old, s) != null) {
                            setSlot(eo, s, slot(old, s));
                        }
                    }
                }
            }
        }
        for (Element e : sub.values()) {
            if (!"Classification".equals(e.getLocalName())) {
                e.setAttribute("status", Status_Approved);
            }
            objects.put(e.getAttribute("id"), e);
        }
        for (Element a : assocs) {
            String type = a.getAttribute("associationType");
            Element target = objects.get(a.getAttribute("targetObject"));
            if (type.endsWith(":RPLC") || type.endsWith(":XFRM_RPLC")) {
                target.setAttribute("status", Status_Deprecated);
                // the entries that append to or transform the replaced one are deprecated with it
                for (Element r : find(e -> target.getAttribute("id").equals(e.getAttribute("targetObject"))
                        && e.getAttribute("associationType").matches(".*:(APND|XFRM)"))) {
                    objects.get(r.getAttribute("sourceObject")).setAttribute("status", Status_Deprecated);
                }
            } else if (UPDATE_STATUS.equals(type) && slot(a, "NewStatus") != null) {
                target.setAttribute("status", slot(a, "NewStatus"));
            }
        }
        return response(NS_RS, "rs:RegistryResponse", err, false);
    }

    /**
     * Whether the submission is a cancellation (storno): each entry replaces the kept entry of its own
     * uniqueId by a copy; such a submission may repeat the uniqueId of the set it came in.
     */
    private boolean storno(List<Element> eos, List<Element> assocs) {
        return !eos.isEmpty() && eos.stream().allMatch(eo -> {
            String uid = extId(eo, DocumentEntry_UniqueId);
            return uid != null && replaces(eo.getAttribute("id"),
                    find(e -> uid.equals(extId(e, DocumentEntry_UniqueId))), assocs);
        });
    }

    /** Whether the entry replaces (RPLC, XFRM_RPLC) one of the kept entries of the same uniqueId. */
    private static boolean replaces(String id, List<Element> same, List<Element> assocs) {
        for (Element a : assocs) {
            String t = a.getAttribute("associationType");
            if (id.equals(a.getAttribute("sourceObject")) && (t.endsWith(":RPLC") || t.endsWith(":XFRM_RPLC"))
                    && same.stream().anyMatch(e -> e.getAttribute("id").equals(a.getAttribute("targetObject")))) {
                return true;
            }
        }
        return false;
    }

    private static void required(Element o, List<String[]> err, String what, String[] extIds, String[] slots,
            String[][] codes) {
        for (int i = 0; i < extIds.length; i += 2) {
            if (extId(o, extIds[i]) == null) {
                err.add(error("XDSRegistryMetadataError", what + " lacks " + extIds[i + 1], o.getAttribute("id")));
            }
        }
        for (String s : slots) {
            if (slot(o, s) == null) {
                err.add(error("XDSRegistryMetadataError", what + " lacks " + s, o.getAttribute("id")));
            }
        }
        for (String[] c : codes) {
            if (classifications(o, c[0]).isEmpty()) {
                err.add(error("XDSRegistryMetadataError", what + " lacks " + c[1], o.getAttribute("id")));
            }
        }
    }

    /** A RegistryPackage is of a kind when classified with its node (inside or beside it) or carrying its uniqueId. */
    private boolean isKind(Element rp, List<Element> submitted, String node, String uniqueIdScheme) {
        if (extId(rp, uniqueIdScheme) != null) {
            return true;
        }
        Predicate<Element> classifies = c -> "Classification".equals(c.getLocalName())
                && node.equals(c.getAttribute("classificationNode"))
                && rp.getAttribute("id").equals(c.getAttribute("classifiedObject"));
        return submitted.stream().anyMatch(classifies) || objects.values().stream().anyMatch(classifies);
    }

    // ---- ITI-18

    private Element query(Element req) {
        Element opt = first(req, "ResponseOption");
        boolean refs = opt != null && "ObjectRef".equals(opt.getAttribute("returnType"));
        Element q = first(req, "AdhocQuery");
        Map<String, List<List<String>>> p = new HashMap<>();
        for (Element s : q == null ? List.<Element>of() : children(q, "Slot")) {
            List<String> values = new ArrayList<>();
            for (Element v : descendants(s)) {
                if ("Value".equals(v.getLocalName())) {
                    values.addAll(values(v.getTextContent().trim()));
                }
            }
            p.computeIfAbsent(s.getAttribute("name"), k -> new ArrayList<>()).add(values);
        }
        String qid = q == null ? "" : q.getAttribute("id");
        List<Element> result = new ArrayList<>();
        List<String[]> err = new ArrayList<>();
        if (Query_FindDocuments.equals(qid) || Query_FindDocumentsByReferenceId.equals(qid)) {
            String pid = one(p, "$XDSDocumentEntryPatientId");
            List<String> status = all(p, "$XDSDocumentEntryStatus");
            List<String> refIds = all(p, "$XDSDocumentEntryReferenceIdList");
            if (pid == null || status.isEmpty() || Query_FindDocumentsByReferenceId.equals(qid) && refIds.isEmpty()) {
                err.add(error("XDSStoredQueryParamNumber", "required parameter missing: $XDSDocumentEntryPatientId, "
                        + "$XDSDocumentEntryStatus" + (Query_FindDocuments.equals(qid) ? ""
                        : ", $XDSDocumentEntryReferenceIdList"), qid));
            } else {
                // This stub never reads the $XDSDocumentEntryType parameter or an entry's
                // objectType, so stable and on-demand entries are matched alike. An XDS registry,
                // when that parameter is absent, returns only stable entries.
                result.addAll(find(e -> "ExtrinsicObject".equals(e.getLocalName())
                        && pid.equals(extId(e, DocumentEntry_PatientId)) && status.contains(e.getAttribute("status"))
                        && (refIds.isEmpty() || slots(e, "urn:ihe:iti:xds:2013:referenceIdList").stream()
                                .anyMatch(refIds::contains))
                        && matches(e, p)));
            }
        } else if (Query_GetDocuments.equals(qid)) {
            List<String> uuids = all(p, "$XDSDocumentEntryEntryUUID");
            List<String> uids = all(p, "$XDSDocumentEntryUniqueId");
            if (uuids.isEmpty() == uids.isEmpty()) {
                err.add(error("XDSStoredQueryParamNumber", "give either $XDSDocumentEntryEntryUUID or "
                        + "$XDSDocumentEntryUniqueId", qid));
            }
            result.addAll(find(e -> "ExtrinsicObject".equals(e.getLocalName()) && (uuids.contains(e.getAttribute("id"))
                    || uids.contains(extId(e, DocumentEntry_UniqueId)))));
        } else if (Query_GetAssociations.equals(qid) || Query_GetSubmissionSets.equals(qid)) {
            List<String> uuids = all(p, "$uuid");
            if (uuids.isEmpty()) {
                err.add(error("XDSStoredQueryParamNumber", "required parameter missing: $uuid", qid));
            }
            boolean sets = Query_GetSubmissionSets.equals(qid);
            List<Element> as = find(e -> "Association".equals(e.getLocalName())
                    && (uuids.contains(e.getAttribute("targetObject"))
                            || !sets && uuids.contains(e.getAttribute("sourceObject")))
                    && (!sets || Association_HasMember.equals(e.getAttribute("associationType"))
                            && isSet(objects.get(e.getAttribute("sourceObject")))));
            if (sets) {
                as.forEach(a -> add(result, objects.get(a.getAttribute("sourceObject"))));
            }
            as.forEach(a -> add(result, a));
        } else if (Query_GetRelatedDocuments.equals(qid)) {
            String uuid = one(p, "$XDSDocumentEntryEntryUUID");
            String uid = one(p, "$XDSDocumentEntryUniqueId");
            List<String> types = all(p, "$AssociationTypes");
            if (uuid == null == (uid == null) || types.isEmpty()) {
                err.add(error("XDSStoredQueryParamNumber", "give $XDSDocumentEntryEntryUUID or "
                        + "$XDSDocumentEntryUniqueId, and $AssociationTypes", qid));
            } else {
                for (Element d : find(e -> "ExtrinsicObject".equals(e.getLocalName())
                        && (e.getAttribute("id").equals(uuid) || uid != null
                                && uid.equals(extId(e, DocumentEntry_UniqueId))))) {
                    String id = d.getAttribute("id");
                    for (Element a : find(e -> "Association".equals(e.getLocalName())
                            && types.contains(e.getAttribute("associationType"))
                            && (id.equals(e.getAttribute("sourceObject")) || id.equals(e.getAttribute("targetObject"))))) {
                        Element other = objects.get(id.equals(a.getAttribute("sourceObject"))
                                ? a.getAttribute("targetObject") : a.getAttribute("sourceObject"));
                        add(result, d);
                        add(result, other);
                        add(result, a);
                    }
                }
            }
        } else {
            // Only the six stored query ids tested above are answered. Any other id gets
            // XDSUnknownStoredQuery in this stub. That includes FindSubmissionSets, FindFolders,
            // GetAll and GetSubmissionSetAndContents, which an XDS registry also answers.
            err.add(error("XDSUnknownStoredQuery", "unknown stored query id " + qid, qid));
        }
        Element rsp = response(NS_QUERY, "query:AdhocQueryResponse", err, false);
        if (err.isEmpty()) {
            Element list = rsp.getOwnerDocument().createElementNS(NS_RIM, "rim:RegistryObjectList");
            rsp.appendChild(list);
            for (Element e : result) {
                if (refs) {
                    Element ref = rsp.getOwnerDocument().createElementNS(NS_RIM, "rim:ObjectRef");
                    ref.setAttribute("id", e.getAttribute("id"));
                    list.appendChild(ref);
                } else {
                    list.appendChild(rsp.getOwnerDocument().importNode(e, true));
                }
            }
        }
        return rsp;
    }

    private static void add(List<Element> list, Element e) {
        if (e != null && !list.contains(e)) {
            list.add(e);
        }
    }

    private boolean isSet(Element rp) {
        return rp != null && "RegistryPackage".equals(rp.getLocalName())
                && isKind(rp, List.of(), SubmissionSet_Node, SubmissionSet_UniqueId);
    }

    /** The FindDocuments filters: codes (code^^scheme; one slot = or, several slots = and), times, authors. */
    private static boolean matches(Element eo, Map<String, List<List<String>>> p) {
        for (String[] c : QUERY_CODES) {
            for (List<String> or : p.getOrDefault("$XDSDocumentEntry" + c[0], List.of())) {
                if (!or.isEmpty() && or.stream().noneMatch(v -> hasCode(eo, c[1], v))) {
                    return false;
                }
            }
        }
        for (String t : new String[] {"CreationTime", "ServiceStartTime", "ServiceStopTime"}) {
            String name = Character.toLowerCase(t.charAt(0)) + t.substring(1);
            String from = one(p, "$XDSDocumentEntry" + t + "From");
            String to = one(p, "$XDSDocumentEntry" + t + "To");
            String v = slot(eo, name);
            if ((from != null || to != null) && v == null
                    || from != null && pad(v).compareTo(pad(from)) < 0 || to != null && pad(v).compareTo(pad(to)) >= 0) {
                return false;
            }
        }
        List<String> authors = all(p, "$XDSDocumentEntryAuthorPerson");
        if (!authors.isEmpty()) {
            List<String> persons = new ArrayList<>();
            classifications(eo, DocumentEntry_Author).forEach(a -> persons.addAll(slots(a, "authorPerson")));
            return authors.stream().anyMatch(a -> persons.stream().anyMatch(x -> x.matches(like(a))));
        }
        return true;
    }

    private static boolean hasCode(Element eo, String scheme, String value) {
        int i = value.indexOf("^^");
        String code = i < 0 ? value : value.substring(0, i);
        String system = i < 0 ? null : value.substring(i + 2);
        return classifications(eo, scheme).stream().anyMatch(c -> code.equals(c.getAttribute("nodeRepresentation"))
                && (system == null || system.equals(slot(c, "codingScheme"))));
    }

    private static String like(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            sb.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }

    private static String pad(String time) {
        String t = time.replaceAll("[^0-9]", "");
        return t.length() >= 14 ? t.substring(0, 14) : t + "00000000000000".substring(t.length());
    }

    /** The values of a query Value: ('a','b'), 'a' or a bare value (e.g. a time). */
    private static List<String> values(String text) {
        List<String> out = new ArrayList<>();
        String t = text.startsWith("(") && text.endsWith(")") ? text.substring(1, text.length() - 1) : text;
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '\'') {
                if (quoted && i + 1 < t.length() && t.charAt(i + 1) == '\'') {
                    cur.append('\'');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0 || !out.isEmpty()) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    private static String one(Map<String, List<List<String>>> p, String name) {
        List<String> l = all(p, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<String> all(Map<String, List<List<String>>> p, String name) {
        List<String> l = new ArrayList<>();
        p.getOrDefault(name, List.of()).forEach(l::addAll);
        return l;
    }

    // ---- ITI-43

    private Element retrieve(Element req) {
        List<String[]> err = new ArrayList<>();
        List<String[]> found = new ArrayList<>();
        for (Element r : children(req, "DocumentRequest")) {
            String repo = text(r, "RepositoryUniqueId");
            String uid = text(r, "DocumentUniqueId");
            if (!repositoryUniqueId.equals(repo)) {
                err.add(error("XDSUnknownRepositoryId", "unknown repositoryUniqueId " + repo, uid));
            } else if (!docs.containsKey(uid)) {
                err.add(error("XDSDocumentUniqueIdError", "no document with uniqueId " + uid, uid));
            } else {
                found.add(new String[] {repo, uid});
            }
        }
        Element rsp = newDocument().createElementNS(NS_XDS, "xds:RetrieveDocumentSetResponse");
        rsp.getOwnerDocument().appendChild(rsp);
        rsp.appendChild(rsp.getOwnerDocument().importNode(response(NS_RS, "rs:RegistryResponse", err,
                !found.isEmpty()), true));
        for (String[] f : found) {
            Doc d = docs.get(f[1]);
            Element dr = (Element) rsp.appendChild(rsp.getOwnerDocument().createElementNS(NS_XDS, "xds:DocumentResponse"));
            String[][] parts = {{"RepositoryUniqueId", f[0]}, {"DocumentUniqueId", f[1]}, {"mimeType", d.mimeType()},
                {"Document", Base64.getEncoder().encodeToString(d.bytes())}};
            for (String[] part : parts) {
                dr.appendChild(rsp.getOwnerDocument().createElementNS(NS_XDS, "xds:" + part[0])).setTextContent(part[1]);
            }
        }
        return rsp;
    }

    // ---- helpers

    /** A response element (RegistryResponse / AdhocQueryResponse) with status and RegistryErrorList. */
    private static Element response(String ns, String name, List<String[]> err, boolean partial) {
        Document d = newDocument();
        Element rsp = d.createElementNS(ns, name);
        d.appendChild(rsp);
        rsp.setAttribute("status", err.isEmpty() ? SUCCESS : partial ? PARTIAL : FAILURE);
        if (!err.isEmpty()) {
            Element list = (Element) rsp.appendChild(d.createElementNS(NS_RS, "rs:RegistryErrorList"));
            list.setAttribute("highestSeverity", ERROR);
            for (String[] e : err) {
                Element re = (Element) list.appendChild(d.createElementNS(NS_RS, "rs:RegistryError"));
                re.setAttribute("errorCode", e[0]);
                re.setAttribute("codeContext", e[1]);
                re.setAttribute("severity", ERROR);
                re.setAttribute("location", e[2] == null ? "" : e[2]);
                re.setTextContent(e[1]);
            }
        }
        return rsp;
    }

    private static String[] error(String code, String context, String location) {
        return new String[] {code, context, location};
    }

    private List<Element> find(Predicate<Element> p) {
        List<Element> l = new ArrayList<>();
        objects.values().stream().filter(p).forEach(l::add);
        return l;
    }

    private static List<Element> byName(Map<String, Element> sub, String name) {
        return sub.values().stream().filter(e -> name.equals(e.getLocalName())).toList();
    }

    private static String sha1(byte[] b) throws Exception {
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(b)));
    }

    private static String extId(Element e, String scheme) {
        for (Element x : children(e, "ExternalIdentifier")) {
            if (scheme.equals(x.getAttribute("identificationScheme"))) {
                return x.getAttribute("value");
            }
        }
        return null;
    }

    private static List<Element> classifications(Element e, String scheme) {
        return children(e, "Classification").stream()
                .filter(c -> scheme.equals(c.getAttribute("classificationScheme"))).toList();
    }

    private static String slot(Element e, String name) {
        List<String> l = slots(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<String> slots(Element e, String name) {
        List<String> l = new ArrayList<>();
        for (Element s : children(e, "Slot")) {
            if (name.equals(s.getAttribute("name"))) {
                descendants(s).stream().filter(v -> "Value".equals(v.getLocalName()))
                        .forEach(v -> l.add(v.getTextContent()));
            }
        }
        return l;
    }

    /** Replaces (or adds, before the first non-Slot child) a single-valued slot. */
    private static void setSlot(Element e, String name, String value) {
        for (Element s : children(e, "Slot")) {
            if (name.equals(s.getAttribute("name"))) {
                e.removeChild(s);
            }
        }
        Document d = e.getOwnerDocument();
        Element s = d.createElementNS(NS_RIM, "rim:Slot");
        s.setAttribute("name", name);
        s.appendChild(d.createElementNS(NS_RIM, "rim:ValueList"))
                .appendChild(d.createElementNS(NS_RIM, "rim:Value")).setTextContent(value);
        Node before = e.getFirstChild();
        while (before != null && (!(before instanceof Element b) || "Slot".equals(b.getLocalName()))) {
            before = before.getNextSibling();
        }
        e.insertBefore(s, before);
    }

    private static String text(Element e, String child) {
        Element c = first(e, child);
        return c == null ? null : c.getTextContent().trim();
    }

    private static Element first(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Child elements with the local name (any namespace; all when name is null). */
    private static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c && (name == null || name.equals(c.getLocalName()))) {
                l.add(c);
            }
        }
        return l;
    }

    private static List<Element> descendants(Element e) {
        List<Element> l = new ArrayList<>();
        NodeList nl = e.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < nl.getLength(); i++) {
            l.add((Element) nl.item(i));
        }
        return l;
    }

    private static Document newDocument() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
