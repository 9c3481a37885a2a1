package io.pelvilin.equation;

import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

public final class AttachmentUtil {

    private AttachmentUtil() {
    }

    public static SignalServiceAttachmentStream createAttachmentStream(Attachment attachment, NetworkAPI networkAPI)
            throws IOException {
        Path path = attachment.getPath();
        return new SignalServiceAttachmentStream(Files.newInputStream(path),
                Objects.requireNonNullElse(attachment.contentType(), "application/octet-stream"), Files.size(path),
                path.getFileName().toString());
    }

    /**
     * Downloads the (https or file) URL into dest.
     */
    public static void storeAttachmentBackup(String url, Path dest) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
