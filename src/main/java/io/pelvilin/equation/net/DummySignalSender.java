package io.pelvilin.equation.net;

import io.pelvilin.equation.internal.LockImpl;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.EditMessage;

/**
 * Sender for test mode: sends nothing and reports success for each recipient.
 */
public class DummySignalSender extends SignalSender {

    public DummySignalSender(NetworkAPI networkAPI, CredentialsProvider credentials, SignalServiceDataStore dataStore,
            LockImpl lock) {
        super(networkAPI, credentials, dataStore, lock);
    }

    @Override
    protected SendMessageResult sendContent(SignalServiceAddress address, Content content) {
        return SendMessageResult.success(address);
    }

    @Override
    public List<SendMessageResult> sendGroupMessage(UUID distributionId, Optional<byte[]> groupId,
            List<SignalServiceAddress> recipients, List<UnidentifiedAccess> access, boolean onlineOnly,
            ContentHint hint, DataMessage message, boolean urgent, boolean story, EditMessage edit,
            CallMessage callMessage) {
        return recipients.stream().map(SendMessageResult::success).toList();
    }
}
