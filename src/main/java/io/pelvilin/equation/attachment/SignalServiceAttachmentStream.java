/*
 * Carries an attachment's data stream together with its content type, length and file name. The
 * stream is kept as given and is neither read nor closed here, so reading and closing it are up to
 * the caller.
 */
package io.pelvilin.equation.attachment;

import java.io.*;

public class SignalServiceAttachmentStream extends SignalServiceAttachment {

    private final InputStream inputStream;
    private final String contentType;
    /**
     * Stored as given and not checked against the stream.
     */
    private final long length;
    private final String fileName;

    public SignalServiceAttachmentStream(InputStream inputStream, String contentType, long length, String fileName) {
        this.inputStream = inputStream;
        this.contentType = contentType;
        this.length = length;
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getContentType() {
        return contentType;
    }

    public long getLength() {
        return length;
    }

    public String getFileName() {
        return fileName;
    }
}
