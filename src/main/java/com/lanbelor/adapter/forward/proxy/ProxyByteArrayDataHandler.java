/*
 * Wraps a byte array and a content type as a read-only javax.activation DataSource with the fixed
 * name xdsDocument.
 */
package com.lanbelor.adapter.forward.proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * <ul>
 * <li>Encapsulate a given byte array</li>
 * <li>implements the javax.activation.DataSource interface</li>
 * </ul>
 */
public class ProxyByteArrayDataHandler implements DataSource {
    private byte[] bytes;
    private String contentType;

    public ProxyByteArrayDataHandler(byte[] bytes, String type) {
        this.contentType = type;
        // Keeps the caller's array reference, so later changes to that array show up in streams
        // opened afterwards.
        this.bytes = bytes;
    }

    public InputStream getInputStream() throws IOException {
        if (bytes == null)
            throw new IOException("NO_DATA");

        // Each call returns a new stream positioned at the start, so the data can be read more
        // than once.
        return new ByteArrayInputStream(bytes);
    }

    public OutputStream getOutputStream() throws IOException {
        // Writing is not supported; every call throws.
        throw new IOException("NOT_IMPLEMENTED");
    }

    public String getContentType() {
        return contentType;
    }

    public String getName() {
        return "xdsDocument";
    }

}// end of ProxyByteArrayDataHandler
