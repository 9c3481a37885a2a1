package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.thread.ThreadKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public class InsertMessageRequest {

    private String content;
    private UserKey senderKey;
    private RecipientKey receiverKey;
    private List<BodyRange> bodyRanges = List.of();
    private long timestamp;
    private int expiration;
    private long expireTimestamp;
    private List<MessageKey> parentPath = List.of();
    private ThreadKey threadKey;
    private MessageKey editTarget;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public UserKey getSenderKey() {
        return senderKey;
    }

    public void setSenderKey(UserKey senderKey) {
        this.senderKey = senderKey;
    }

    public RecipientKey getReceiverKey() {
        return receiverKey;
    }

    public void setReceiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
    }

    public List<BodyRange> getBodyRanges() {
        return bodyRanges;
    }

    public void setBodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges == null ? List.of() : bodyRanges;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getExpiration() {
        return expiration;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public void setExpireTimestamp(long expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    public List<MessageKey> getParentPath() {
        return parentPath;
    }

    public void setParentPath(List<MessageKey> parentPath) {
        this.parentPath = parentPath;
    }

    public ThreadKey getThreadKey() {
        return threadKey;
    }

    public void setThreadKey(ThreadKey threadKey) {
        this.threadKey = threadKey;
    }

    public MessageKey getEditTarget() {
        return editTarget;
    }

    /**
     * Makes the insert update this message instead of adding one.
     */
    public void setEditTarget(MessageKey editTarget) {
        this.editTarget = editTarget;
    }
}
