package com.lanbelor.adapter.mapping.mdmss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

/** MdmXdsMapper.main turns the HTML file into a PDF; an OBX LINK reads only from its folder and hosts. */
class MdmXdsMapperTest {

    @Test
    void mainTurnsTheHtmlFileIntoAPdf() throws Exception {
        File pdf = new File("testAlex1.pdf");
        try {
            MdmXdsMapper.main(new String[0]);
            assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4));
        } finally {
            pdf.delete();
        }
    }

    @Test
    void linkOutsideItsFolderOrOnAnUnlistedHostIsRefused(@TempDir Path tmp) throws Exception {
        Path other = Files.writeString(tmp.resolve("other.txt"), "a file beside the link folder");
        Path links = tmp.resolve("links");
        System.setProperty("MdmXdsMapperLinkDir", links.toString());
        try {
            for (String path : new String[] {other.toString(), "../other.txt"}) {
                assertEquals("MdmXdsMapper file for LINK outside " + links + " :" + path,
                        assertThrows(Exception.class, () -> mapOpx("OBX|1|ST|^LINK|FILE|" + path)).getMessage());
            }
        } finally {
            System.clearProperty("MdmXdsMapperLinkDir");
        }
        // the check comes before any connection, so no server needs to listen there
        String url = "http://127.0.0.1:1/doc";
        assertEquals("MdmXdsMapper host for LINK not allowed :" + url,
                assertThrows(Exception.class, () -> mapOpx("OBX|1|ST|^LINK|HTTP|" + url)).getMessage());
    }

    /** Maps the OBX segments of the sample MDM_T02, its own OBX replaced by the given one. */
    static void mapOpx(String obx) throws Exception {
        String m = new String(Files.readAllBytes(Path.of("src/test/resources/messages/mdm_t02.hl7"))).trim();
        PipeParser p = new PipeParser();
        p.setValidationContext(ValidationContextFactory.noValidation());
        new MdmXdsMapper(p.parse(m.substring(0, m.indexOf("\rOBX|1|")) + "\r" + obx), new MdmToXdsMapCfg("test"),
                new ArchiveLogMessage(new Action("test"), "test")).mapOpx();
    }
}
