/*
 * Checks registry lookups against documents submitted through the source connection of
 * XdsTestSupport. registerThree submits two variants of the sample MDM T02 message. It then
 * submits a T10 that replaces the first, passing the first document's UUID found by its unique id,
 * so the registry holds one replaced entry and two approved ones. The tests compare the unique ids
 * that each query returns, sorted so that registry order does not matter.
 */
package com.lanbelor.adapter.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.stored.XdsStoredQuery;

import standin.host.XdsTestSupport;

/** The registry queries of SpiritAdapterUtil and the stored queries of the consumer configuration. */
class SpiritAdapterUtilTest extends XdsTestSupport {

    /**
     * Only the first argument is set, and all queries share this audit parameter.
     */
    private static final XdsAuditParameter AUDIT = new XdsAuditParameter("test", null, null, null);
    private static final String VISIT = "V100^^^&1.2.40.0.34.99.1.40&ISO^urn:ihe:iti:xds:2013:encounterId";

    /** DOC-A by Anna Arzt, DOC-B by Bert Doktor, DOC-R replacing DOC-A; all of visit V100. */
    private void registerThree() throws Exception {
        String t02 = sample("mdm_t02.hl7");
        // The unique id and, for the second document, the author are swapped by text replacement
        // in the sample.
        submit(t02.replace("DOC-0001", "DOC-A"), null, source(), null);
        submit(t02.replace("DOC-0001", "DOC-B").replace("D123^Arzt^Anna", "D456^Doktor^Bert"), null, source(), null);
        // The replacement needs the registry UUID of DOC-A, so the lookup must come after DOC-A is
        // registered.
        String uuidA = SpiritAdapterUtil.docExists("DOC-A", consumer(), null, LOG).getUUID();
        submit(t02.replace("MDM^T02^MDM_T02", "MDM^T10^MDM_T02").replace("|DOC-0001|", "|DOC-R|DOC-A"), uuidA, source(),
                null);
    }

    private static List<String> uniqueIds(List<DocumentItem> items) {
        List<String> ids = new ArrayList<>();
        items.forEach(d -> ids.add(d.getUniqueID()));
        // Sorting with null uses natural String order.
        ids.sort(null);
        return ids;
    }

    @Test
    void queriesReturnWhatTheRegistryHolds() throws Exception {
        registerThree();
        assertEquals("DOC-A", SpiritAdapterUtil.docExists("DOC-A", consumer(), null, LOG).getUniqueID());
        assertNull(SpiritAdapterUtil.docExists("DOC-NONE", consumer(), null, LOG));
        // DOC-NONE is not registered and simply does not appear in the result.
        assertEquals(List.of("DOC-A", "DOC-B"), uniqueIds(SpiritAdapterUtil.getDocumentsByUniqueId(consumer(), null, LOG,
                AUDIT, new String[] {"DOC-A", "DOC-B", "DOC-NONE"}, null)));

        // by reference id: only approved entries (DOC-A is replaced), the first one found
        DocumentItem byRef = SpiritAdapterUtil.getDocumentByReferenceId(consumer(), null, LOG, XDS_PATIENT,
                new String[] {VISIT});
        assertEquals(Identifier.Status_Approved, byRef.getDocumentStatus());
        assertNull(SpiritAdapterUtil.getDocumentByReferenceId(consumer(), null, LOG, XDS_PATIENT,
                new String[] {VISIT.replace("V100", "V999")}));

        // by patient with associations, filtered by author
        PatientContent all = SpiritAdapterUtil.queryDocumentsAndAssociations(consumer(), null, LOG, XDS_PATIENT, null, null,
                null, Identifier.Status_All);
        // Status_All also includes the replaced DOC-A.
        assertEquals(List.of("DOC-A", "DOC-B", "DOC-R"), uniqueIds(all.getDocuments()));
        // The author filter uses the second document's author id, so only DOC-B matches.
        PatientContent byBert = SpiritAdapterUtil.queryDocumentsAndAssociations(consumer(), null, LOG, XDS_PATIENT, null,
                null, null, null, null, new String[] {"D456^Doktor^Bert"}, null);
        assertEquals(List.of("DOC-B"), uniqueIds(byBert.getDocuments()));

        // the latest approved document of a replaced one follows the RPLC association
        assertEquals("DOC-R", SpiritAdapterUtil.getLatestApprovedParentDocument(LOG, all, "DOC-A").getUniqueID());
        // A document that was never replaced is its own latest approved version.
        assertEquals("DOC-B", SpiritAdapterUtil.getLatestApprovedParentDocument(LOG, all, "DOC-B").getUniqueID());
    }

    @Test
    void consumerConfigurationsQueryAndRetrieve() throws Exception {
        DocumentItem sent = new DocumentItem();
        submit(sample("mdm_t02.hl7"), null, source(), null);
        SpiritXdsConsumerRegistryConnectionCfg xdsA = (SpiritXdsConsumerRegistryConnectionCfg)
                com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac.getMapXdsConsumerConnections(true)
                        .get("ADAPTER_CONSUMER -> XDS_REGISTRY (Xds.a, nonSecure)");
        for (SpiritXdsConsumerConnectionCfgBase cfg : new SpiritXdsConsumerConnectionCfgBase[] {consumer(), xdsA}) {
            XdsStoredQuery q = SpiritXdsConsumerConnectionCfgBase.createXdsStoredQuery(cfg, "SOAP 1.2 Protocol", null);
            // Each pass of the loop overwrites sent, so the retrieve below uses the item found
            // through the last configuration, the Xds.a one.
            sent = q.getDocuments(AUDIT, null, new String[] {"DOC-0001"}, null).get(0);
            // The configuration name is the assertion message, so a failure shows which
            // configuration failed.
            assertEquals(XDS_PATIENT, sent.getPatientID(), cfg.getName());
        }
        XdsStoredQuery r = SpiritXdsConsumerConnectionCfgBase.createXdsStoredQueryForRetrieve(consumer(), "SOAP 1.2 Protocol",
                null);
        // The retrieved bytes must equal the text content of the submitted sample.
        assertEquals("Befund: Patient Max Muster, alles unauffaellig.\n",
                new String(r.retrieveDocument(AUDIT, sent).getDocumentStream().readAllBytes()));
    }
}
