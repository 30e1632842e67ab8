/*
 * Stand-in for the maker's absent framework class com.lanbelor.xml.reader.XmlReader:
 * parses XML (file or bytes) into a namespace-aware DOM with the JDK parser (via XmlCreator).
 */
package com.lanbelor.xml.reader;

import com.lanbelor.xml.creation.XmlCreator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

public class XmlReader {

    public Document read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return XmlCreator.createDocument(in);
        }
    }

    public Document read(byte[] xml) throws Exception {
        return XmlCreator.createDocument(new ByteArrayInputStream(xml));
    }
}
