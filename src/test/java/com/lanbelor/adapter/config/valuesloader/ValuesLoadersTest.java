/*
 * Creates each choice-list values loader from its class name and compares its values with what the
 * shipped device file and code maps provide. A second test points the configuration folder at a
 * device file whose connection reference is missing. It expects the loader to return an error
 * entry instead of throwing.
 */
package com.lanbelor.adapter.config.valuesloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.system.StandInSettings;

import standin.host.HostTestSupport;

/** The configuration screens fill their choice lists from the values loaders (ports of HostTestSupport, as the cache is shared). */
class ValuesLoadersTest extends HostTestSupport {

    private static String[] values(String loader) throws Exception {
        // "ProxyDestinations" loads ProxyDestinationsValuesLoader of this package; each loader
        // needs a no-argument constructor and must be a MultiValueClass.
        return ((MultiValueClass) Class.forName("com.lanbelor.adapter.config.valuesloader." + loader + "ValuesLoader")
                .getDeclaredConstructor().newInstance()).getMultiValues();
    }

    @Test
    void choiceListsComeFromTheShippedDeviceFileAndCodeMaps() throws Exception {
        String[] hl7 = values("AdapterHl7ClientConnect");
        // The no-connection choice comes last, after the configured connections.
        assertEquals("no_connection", hl7[hl7.length - 1]);
        assertTrue(Arrays.asList(hl7).containsAll(List.of("ADAPTER_IN_ADAPTER", "FORWARD_DST_CONN_RECEIVER", "PDQ_SUPPLIER_CONN_PDQ_SUP",
                "PIX_MANAGER_CONN_PIX_MGR", "XDS_FEED_CONN_XDS_REG")), Arrays.toString(hl7));
        // Consumer connections carry the prefix XCon. and the source connection XSrc., followed by
        // the fixed choices FwUrl_argument and no_destination, in this order.
        assertArrayEquals(new String[] {"XCon.ADAPTER_CONSUMER -> XDS_REGISTRY (Xds.a, nonSecure)", "XCon.ADAPTER_CONSUMER -> XDS_REGISTRY (Xds.b, nonSecure)",
            "XCon.ADAPTER_CONSUMER -> XCA_INITIATING_GW (nonSecure)", "XSrc.ADAPTER_SOURCE -> XDS_REPOSITORY -> XDS_REGISTRY", "FwUrl_argument",
            "no_destination"}, values("ProxyDestinations"));
        assertArrayEquals(new String[] {"Default_HL7V2Mapping", "no-mapping"}, values("Hl7V2Mapper"));
        assertArrayEquals(new String[] {"Lab"}, values("ServiceContentFilter"));
        // handler injections: a map is offered to the services its supportedServices names
        assertArrayEquals(new String[] {"Audit"}, values("ProxyInjectionHandlerITK"));
        assertArrayEquals(new String[] {"Audit"}, values("ProxyInjectionHandlerXdsRepository"));
        assertArrayEquals(new String[] {"PixV3"}, values("ProxyInjectionHandlerPIXManager"));
        // No map names STL among its services, so the list is empty.
        assertArrayEquals(new String[0], values("ProxyInjectionHandlerSTL"));
        // The FQ loader pairs each value with a label, and here the two are identical.
        assertArrayEquals(new String[][] {{"Audit", "Audit"}}, new ProxyInjectionHandlerFQValuesLoader().getLabeledMultiValues());
    }

    @Test
    void brokenDeviceFileGivesTheLoadersOwnMessage(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("devices.properties"), "hl7device.X.dn=cn=X\nhl7device.X.connections=MISSING\n");
        // The property changes where the loaders read devices.properties, so the temporary file
        // replaces the shipped one.
        System.setProperty("adapter.config.dir", dir.toString());
        try {
            assertArrayEquals(new String[] {"error loading Hl7ClientConnectValuesLoader !!"}, values("AdapterHl7ClientConnect"));
        } finally {
            // Cleared and reloaded in finally, so later tests read the shipped configuration again
            // even when the assertion fails.
            System.clearProperty("adapter.config.dir");
            StandInSettings.reload();
        }
    }
}
