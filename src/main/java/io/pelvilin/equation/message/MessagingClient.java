package io.pelvilin.equation.message;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserRecord;
import java.util.List;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;

/**
 * Implemented by the app to hear what arrives and changes.
 */
public interface MessagingClient {

    default void gotMessageRecord(MessageRecord record) {
    }

    default void gotThreadRootUpdate(MessageRecord root) {
    }

    default void gotReceiptMessage(UserKey userKey, RecipientKey recipientKey, int type, List<Long> timestamps,
            long timestamp) {
    }

    default void gotContactRecord(ContactRecord contactRecord) {
    }

    default void gotCanvasUpdate(CanvasDbRecord canvas) {
    }

    default void updateUser(UserRecord user) {
    }

    default void gotTypingMessage(RecipientKey sender, RecipientKey channel, boolean started) {
    }

    default void gotCallMessage(UserRecord sender, int deviceId, CallMessage callMessage) {
    }
}
