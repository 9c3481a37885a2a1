package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.thread.ThreadKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;
import java.util.Map;

public record MessageDbRecord(MessageKey key, UserKey senderKey, RecipientKey receiverKey, String body,
        List<BodyRange> bodyRanges, long dateSent, int expiresIn, long expireTimestamp, ThreadKey threadKey,
        List<MessageKey> parentPath, boolean read, int receiptStatus, MessageKey quoteKey,
        Map<UserKey, String> reactions, boolean deleted) {
}
