/*
 * Stand-in for the maker's absent framework class com.lanbelor.xds.metadata.SourceDocument: document
 * bytes (from a file or a stream) plus the DocumentMetadata they belong to; the document id is the
 * one set explicitly, else the metadata's entryUUID at send time.
 */
package com.lanbelor.xds.metadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class SourceDocument implements SourceDocumentItem {

    private final File file;
    private final DocumentMetadata metadata;
    private byte[] content;
    private String documentID;

    /** readNow: read the file at once instead of when the request is built. */
    public SourceDocument(File file, DocumentMetadata metadata, boolean readNow) throws IOException {
        this.file = file;
        this.metadata = metadata;
        if (readNow) {
            content = Files.readAllBytes(file.toPath());
        }
    }

    public SourceDocument(InputStream in, DocumentMetadata metadata) throws IOException {
        this.file = null;
        this.metadata = metadata;
        this.content = in.readAllBytes();
    }

    public void setDocumentID(String documentID) {
        this.documentID = documentID;
    }

    @Override
    public String getDocumentID() {
        return documentID != null ? documentID : metadata.getUUID();
    }

    @Override
    public File getDocument() {
        return file;
    }

    @Override
    public byte[] getContent() throws IOException {
        return content != null ? content : Files.readAllBytes(file.toPath());
    }

    public DocumentMetadata getMetadata() {
        return metadata;
    }
}
