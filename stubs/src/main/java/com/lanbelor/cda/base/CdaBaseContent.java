/*
 * Stand-in for the maker's absent framework class com.lanbelor.cda.base.CdaBaseContent: the DOM-writing
 * base of the CDA content classes (the project's ContentMapper and the CDA documents): creates documents
 * and appends elements, attributes, II identifiers and CD codes with the JDK DOM. Elements are created
 * in the namespace of their parent.
 */
package com.lanbelor.cda.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CdaBaseContent {

    /** A new empty document whose root element has the given name (no namespace). */
    protected Document createDocument(String strRootName) throws Exception {
        return createDocument(null, strRootName);
    }

    protected Document createDocument(String strNamespace, String strRootName) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElementNS(strNamespace, strRootName));
        return doc;
    }

    /** Appends a new child element to the parent and returns it. */
    protected Node appendElement(Element elemParent, String strName) {
        Element elem = elemParent.getOwnerDocument().createElementNS(elemParent.getNamespaceURI(), strName);
        elemParent.appendChild(elem);
        return elem;
    }

    /** Appends a new child element with the text (an empty element for null text). */
    protected Node appendElement(Element elemParent, String strName, String strText) {
        Element elem = (Element) appendElement(elemParent, strName);
        if (strText != null) {
            elem.setTextContent(strText);
        }
        return elem;
    }

    /** Sets the attribute when the value is neither null nor empty. */
    protected void addAttribute(Element elem, String strName, String strValue) {
        if (strValue != null && !strValue.isEmpty()) {
            elem.setAttribute(strName, strValue);
        }
    }

    /** Appends an II element (root, extension, assigningAuthorityName); nullFlavor NI without a value. */
    protected Element createIdentifier(Element elemParent, String strNodeName, Identifier objId) {
        Element elem = (Element) appendElement(elemParent, strNodeName);
        if (objId == null || !objId.hasValue()) {
            elem.setAttribute("nullFlavor", "NI");
        } else {
            boolean bolRoot = objId.getRoot() != null && !objId.getRoot().isEmpty();
            // An identifier that has only an extension uses it as root.
            addAttribute(elem, "root", bolRoot ? objId.getRoot() : objId.getExtension());
            addAttribute(elem, "extension", bolRoot ? objId.getExtension() : null);
            addAttribute(elem, "assigningAuthorityName", objId.getAssigningAuthority());
        }
        return elem;
    }

    /** Appends a CD element (code, displayName, codeSystem ...); nothing for a null code. */
    protected Element createConceptDescriptor(Element elemParent, String strNodeName, ConceptDescriptor objCode) {
        if (objCode == null) {
            return null;
        }
        Element elem = (Element) appendElement(elemParent, strNodeName);
        addAttribute(elem, "code", objCode.getCode());
        addAttribute(elem, "displayName", objCode.getDisplay());
        addAttribute(elem, "codeSystem", objCode.getCodeSystem());
        addAttribute(elem, "codeSystemName", objCode.getCodeSystemName());
        addAttribute(elem, "codeSystemVersion", objCode.getCodeSystemVersion());
        if (objCode.getCode() == null || objCode.getCode().isEmpty()) {
            elem.setAttribute("nullFlavor", "UNK");
            if (objCode.getDisplay() != null) {
                appendElement(elem, "originalText", objCode.getDisplay());
            }
        }
        return elem;
    }
}
