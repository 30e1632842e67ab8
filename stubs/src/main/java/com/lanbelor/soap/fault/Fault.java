/*
 * Stand-in for the maker's absent framework class com.lanbelor.soap.fault.Fault: collects code,
 * reasons, node and role and writes them as a SOAP 1.2 env:Fault element (its own DOM document),
 * ready to be put into a SOAP body by SoapMessageCreator.
 */
package com.lanbelor.soap.fault;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Fault {

    private static final String ENV = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE;

    private final List<FaultCode> codes = new ArrayList<>();
    private final List<FaultReason> reasons = new ArrayList<>();
    private FaultNode node;
    private FaultRole role;

    public void addCode(FaultCode code) {
        codes.add(code);
    }

    public void addReason(FaultReason reason) {
        reasons.add(reason);
    }

    public void addNode(FaultNode node) {
        this.node = node;
    }

    public void addRole(FaultRole role) {
        this.role = role;
    }

    /** The fault as a document whose root is env:Fault (SOAP 1.2 order: Code, Reason, Node, Role). */
    public Document getDocument() throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().newDocument();
        Element fault = doc.createElementNS(ENV, "env:Fault");
        doc.appendChild(fault);
        Element parent = add(fault, "Code", null);
        add(parent, "Value", "env:Sender");
        for (FaultCode c : codes) {
            parent = add(parent, "Subcode", null);
            add(parent, "Value", c.subcode);
        }
        Element reason = add(fault, "Reason", null);
        if (reasons.isEmpty()) {
            reasons.add(new FaultReason(null, "fault"));
        }
        for (FaultReason r : reasons) {
            add(reason, "Text", r.text).setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", r.lang);
        }
        if (node != null && node.node != null) {
            add(fault, "Node", node.node);
        }
        if (role != null && role.role != null) {
            add(fault, "Role", role.role);
        }
        return doc;
    }

    private static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElementNS(ENV, "env:" + name);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }
}
