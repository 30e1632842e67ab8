/*
 * Stand-in for the maker's absent framework class com.lanbelor.saml.utils.SAMLResultsContainer:
 * the assertions that ServerXUAHandler found in a request, sorted by kind (authentication,
 * authorization, treatment relationship confirmation, other = PoT), each as its own DOM document.
 */
package com.lanbelor.saml.utils;

import com.lanbelor.saml.SAML2Utils;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

public class SAMLResultsContainer {

    Element authnAssertion;
    Element authzAssertion;
    Element trcAssertion;
    Element poTAssertion;

    public Element getAuthnAssertion() {
        return authnAssertion;
    }

    public Element getAuthzAssertion() {
        return authzAssertion;
    }

    public Element getTrcAssertion() {
        return trcAssertion;
    }

    public Element getPoTAssertion() {
        return poTAssertion;
    }

    /** The authentication assertion as OpenSAML object, or null when there is none. */
    public Assertion getAuthnAssertionOpensaml() throws Exception {
        return authnAssertion == null ? null : (Assertion) SAML2Utils.fromElement(authnAssertion);
    }
}
