/*
 * Callback interface for incoming events. Every method has an empty default, so an implementation
 * overrides only the events it needs.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.canvas.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.user.*;
import io.pelvilin.equation.model.*;
import io.pelvilin.equation.user.*;
import java.util.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public interface MessagingClient {

    default void gotMessageRecord(MessageRecord record) {
    }

    default void gotThreadRootUpdate(MessageRecord root) {
    }

    /**
     * type holds a ReceiptType number starting at 1; timestamps are the sent times of the
     * acknowledged messages, and the last argument is the envelope time.
     */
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
