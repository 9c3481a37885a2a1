/*
 * SignalSender whose sends all succeed without encrypting or touching the network, because both
 * the pairwise path sendContent and the sender-key group path are replaced. Inherited methods that
 * route through sendContent, such as sync, receipt, null and pairwise group sends, therefore
 * succeed too. Attachment upload still runs the base code.
 */
package io.pelvilin.equation.net;

import io.pelvilin.equation.internal.*;
import java.util.*;
import org.whispersystems.signalservice.api.*;
import org.whispersystems.signalservice.api.crypto.*;
import org.whispersystems.signalservice.api.messages.*;
import org.whispersystems.signalservice.api.push.*;
import org.whispersystems.signalservice.api.util.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public class DummySignalSender extends SignalSender {

    public DummySignalSender(NetworkAPI networkAPI, CredentialsProvider credentials, SignalServiceDataStore dataStore,
            LockImpl lock) {
        super(networkAPI, credentials, dataStore, lock);
    }

    @Override
    protected SendMessageResult sendContent(SignalServiceAddress address, Content content) {
        // No halted check, no key lookup and no delivery, so even an address the server does not
        // know succeeds.
        return SendMessageResult.success(address);
    }

    @Override
    public List<SendMessageResult> sendGroupMessage(UUID distributionId, Optional<byte[]> groupId,
            List<SignalServiceAddress> recipients, List<UnidentifiedAccess> access, boolean onlineOnly,
            ContentHint hint, DataMessage message, boolean urgent, boolean story, EditMessage edit,
            CallMessage callMessage) {
        // One success per recipient, in recipient order.
        return recipients.stream().map(SendMessageResult::success).toList();
    }
}
