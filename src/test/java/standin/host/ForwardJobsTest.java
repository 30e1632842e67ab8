package standin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import standin.peers.Hl7Receiver;

/** Receive, validate, map, queue and forward, through the host stand-in. */
class ForwardJobsTest extends HostTestSupport {

    /**
     * The forward FW sends ADT_A01 messages arriving on connection ADAPTER_IN to adapter FWD,
     * checked against the ADT validation and mapped with Default_HL7V2Mapping; every test pairs it
     * with forwardAdapter("FWD", ...) so that FWD exists.
     */
    private static final String[] FW_ADT = {"forward.FW.connection=ADAPTER_IN", "forward.FW.msgTypes=ADT_A01",
            "forward.FW.adapter=FWD", "forward.FW.validation=ADT", "forward.FW.hl7V2Mapping=Default_HL7V2Mapping"};

    /**
     * Concatenates the line arrays in argument order, so startHost writes them in that order; e.g.
     * join({"a"}, {"b", "c"}) gives {"a", "b", "c"}.
     */
    private static String[] join(String[]... parts) {
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }

    /**
     * Parses with validation switched off so that answers and forwarded messages can be read
     * whatever rules they break; Terser.get yields null for an empty field, which the PID-2 check
     * below relies on.
     */
    private static String field(String er7, String path) throws Exception {
        PipeParser p = new PipeParser();
        p.setValidationContext(ca.uhn.hl7v2.validation.impl.ValidationContextFactory.noValidation());
        Message m = p.parse(er7);
        return new Terser(m).get(path);
    }

    @Test
    void adtIsValidatedMappedQueuedAndForwarded() throws Exception {
        // The receiver is listening before the message is sent, so the first forward attempt can
        // succeed without waiting for a retry.
        Hl7Receiver dst = receiver(FORWARD);
        startHost(join(FW_ADT, forwardAdapter("FWD", "ADT")));

        String ack = send(sample("adt_a01.hl7"));
        // The raw ACK is passed as the failure message so a NAK's error text shows up in the test
        // report.
        assertEquals("AA", field(ack, "/MSA-1"), ack);
        await("the forward", () -> dst.getReceived().size() == 1);

        String out = dst.getReceived().get(0);
        // moveIDs: the PID-2 id moved into PID-3; manipulateIDs: both HIS ids get the HIS domain's OID.
        assertEquals(null, field(out, "/PID-2-1"), out);
        assertEquals("4711", field(out, "/PID-3(0)-1"));
        assertEquals("1.2.40.0.34.99.1.1", field(out, "/PID-3(0)-4-2"));
        assertEquals("K99", field(out, "/PID-3(1)-1"));
        assertEquals("1.2.40.0.34.99.1.1", field(out, "/PID-3(1)-4-2"));
        // The outgoing header carries RECEIVER as receiving application, so the forward rewrites
        // MSH-5 on the way out.
        assertEquals("RECEIVER", field(out, "/MSH-5"));
    }

    @Test
    void messageBreakingARuleIsNakedWithTheRuleAndNotQueued() throws Exception {
        Hl7Receiver dst = receiver(FORWARD);
        startHost(join(FW_ADT, forwardAdapter("FWD", "ADT")));

        // This sample lacks the patient name, so the ADT validation fails on PID field 5.
        String nak = send(sample("adt_a01_no_name.hl7"));
        assertEquals("AE", field(nak, "/MSA-1"), nak);
        // The NAK text names the broken rule: segment PID, field 5.
        assertTrue(nak.contains("'PID' length of field : '5'"), nak);
        // Six hundred milliseconds is three poll periods of forward.pollMs=200, enough for a
        // wrongly queued order to have been sent before the receiver is checked.
        Thread.sleep(600);
        assertTrue(dst.getReceived().isEmpty());
        // orders("ADT") lists the queued orders of thread group ADT, the group
        // forwardAdapter("FWD", "ADT") assigns.
        assertTrue(AdapterHost.orders("ADT").isEmpty());
    }

    @Test
    void messageTypeWithoutForwardIsAckedAndNotQueued() throws Exception {
        startHost(join(FW_ADT, forwardAdapter("FWD", "ADT")));
        // Only the trigger in MSH-9 changes, to A04; the message structure stays ADT_A01, but no
        // forward lists ADT_A04.
        String ack = send(sample("adt_a01.hl7").replace("ADT^A01^ADT_A01", "ADT^A04^ADT_A01"));
        // no forward for ADT_A04: nothing queued, still an ACK
        assertEquals("AA", field(ack, "/MSA-1"));
        assertTrue(AdapterHost.orders("ADT").isEmpty());
    }

