/*
 * Static helpers for attachment files. One wraps a local file in a SignalServiceAttachmentStream
 * with content type, size and file name; the other copies a URL's content into a file.
 */
package io.pelvilin.equation;

import io.pelvilin.equation.attachment.*;
import io.pelvilin.equation.model.*;
import io.pelvilin.equation.net.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public final class AttachmentUtil {

    private AttachmentUtil() {
    }

    /**
     * A null content type falls back to application/octet-stream; the file's input stream is
     * opened here and passed on.
     */
    public static SignalServiceAttachmentStream createAttachmentStream(Attachment attachment, NetworkAPI networkAPI)
            throws IOException {
        Path path = attachment.getPath();
        return new SignalServiceAttachmentStream(Files.newInputStream(path),
                Objects.requireNonNullElse(attachment.contentType(), "application/octet-stream"), Files.size(path),
                path.getFileName().toString());
    }

    /**
     * Any existing file at dest is replaced.
     */
    public static void storeAttachmentBackup(String url, Path dest) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
