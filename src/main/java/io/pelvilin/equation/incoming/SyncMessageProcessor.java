/*
 * Applies sync messages from the account's other devices to local storage. A sent transcript is
 * stored as a message from the account's own user to its group or direct destination, marked read,
 * and passed to the client. Read records mark the matching stored messages as read. A malformed
 * service id is logged and stops processing of the rest of that sync message.
 */
package io.pelvilin.equation.incoming;

import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.equation.*;
import io.pelvilin.equation.message.*;
import io.pelvilin.equation.user.*;
import io.pelvilin.equation.util.*;
import java.util.logging.*;
import org.signal.libsignal.protocol.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public class SyncMessageProcessor {

    private static final Logger LOG = Logger.getLogger(SyncMessageProcessor.class.getName());

    private final EquationManager equation;

    public SyncMessageProcessor(EquationManager equation) {
        this.equation = equation;
    }

    public void processSyncMessage(SyncMessage sync, UserRecord sender) {
        var messages = equation.getSqliteStorageBean().getMessageData();
        var users = equation.getUserService();
        try {
            if (sync.hasSent()) {
                var sent = sync.getSent();
                DataMessage dm = sent.getMessage();
                // Group messages resolve to the group derived from the master key, which is
                // created on first sight; direct messages resolve to the user named by the
                // destination service id.
                RecipientRecord destination = SignalServiceProtoUtil.hasGroupContext(dm)
                        ? equation.getGroupRecipient(dm.getGroupV2())
                                .orElseGet(() -> equation.createGroupRecipient(dm.getGroupV2()))
                        : users.getUserByServiceId(ServiceId.parseFromString(sent.getDestinationServiceId())).recipient();
                var request = new InsertMessageRequest();
                request.setContent(dm.getBody());
                // The sender is the local account rather than the sync sender, since the
                // transcript describes a message this account sent.
                request.setSenderKey(equation.getAccount().getUser().key());
                request.setReceiverKey(destination.key());
                request.setBodyRanges(EquationManager.toBodyRanges(dm.getBodyRangesList()));
                // Uses the transcript's timestamp rather than the data message's own.
                request.setTimestamp(sent.getTimestamp());
                MessageKey key = messages.insertMessage(request);
                // The account's own outgoing messages count as already read.
                messages.markRead(key, true);
                MessagingClient client = equation.getMessageContentProcessor().getMessagingClient();
                if (client != null) {
                    client.gotMessageRecord(equation.getMessageByKey(key));
                }
            }
            // Each read entry is matched by author ACI and sent timestamp; unknown authors or
            // messages are skipped.
            for (SyncMessage.Read read : sync.getReadList()) {
                users.getOptionalUserByServiceId(ServiceId.parseFromString(read.getSenderAci()))
                        .flatMap(u -> messages.findBySenderAndDateSent(u.key(), read.getTimestamp()))
                        .ifPresent(m -> messages.markRead(m.key(), true));
            }
        } catch (ServiceId.InvalidServiceIdException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }
}
