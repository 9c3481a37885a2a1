/*
 * Mutable input for MessageData.insertMessage, which reads the package-private fields directly.
 * Unset fields keep Java defaults: numbers are 0, keys are null, and bodyRanges and parentPath
 * start as an empty list. setBodyRanges also turns null into an empty list, while setParentPath
 * stores its argument as given. When an edit target is set, only content and bodyRanges are used.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.thread.*;
import io.pelvilin.clientdata.user.*;
import java.util.*;

public class InsertMessageRequest {

    String content;
    UserKey senderKey;
    RecipientKey receiverKey;
    List<BodyRange> bodyRanges = List.of();
    long timestamp;
    int expiration;
    long expireTimestamp;
    /**
     * Ancestor message keys, which insertMessage stores as a comma-separated list of ids.
     */
    List<MessageKey> parentPath = List.of();
    ThreadKey threadKey;
    MessageKey editTarget;

    public void setContent(String content) {
        this.content = content;
    }

    public void setSenderKey(UserKey senderKey) {
        this.senderKey = senderKey;
    }

    public void setReceiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
    }

    public void setBodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges == null ? List.of() : bodyRanges;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public void setExpireTimestamp(long expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    public void setParentPath(List<MessageKey> parentPath) {
        this.parentPath = parentPath;
    }

    public void setThreadKey(ThreadKey threadKey) {
        this.threadKey = threadKey;
    }

    // the insert then updates this message instead of adding one
    public void setEditTarget(MessageKey editTarget) {
        this.editTarget = editTarget;
    }
}
