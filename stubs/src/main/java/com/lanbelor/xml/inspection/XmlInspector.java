/*
 * Stand-in for the maker's absent framework class com.lanbelor.xml.inspection.XmlInspector:
 * static DOM look-ups (first/all descendant elements by name, their text, attribute values) and
 * compareNodes, which evaluates a CNode's path expression with the JDK's XPath.
 */
package com.lanbelor.xml.inspection;

import com.lanbelor.xml.inspection.data.CNode;

import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlInspector {

    /** The nodes below root that match the node's expression (empty list when none). */
    public static ArrayList<Node> compareNodes(Element root, CNode node) throws Exception {
        NodeList nl = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate(node.getExpression().toXPath(), root, XPathConstants.NODESET);
        ArrayList<Node> result = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            result.add(nl.item(i));
        }
        return result;
    }

    /** The attribute's value, or null when the element has no such attribute. */
    public static String getAttributeValue(Element elem, String name) {
        return elem.hasAttribute(name) ? elem.getAttribute(name) : null;
    }

    /** The first descendant element (document order) with this local name, or null. */
    public static Element getSpecificElementByName(Element root, String name) {
        return getSpecificElementByName(root, name, null);
    }

    /** As above, but the element must also be in namespace nsUri (any namespace when null). */
    public static Element getSpecificElementByName(Element root, String name, String nsUri) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                if (matches(e, name, nsUri)) {
                    return e;
                }
                Element found = getSpecificElementByName(e, name, nsUri);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds every descendant element with this local name to out, in document order. */
    public static void getSpecificElementsByName(ArrayList<Node> out, Element root, String name) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (matches((Element) n, name, null)) {
                    out.add(n);
                }
                getSpecificElementsByName(out, (Element) n, name);
            }
        }
    }

    /** The text content of the first descendant element with this name, or null when there is none. */
    public static String getContentByElementName(Element root, String name) {
        Element e = getSpecificElementByName(root, name);
        return e == null ? null : e.getTextContent();
    }

    private static boolean matches(Element e, String name, String nsUri) {
        String local = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
        return (local.equals(name) || e.getNodeName().equals(name))
                && (nsUri == null || nsUri.equals(e.getNamespaceURI()));
    }
}
