/*
 * Runs MdmXdsMapper.main with no arguments and checks that the testAlex1.pdf it leaves in the
 * working folder starts with the PDF signature.
 */
package com.lanbelor.adapter.mapping.mdmss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** MdmXdsMapper.main turns the HTML file into a PDF. */
class MdmXdsMapperTest {

    @Test
    void mainTurnsTheHtmlFileIntoAPdf() throws Exception {
        File pdf = new File("testAlex1.pdf");
        try {
            MdmXdsMapper.main(new String[0]);
            assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4));
        } finally {
            // Deleted in finally, so a failed assertion still leaves no file behind for the next
            // run.
            pdf.delete();
        }
    }
}
