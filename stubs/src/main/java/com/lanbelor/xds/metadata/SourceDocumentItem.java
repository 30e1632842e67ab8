/*
 * Stand-in for the maker's absent framework type com.lanbelor.xds.metadata.SourceDocumentItem: one
 * document payload of a Provide and Register request, bound by its document id to the
 * ExtrinsicObject of the same id.
 */
package com.lanbelor.xds.metadata;

import java.io.File;
import java.io.IOException;

public interface SourceDocumentItem {

    /** The file holding the document, or null when it was given as a stream. */
    File getDocument();

    /** The id of the ExtrinsicObject this document belongs to. */
    String getDocumentID();

    byte[] getContent() throws IOException;
}