    @Test
    void childrenGoBeforeOrAfterTheOriginalAsConfigured() throws Exception {
        // Runs the scenario twice, once with children before and once after the original; each
        // pass starts its own receiver and host and stops them at its end, so the next pass can
        // bind the same ports.
        for (boolean before : new boolean[] {true, false}) {
            Hl7Receiver dst = receiver(FORWARD);
            // FWD gets the child forward CHILD_FW with the ordering flag; CHILD_FW goes to adapter
            // CHILD, which is synchronous and sends under its own sending application CHILD, so
            // MSH-3 tells the child (CHILD) from the original (HIS).
            startHost(join(FW_ADT, forwardAdapter("FWD", "ADT", "children=CHILD_FW", "addChildBeforeOrgMsg=" + before),
                    new String[] {"forward.CHILD_FW.adapter=CHILD"},
                    forwardAdapter("CHILD", "CHILD", "sync=true", "sndApp=CHILD", "useAdapterSndInfo=true")));
            send(sample("adt_a01.hl7"));
            await("original and child", () -> dst.getReceived().size() == 2);
            List<String> got = dst.getReceived();
            // With before=true the expected order is CHILD then HIS; with before=false it is HIS
            // then CHILD.
            assertEquals(before ? "CHILD" : "HIS", field(got.get(0), "/MSH-3"));
            assertEquals(before ? "HIS" : "CHILD", field(got.get(1), "/MSH-3"));
            // host is cleared after stopping so the @AfterEach stopAll does not stop this pass's
            // host again.
            stopAll();
            host = null;
        }
    }

    /**
     * The FORWARD port has no receiver at first, so each try sends the synchronous child to the
     * XDS feed receiver and then fails on the original.
     */
    @Test
    void failedOrderIsRetriedWithoutRepeatingFinishedSteps() throws Exception {
        // The child (sync, to the XDS feed port) is sent before the original, whose destination is down.
        Hl7Receiver child = receiver(XDS_FEED);
        startHost(join(FW_ADT, forwardAdapter("FWD", "ADT", "children=CHILD_FW", "addChildBeforeOrgMsg=true"),
                new String[] {"forward.CHILD_FW.adapter=CHILD"},
                forwardAdapter("CHILD", "CHILD", "sync=true", "pixFeed=XDS_FEED_CONN_XDS_REG")));
        assertEquals("AA", field(send(sample("adt_a01.hl7")), "/MSA-1"));
        // The single order stays queued, and its RETRY count reaching 1 shows that at least one
        // try has failed.
        await("a failed try", () -> {
            try {
                List<com.tmed.dto.forward.ForwardDto> o = AdapterHost.orders("ADT");
                // getDtoValue returns an Object, which the cast reads as the retry count.
                return o.size() == 1 && (Integer) o.get(0).getDtoValue(com.tmed.dto.forward.ForwardDto.RETRY) >= 1;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so the query's exception is
                // wrapped.
                throw new IllegalStateException(e);
            }
        });
        // The failed try already delivered the child once.
        assertEquals(1, child.getReceived().size());

        // Only now does the destination listen, so a later retry can succeed.
        Hl7Receiver dst = receiver(FORWARD);
        await("the retried forward", () -> dst.getReceived().size() == 1);
        awaitNoOrders("ADT");
        // Still one: the retry resumed after the child step that had finished instead of sending
        // the child again.
        assertEquals(1, child.getReceived().size(), "the child step is not repeated");
    }

    @Test
    void syncAdapterRunsInsideProcessMessage() throws Exception {
        // With sync=true, FWD sends within message processing instead of queueing an order, and
        // nothing listens on FORWARD yet.
        startHost(join(FW_ADT, forwardAdapter("FWD", "ADT", "sync=true")));
        // destination down: the sync adapter's failure comes back as a NAK
        assertEquals("AE", field(send(sample("adt_a01.hl7")), "/MSA-1"));

        // With the receiver up, the send happens before the ACK returns, so the size is checked
        // without await.
        Hl7Receiver dst = receiver(FORWARD);
        assertEquals("AA", field(send(sample("adt_a01.hl7")), "/MSA-1"));
        assertEquals(1, dst.getReceived().size(), "sent before the ACK");
        assertTrue(AdapterHost.orders("ADT").isEmpty());
    }
}
