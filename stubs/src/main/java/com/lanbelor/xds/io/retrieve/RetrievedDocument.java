/*
 * Stand-in for the maker's absent framework result type of an ITI-43 retrieve (its name is not
 * visible in the project; callers only call getDocumentStream()): the document bytes a repository
 * returned, or none.
 */
package com.lanbelor.xds.io.retrieve;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class RetrievedDocument {

    private final byte[] content;
    private final String mimeType;

    public RetrievedDocument(byte[] content, String mimeType) {
        this.content = content;
        this.mimeType = mimeType;
    }

    /** The document content, or null when the repository returned no document. */
    public InputStream getDocumentStream() {
        return content == null ? null : new ByteArrayInputStream(content);
    }

    public String getMimeType() {
        return mimeType;
    }
}
