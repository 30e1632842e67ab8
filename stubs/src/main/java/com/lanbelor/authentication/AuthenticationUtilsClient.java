/*
 * Stand-in for the maker's absent framework class com.lanbelor.authentication.AuthenticationUtilsClient.
 * It stands in for the remote sign-in (identity provider) service, which is not rebuilt here:
 * instead of calling that service, validate() performs the same local check as the server's own
 * XUA validation - the assertion must be signed by a certificate trusted in ServerXUAConfiguration
 * and be inside its NotBefore/NotOnOrAfter window.
 */
package com.lanbelor.authentication;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.tmed.archive.log.ArchiveLogMessage;

import org.opensaml.saml2.core.Assertion;

public class AuthenticationUtilsClient {

    private final ArchiveLogMessage log;
    private final String idp;

    /** @param idp name of the identity provider (e.g. "SPIRIT_IDP"); only logged by this stand-in */
    public AuthenticationUtilsClient(ArchiveLogMessage log, String idp) {
        this.log = log;
        this.idp = idp;
    }

    /** Throws when the assertion is missing, not trusted or not valid now. */
    public void validate(Assertion assertion) throws Exception {
        if (assertion == null) {
            throw new Exception("AuthenticationUtilsClient[" + idp + "]: no authentication assertion to validate");
        }
        SAML2Utils.checkSignature(assertion, ServerXUAConfiguration.getInstance().getTrusted_certs());
        SAML2Utils.checkTimeWindow(assertion);
        log.addInfo("AuthenticationUtilsClient[" + idp + "]: assertion " + assertion.getID() + " accepted");
    }
}
