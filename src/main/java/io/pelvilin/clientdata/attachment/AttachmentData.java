/*
 * Records one attachment row per call, linking a message id to the fields of an AttachmentPointer
 * and the local file path.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.message.*;
import java.sql.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public class AttachmentData extends TableData {

    public AttachmentData(Connection connection) {
        super(connection);
    }

    /**
     * The key and digest ByteStrings are stored as BLOBs. Unset protobuf fields are written as
     * their default values rather than NULL.
     */
    public void addAttachment(MessageKey messageKey, AttachmentPointer pointer, String path) {
        insert("INSERT INTO attachment (message_id, cdn_key, content_type, size, key_bytes, digest, file_name, path)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", messageKey.id(), pointer.getCdnKey(), pointer.getContentType(),
                pointer.getSize(), pointer.getKey().toByteArray(), pointer.getDigest().toByteArray(),
                pointer.getFileName(), path);
    }
}
