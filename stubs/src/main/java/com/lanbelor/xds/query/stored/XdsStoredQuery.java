/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.query.stored.XdsStoredQuery: a
 * document consumer. Builds ITI-18 Registry Stored Query AdhocQueryRequests (FindDocuments,
 * FindDocumentsByReferenceId, GetDocuments, GetRelatedDocuments, GetSubmissionSets, GetAssociations;
 * LeafClass), sends them to the SOAP endpoint (https with the consumer's keystores) and reads the
 * answer with ResultParser; a failed query throws with the registry errors. retrieveDocument does an
 * ITI-43 Retrieve Document Set at the repository: its URL is the setting
 * xds.repository.<repositoryUniqueId>.url, else xds.repository.url, else the query endpoint's URL
 * (an XCA gateway endpoint is used as it is; XDS.a documents with a URI are fetched by HTTP GET
 * instead). Each transaction is audited.
 */
package com.lanbelor.xds.query.stored;

import static com.lanbelor.xds.metadata.Identifier.*;

import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.system.StandInSettings;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.exception.DocumentAvailabilityException;
import com.lanbelor.xds.io.XcaEndpoint;
import com.lanbelor.xds.io.XdsAEndpoint;
import com.lanbelor.xds.io.XdsB11Endpoint;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingException;
import com.lanbelor.xds.io.retrieve.RetrievedDocument;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.query.stored.parameter.DateTimeRange;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XdsStoredQuery {

    public static final String ACTION_QUERY = "urn:ihe:iti:2007:RegistryStoredQuery";
    public static final String ACTION_RETRIEVE = "urn:ihe:iti:2007:RetrieveDocumentSet";
    private static final String XOP = "http://www.w3.org/2004/08/xop/include";

    private final XdsConsumer consumer;
    private SoapEndpoint soapEndpoint;
    private final ResultParser parser = new ResultParser();

    public XdsStoredQuery(XdsConsumer consumer) {
        this.consumer = consumer;
    }

    public SoapEndpoint getSoapEndpoint() {
        return soapEndpoint;
    }

    public void setSoapEndpoint(SoapEndpoint soapEndpoint) {
        this.soapEndpoint = soapEndpoint;
    }

    /** GetDocuments by entryUUIDs or, when none are given, by uniqueIds. */
    public List<DocumentItem> getDocuments(XdsAuditParameter audit, String[] uuids, String[] uniqueIds,
            String homeCommunityId) throws Exception {
        List<String[]> p = new ArrayList<>();
        if (uuids != null && uuids.length > 0) {
            list(p, "$XDSDocumentEntryEntryUUID", uuids);
        } else {
            list(p, "$XDSDocumentEntryUniqueId", uniqueIds);
        }
        return parser.getDocuments(query(audit, Query_GetDocuments, homeCommunityId, p));
    }

    /** GetRelatedDocuments of one document (by entryUUID or uniqueId); all relationship types when none given. */
    public List<DocumentItem> getRelatedDocuments(XdsAuditParameter audit, String uuid, String uniqueId,
            String[] associationTypes, String homeCommunityId) throws Exception {
        List<String[]> p = new ArrayList<>();
        if (uuid != null) {
            string(p, "$XDSDocumentEntryEntryUUID", uuid);
        } else {
            string(p, "$XDSDocumentEntryUniqueId", uniqueId);
        }
        String[] types = associationTypes != null ? associationTypes.clone()
                : new String[] {"RPLC", "APND", "XFRM", "XFRM_RPLC", "signs"};
        for (int i = 0; i < types.length; i++) {
            types[i] = associationType(types[i]);
        }
        list(p, "$AssociationTypes", types);
        return parser.getDocuments(query(audit, Query_GetRelatedDocuments, homeCommunityId, p));
    }

    /** FindDocumentsByReferenceId: the patient's documents carrying any of the reference ids. */
    public PatientContent getDocumentsByReferenceId(XdsAuditParameter audit, String patientId, String[] referenceIds,
            String[] status) throws Exception {
        List<String[]> p = new ArrayList<>();
        string(p, "$XDSDocumentEntryPatientId", patientId);
        list(p, "$XDSDocumentEntryStatus", status == null ? new String[] {Status_Approved} : status);
        list(p, "$XDSDocumentEntryReferenceIdList", referenceIds);
        PatientContent pc = new PatientContent();
        pc.setPatientID(patientId);
        pc.setDocuments(parser.getDocuments(query(audit, Query_FindDocumentsByReferenceId, null, p)));
        return pc;
    }

    /** FindDocuments for a patient; every filter may be null. */
    public List<DocumentItem> getDocumentsForPatient(XdsAuditParameter audit, String patientId,
            CodeQueryParameter classCodes, CodeQueryParameter typeCodes, CodeQueryParameter practiceSettingCodes,
            DateTimeRange creationTime, DateTimeRange serviceStartTime, DateTimeRange serviceStopTime,
            CodeQueryParameter healthcareFacilityTypeCodes, CodeQueryParameter eventCodes,
            CodeQueryParameter confidentialityCodes, String[] authorPersons, CodeQueryParameter formatCodes,
            String[] status) throws Exception {
        List<String[]> p = new ArrayList<>();
        string(p, "$XDSDocumentEntryPatientId", patientId);
        codes(p, "$XDSDocumentEntryClassCode", classCodes);
        codes(p, "$XDSDocumentEntryTypeCode", typeCodes);
        codes(p, "$XDSDocumentEntryPracticeSettingCode", practiceSettingCodes);
        range(p, "$XDSDocumentEntryCreationTime", creationTime);
        range(p, "$XDSDocumentEntryServiceStartTime", serviceStartTime);
        range(p, "$XDSDocumentEntryServiceStopTime", serviceStopTime);
        codes(p, "$XDSDocumentEntryHealthcareFacilityTypeCode", healthcareFacilityTypeCodes);
        codes(p, "$XDSDocumentEntryEventCodeList", eventCodes);
        codes(p, "$XDSDocumentEntryConfidentialityCode", confidentialityCodes);
        list(p, "$XDSDocumentEntryAuthorPerson", authorPersons);
        codes(p, "$XDSDocumentEntryFormatCode", formatCodes);
        list(p, "$XDSDocumentEntryStatus", status == null ? new String[] {Status_Approved} : status);
        return parser.getDocuments(query(audit, Query_FindDocuments, null, p));
    }

    /** FindDocuments, then the submission sets and associations of the found documents, linked. */
    public PatientContent getDocumentsAndRelationForPatient(XdsAuditParameter audit, String patientId,
            CodeQueryParameter classCodes, CodeQueryParameter typeCodes, CodeQueryParameter practiceSettingCodes,
            DateTimeRange creationTime, DateTimeRange serviceStartTime, DateTimeRange serviceStopTime,
            CodeQueryParameter healthcareFacilityTypeCodes, CodeQueryParameter eventCodes,
            CodeQueryParameter confidentialityCodes, String[] authorPersons, CodeQueryParameter formatCodes,
            String[] status) throws Exception {
        List<DocumentItem> docs = getDocumentsForPatient(audit, patientId, classCodes, typeCodes,
                practiceSettingCodes, creationTime, serviceStartTime, serviceStopTime, healthcareFacilityTypeCodes,
                eventCodes, confidentialityCodes, authorPersons, formatCodes, status);
        PatientContent pc = new PatientContent();
        pc.setPatientID(patientId);
        if (docs.isEmpty()) {
            return pc;
        }
        String[] uuids = docs.stream().map(DocumentItem::getUUID).toArray(String[]::new);
        return parser.createDocumentRelationShip(getAssociations(audit, uuids, null),
                getSubmissionSets(audit, uuids, null), null, docs, pc);
    }

    /** GetSubmissionSets: the submission sets containing the given entries. */
    public List<SubmissionSetItem> getSubmissionSets(XdsAuditParameter audit, String[] uuids, String homeCommunityId)
            throws Exception {
        List<String[]> p = new ArrayList<>();
        list(p, "$uuid", uuids);
        return parser.getSubmissionSets(query(audit, Query_GetSubmissionSets, homeCommunityId, p));
    }

    /** GetAssociations: all associations with the given entries as source or target. */
    public List<AssociationItem> getAssociations(XdsAuditParameter audit, String[] uuids, String homeCommunityId)
            throws Exception {
        List<String[]> p = new ArrayList<>();
        list(p, "$uuid", uuids);
        return parser.getAssociations(query(audit, Query_GetAssociations, homeCommunityId, p));
    }

    public List<AssociationItem> getAssociations(XdsAuditParameter audit, DocumentItem[] docs) throws Exception {
        String[] uuids = new String[docs.length];
        for (int i = 0; i < docs.length; i++) {
            uuids[i] = docs[i].getUUID();
        }
        return getAssociations(audit, uuids, docs.length == 0 ? null : docs[0].getHomeCommunityID());
    }

    /** ITI-43 (or HTTP GET of the URI for XDS.a); the result has no stream when no document came back. */
    public RetrievedDocument retrieveDocument(XdsAuditParameter audit, DocumentItem doc) throws Exception {
        String mime = doc.getMimeType() == null ? null : doc.getMimeType().getMimeType();
        if (soapEndpoint instanceof XdsAEndpoint && doc.getURI() != null) {
            HttpResponse<byte[]> r = SoapEndpoint.client(tls(doc.getURI())).send(HttpRequest.newBuilder(
                    URI.create(doc.getURI())).timeout(Duration.ofMillis(SoapEndpoint.timeout())).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            audit(audit, "ITI-17", doc.getURI(), r.statusCode() == 200);
            if (r.statusCode() != 200) {
                throw new DocumentAvailabilityException("HTTP " + r.statusCode() + " for " + doc.getURI());
            }
            return new RetrievedDocument(r.body(), mime);
        }
        if (doc.getRepositoryUniqueID() == null) {
            throw new RepositoryUniqueIdMappingException("document " + doc.getUniqueID() + " has no repositoryUniqueId");
        }
        Document d = SoapMessageCreator.newDocument();
        Element req = d.createElementNS(NS_XDS, "xds:RetrieveDocumentSetRequest");
        d.appendChild(req);
        Element dr = add(req, "DocumentRequest", null);
        String home = doc.getHomeCommunityID() != null ? doc.getHomeCommunityID()
                : soapEndpoint instanceof XcaEndpoint x ? x.getHomeCommunityId() : null;
        if (home != null) {
            add(dr, "HomeCommunityId", home);
        }
        add(dr, "RepositoryUniqueId", doc.getRepositoryUniqueID());
        add(dr, "DocumentUniqueId", doc.getUniqueID());
        SoapEndpoint ep = repository(doc.getRepositoryUniqueID());
        SOAPMessage answer;
        Element rsp;
        try {
            answer = call(ep, ACTION_RETRIEVE, d);
            rsp = SoapMessageCreator.bodyElement(answer);
        } catch (Exception e) {
            audit(audit, "ITI-43", ep.getEndpoint(), false);
            throw e;
        }
        NodeList status = rsp.getElementsByTagNameNS(NS_RS, "RegistryResponse");
        String st = status.getLength() == 0 ? "" : ((Element) status.item(0)).getAttribute("status");
        NodeList docs = rsp.getElementsByTagNameNS(NS_XDS, "Document");
        audit(audit, "ITI-43", ep.getEndpoint(), docs.getLength() > 0);
        if (docs.getLength() == 0) {
            if (!st.endsWith("Success")) {
                throw new DocumentAvailabilityException("retrieve of " + doc.getUniqueID() + " failed: " + st + " "
                        + ResultParser.errors(rsp));
            }
            return new RetrievedDocument(null, mime);
        }
        return new RetrievedDocument(content((Element) docs.item(0), answer), mime);
    }

    /** The content of an xds:Document: inline base64, or the MTOM attachment its xop:Include names. */
    private static byte[] content(Element document, SOAPMessage answer) throws Exception {
        NodeList inc = document.getElementsByTagNameNS(XOP, "Include");
        if (inc.getLength() == 0) {
            return Base64.getMimeDecoder().decode(document.getTextContent().trim());
        }
        String cid = ((Element) inc.item(0)).getAttribute("href").replaceFirst("^cid:", "");
        for (Iterator<?> it = answer.getAttachments(); it.hasNext();) {
            AttachmentPart a = (AttachmentPart) it.next();
            String id = a.getContentId() == null ? "" : a.getContentId().replaceAll("[<>]", "");
            if (id.equals(java.net.URLDecoder.decode(cid, "UTF-8"))) {
                return a.getRawContentBytes();
            }
        }
        throw new IOException("attachment " + cid + " missing in retrieve answer");
    }

    /** The endpoint of a repository (an XCA gateway routes itself): its configured URL, in the query endpoint's form. */
    private SoapEndpoint repository(String repositoryUniqueId) {
        String url = StandInSettings.get("xds.repository." + repositoryUniqueId + ".url");
        if (url == null || url.isBlank()) {
            url = StandInSettings.get("xds.repository.url");
        }
        if (url == null || url.isBlank() || soapEndpoint instanceof XcaEndpoint) {
            return soapEndpoint;
        }
        Element[] a = soapEndpoint == null ? null : soapEndpoint.getSecurityAssertions();
        return soapEndpoint instanceof XdsB11Endpoint ? new XdsB11Endpoint(url, a) : new XdsB12Endpoint(url, a);
    }

    private Element query(XdsAuditParameter audit, String queryId, String home, List<String[]> slots)
            throws Exception {
        Document d = SoapMessageCreator.newDocument();
        Element req = d.createElementNS(NS_QUERY, "query:AdhocQueryRequest");
        req.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rim", NS_RIM);
        d.appendChild(req);
        Element opt = d.createElementNS(NS_QUERY, "query:ResponseOption");
        opt.setAttribute("returnComposedObjects", "true");
        opt.setAttribute("returnType", "LeafClass");
        req.appendChild(opt);
        Element q = d.createElementNS(NS_RIM, "rim:AdhocQuery");
        q.setAttribute("id", queryId);
        if (home != null) {
            q.setAttribute("home", home);
        }
        req.appendChild(q);
        for (String[] s : slots) {
            Element slot = d.createElementNS(NS_RIM, "rim:Slot");
            slot.setAttribute("name", s[0]);
            Element list = d.createElementNS(NS_RIM, "rim:ValueList");
            Element value = d.createElementNS(NS_RIM, "rim:Value");
            value.setTextContent(s[1]);
            list.appendChild(value);
            slot.appendChild(list);
            q.appendChild(slot);
        }
        Element rsp;
        try {
            rsp = SoapMessageCreator.bodyElement(call(soapEndpoint, ACTION_QUERY, d));
        } catch (Exception e) {
            audit(audit, "ITI-18", soapEndpoint == null ? null : soapEndpoint.getEndpoint(), false);
            throw e;
        }
        String status = rsp.getAttribute("status");
        audit(audit, "ITI-18", soapEndpoint.getEndpoint(), status.endsWith("Success"));
        if (!status.endsWith("Success")) {
            throw new Exception("stored query " + queryId + " failed: " + status + " " + ResultParser.errors(rsp));
        }
        return rsp;
    }

    private SOAPMessage call(SoapEndpoint ep, String action, Document body) throws Exception {
        if (ep == null) {
            throw new IllegalStateException("no SOAP endpoint set");
        }
        return ep.send(new SoapMessageCreator().createSoap(new SoapParameter(ep, action, null, null, null, null),
                body), tls(ep.getEndpoint()));
    }

    private SSLContext tls(String url) throws Exception {
        return consumer == null || url == null || !url.startsWith("https") ? null : SoapEndpoint.tls(
                consumer.getXdsPrivateKeystoreBinary(), consumer.getXdsPrivateKeystorePassword(),
                consumer.getXdsTrustedKeystoreBinary(), consumer.getXdsTrustedKeystorePassword());
    }

    private static void audit(XdsAuditParameter audit, String transaction, String destination, boolean ok) {
        if (audit != null) {
            audit.audit(transaction, destination, ok);
        }
    }

    private static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElementNS(NS_XDS, "xds:" + name);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    private static void string(List<String[]> p, String name, String value) {
        if (value != null) {
            p.add(new String[] {name, quote(value)});
        }
    }

    private static void list(List<String[]> p, String name, String[] values) {
        if (values != null && values.length > 0) {
            StringBuilder sb = new StringBuilder("(");
            for (String v : values) {
                sb.append(sb.length() > 1 ? "," : "").append(quote(v));
            }
            p.add(new String[] {name, sb.append(')').toString()});
        }
    }

    /** "or": all codes in one slot; "and": one slot per code. */
    private static void codes(List<String[]> p, String name, CodeQueryParameter codes) {
        if (codes == null || codes.getCodeSchema() == null) {
            return;
        }
        List<String> all = new ArrayList<>();
        for (CodeSchema c : codes.getCodeSchema()) {
            if (codes.isAnd()) {
                list(p, name, new String[] {c.toString()});
            } else {
                all.add(c.toString());
            }
        }
        list(p, name, all.toArray(new String[0]));
    }

    private static void range(List<String[]> p, String name, DateTimeRange r) {
        if (r != null && r.getFrom() != null) {
            p.add(new String[] {name + "From", r.getFrom()});
        }
        if (r != null && r.getTo() != null) {
            p.add(new String[] {name + "To", r.getTo()});
        }
    }

    private static String quote(String v) {
        return "'" + v.replace("'", "''") + "'";
    }
}
