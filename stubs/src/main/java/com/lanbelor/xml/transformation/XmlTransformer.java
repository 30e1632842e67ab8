/*
 * Stand-in for the maker's absent framework class com.lanbelor.xml.transformation.XmlTransformer:
 * applies an XSLT style sheet file to a DOM document with the JDK's XSLT processor.
 */
package com.lanbelor.xml.transformation;

import java.io.File;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class XmlTransformer {

    public void transform(Document doc, File xslt, OutputStream out) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xslt));
        t.transform(new DOMSource(doc), new StreamResult(out));
        out.flush();
    }
}
