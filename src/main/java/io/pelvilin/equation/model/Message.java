/*
 * Mutable, chainable description of a message: each setter returns this, so calls chain as in new
 * Message().content(...). Only bodyRanges has a default; the other references stay null and the
 * timestamps stay 0 until they are set.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.thread.*;
import io.pelvilin.clientdata.user.*;
import java.util.*;

public class Message {

    private String content;
    private UserKey senderKey;
    private RecipientKey receiverKey;
    /**
     * Defaults to an immutable empty list, so it reads as null only if null is set explicitly.
     */
    private List<BodyRange> bodyRanges = List.of();
    private long timestamp;
    private long origTimestamp;
    /**
     * Null until set, unlike bodyRanges.
     */
    private List<Attachment> attachment;
    private MessageKey quotedMessageKey;
    private ThreadKey threadKey;

    public String getContent() {
        return content;
    }

    public Message content(String content) {
        this.content = content;
        return this;
    }

    public UserKey getSenderKey() {
        return senderKey;
    }

    public Message senderKey(UserKey senderKey) {
        this.senderKey = senderKey;
        return this;
    }

    public RecipientKey getReceiverKey() {
        return receiverKey;
    }

    public Message receiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
        return this;
    }

    public List<BodyRange> getBodyRanges() {
        return bodyRanges;
    }

    /**
     * Keeps the given list reference without copying it, so later changes the caller makes to a
     * mutable list show through.
     */
    public Message bodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Message timestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public long getOrigTimestamp() {
        return origTimestamp;
    }

    public Message origTimestamp(long origTimestamp) {
        this.origTimestamp = origTimestamp;
        return this;
    }

    public List<Attachment> getAttachment() {
        return attachment;
    }

    /**
     * Keeps the given list reference without copying it.
     */
    public Message attachment(List<Attachment> attachment) {
        this.attachment = attachment;
        return this;
    }

    public MessageKey getQuotedMessageKey() {
        return quotedMessageKey;
    }

    public Message quotedMessageKey(MessageKey quotedMessageKey) {
        this.quotedMessageKey = quotedMessageKey;
        return this;
    }

    public ThreadKey getThreadKey() {
        return threadKey;
    }

    public Message threadKey(ThreadKey threadKey) {
        this.threadKey = threadKey;
        return this;
    }
}
