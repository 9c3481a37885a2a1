/*
 * Applies decrypted content to local storage and passes the results to an optional
 * MessagingClient. Each data message is handled as exactly one kind, checked in this order:
 * reaction, delete, expiration-timer update, shared contacts, and otherwise a new or edited
 * message with its quote, thread, attachments and body ranges. Receipt messages update stored
 * receipt status and are passed on; typing messages only reach the client. Every client call is
 * skipped while no client is set, and messages named by author ACI and sent timestamp are resolved
 * through the private find helper.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.thread.*;
import io.pelvilin.equation.message.*;
import io.pelvilin.equation.signal.*;
import io.pelvilin.equation.user.*;
import java.util.*;
import java.util.logging.*;
import org.signal.libsignal.protocol.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public class MessageContentProcessor {

    private static final Logger LOG = Logger.getLogger(MessageContentProcessor.class.getName());

    private final SqliteStorageBean storage;
    private final EquationManager equation;
    private final SignalBridge bridge;
    /**
     * Set after construction through setMessagingClient; while it is null, no one is notified.
     */
    private MessagingClient client;

    public MessageContentProcessor(SqliteStorageBean storage, EquationManager equation, StoryService storyService,
            SignalBridge bridge) {
        this.storage = storage;
        this.equation = equation;
        this.bridge = bridge;
    }

    public void setMessagingClient(MessagingClient client) {
        this.client = client;
    }

    public MessagingClient getMessagingClient() {
        return client;
    }

    /**
     * Content is ignored when either the sender or the channel is blocked.
     */
    public boolean shouldIgnore(Content content, RecipientRecord sender, RecipientRecord channel) {
        return sender.blocked() || channel.blocked();
    }

    /**
     * A target timestamp of 0 means the message is not an edit.
     */
    public void processDataMessage(Envelope envelope, DataMessage dm, UserRecord sender, RecipientRecord channel,
            boolean hasPqRatchet) {
        processDataMessage(envelope, dm, sender, channel, 0, hasPqRatchet);
    }

    /**
     * The profile key is stored before any branch runs, so it is kept even when the message is a
     * reaction or a delete.
     */
    public void processDataMessage(Envelope envelope, DataMessage dm, UserRecord sender, RecipientRecord channel,
            long targetSentTimestamp, boolean hasPqRatchet) {
        var messages = storage.getMessageData();
        if (dm.hasProfileKey()) {
            storage.getUserData().updateProfileKey(sender.key(), dm.getProfileKey().toByteArray());
        }
        if (dm.hasReaction()) {
            var r = dm.getReaction();
            find(r.getTargetAuthorAci(), r.getTargetSentTimestamp()).ifPresent(target -> {
                // A removal stores null as this sender's emoji on the target message.
                messages.setReaction(target.key(), sender.key(), r.getRemove() ? null : r.getEmoji());
                notifyClient(target.key());
            });
        } else if (dm.hasDelete()) {
            // Deletes are looked up under the sender's own user key, so only a message from that
            // same sender is matched.
            messages.findBySenderAndDateSent(sender.key(), dm.getDelete().getTargetSentTimestamp()).ifPresent(target -> {
                messages.markDeleted(target.key());
                notifyClient(target.key());
            });
        } else if ((dm.getFlags() & 2) != 0) {
            storage.getRecipientData().updateExpiration(channel.key(), dm.getExpireTimer(), dm.getExpireTimerVersion());
            if (client != null) {
                client.updateUser(sender);
            }
        } else if (dm.getContactCount() > 0) {
            // Contacts are passed to the bridge only while a client is set.
            if (client != null) {
                dm.getContactList().forEach(bridge::processContactMessage);
            }
        } else {
            var request = new InsertMessageRequest();
            request.setContent(dm.getBody());
            request.setSenderKey(sender.key());
            request.setReceiverKey(channel.key());
            request.setBodyRanges(EquationManager.toBodyRanges(dm.getBodyRangesList()));
            request.setTimestamp(dm.getTimestamp());
            request.setExpiration(dm.getExpireTimer());
            // An expiry start time is recorded only when a timer is set.
            if (dm.getExpireTimer() > 0) {
                request.setExpireTimestamp(System.currentTimeMillis());
            }
            // The quoted message is found by the quote's author ACI and id; an unknown author or
            // message leaves the request without a parent path.
            Optional<MessageDbRecord> quoted = dm.hasQuote()
                    ? find(dm.getQuote().getAuthorAci(), dm.getQuote().getId()) : Optional.empty();
            // The parent path is the quoted message's own path followed by its key.
            quoted.ifPresent(q -> request.setParentPath(buildParentPath(q.key())));
            if (dm.hasThreadAuthorAci()) {
                find(dm.getThreadAuthorAci(), dm.getThreadOriginTimestamp())
                        .ifPresent(root -> request.setThreadKey(new ThreadKey(root.key().id())));
            }
            // Must run before insertMessage, so that any edit target is part of the inserted
            // request.
            equation.handleEditedMessage(targetSentTimestamp, sender.recipient().key(), request);
            MessageKey key = messages.insertMessage(request);
            // Attachments need the new message key, so they are added after the insert.
            dm.getAttachmentsList().forEach(a -> storage.getAttachmentData().addAttachment(key, a, null));
            quoted.ifPresent(q -> equation.storeQuoteInfo(key, q.key(), dm.getQuote()));
            notifyClient(key);
        }
    }

    public void processTypingMessage(TypingMessage tm, RecipientKey sender, RecipientKey channel) {
        if (client != null) {
            client.gotTypingMessage(sender, channel, tm.getAction() == TypingMessage.Action.STARTED);
        }
    }

    public void processReceiptMessage(ReceiptMessage rm, long envelopeTimestamp, RecipientKey sender) {
        // Maps by enum constant name, so the proto type and the local ReceiptType must share
        // names; an unmatched name throws IllegalArgumentException.
        ReceiptType type = ReceiptType.valueOf(rm.getType().name());
        var messages = storage.getMessageData();
        // Receipts refer to messages this account sent, so they are looked up under the account's
        // own user key.
        var me = equation.getAccount().getUser().key();
        for (long ts : rm.getTimestampList()) {
            messages.findBySenderAndDateSent(me, ts)
                    .ifPresent(m -> messages.updateReceiptStatus(m.key(), type, envelopeTimestamp));
        }
        if (client != null) {
            client.gotReceiptMessage(equation.getUserService().getUserByRecipientKey(sender).key(), sender,
                    type.getV(), rm.getTimestampList(), envelopeTimestamp);
        }
    }

    /**
     * Example: if message C's stored path is [A, B], the result is [A, B, C].
     */
    public List<MessageKey> buildParentPath(MessageKey key) {
        List<MessageKey> path = new ArrayList<>(storage.getMessageData().findByKey(key).parentPath());
        path.add(key);
        return path;
    }

    /**
     * Returns empty when the ACI is malformed (which is logged), when the user is unknown, or when
     * that user has no message with this sent timestamp.
     */
    private Optional<MessageDbRecord> find(String aci, long dateSent) {
        try {
            return equation.getUserService().getOptionalUserByServiceId(ServiceId.parseFromString(aci))
                    .flatMap(u -> storage.getMessageData().findBySenderAndDateSent(u.key(), dateSent));
        } catch (ServiceId.InvalidServiceIdException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }

    /**
     * Reloads the message from storage, so the client sees its current state, including reactions
     * or deletion.
     */
    private void notifyClient(MessageKey key) {
        if (client != null) {
            client.gotMessageRecord(equation.getMessageByKey(key));
        }
    }
}
