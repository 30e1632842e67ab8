/*
 * Stand-in for the maker's absent framework class com.lanbelor.xml.creation.XmlCreator:
 * builds DOM documents with the JDK's namespace-aware DocumentBuilder (no DTD loading).
 */
package com.lanbelor.xml.creation;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XmlCreator {

    /** A fresh namespace-aware builder; external DTDs are not fetched. */
    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return f.newDocumentBuilder();
    }

    /** Parses the stream (not closed here) into a document. */
    public static Document createDocument(InputStream in) throws Exception {
        return newBuilder().parse(in);
    }
}
