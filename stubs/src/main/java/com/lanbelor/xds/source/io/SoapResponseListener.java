/*
 * Stand-in for the maker's absent framework interface com.lanbelor.xds.source.io.SoapResponseListener:
 * told by XdsSourceRequest.request(...) of its outcome, exactly one call per request: success, an
 * error answer (registry errors or SOAP fault; the raw answer text), or an exception before any
 * answer arrived.
 */
package com.lanbelor.xds.source.io;

import com.lanbelor.xds.metadata.SourceDocumentItem;

import org.w3c.dom.Document;

public interface SoapResponseListener {

    void onSoapSuccessResponse(String response);

    void onSoapErrorResponse(Exception e, String response);

    void onSoapConnectionError(Exception e, Document submission_set, SourceDocumentItem[] items);
}
