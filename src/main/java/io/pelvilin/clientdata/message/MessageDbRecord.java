/*
 * Message row as read: body ranges and parent path decoded, thread and quote null when their
 * columns are NULL, and reactions mapping each user to one emoji.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.thread.*;
import io.pelvilin.clientdata.user.*;
import java.util.*;

public record MessageDbRecord(MessageKey key, UserKey senderKey, RecipientKey receiverKey, String body,
        List<BodyRange> bodyRanges, long dateSent, int expiresIn, long expireTimestamp, ThreadKey threadKey,
        List<MessageKey> parentPath, boolean read, int receiptStatus, MessageKey quoteKey,
        Map<UserKey, String> reactions, boolean deleted) {
}
