/*
 * Builds per-group operations from group secret params; each GroupOperations wraps a zkgroup blob
 * cipher for its group. The constructor keeps no state, so every instance behaves alike.
 */
package io.pelvilin.equation.groups;

import java.io.*;
import org.signal.libsignal.zkgroup.*;
import org.signal.libsignal.zkgroup.groups.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public final class GroupsV2Operations {

    public GroupsV2Operations(ClientZkOperations clientZkOperations, int maxGroupSize) {
    }

    public GroupOperations forGroup(GroupSecretParams groupSecretParams) {
        return new GroupOperations(new ClientZkGroupCipher(groupSecretParams));
    }

    public static final class GroupOperations {

        private final ClientZkGroupCipher cipher;

        private GroupOperations(ClientZkGroupCipher cipher) {
            this.cipher = cipher;
        }

        /**
         * Decrypts the blob with the group's cipher, parses it as a GroupAttributeBlob and returns
         * its avatar bytes. A failed verification is wrapped in IOException, and a malformed blob
         * fails in parseFrom with a protobuf parse exception, which is also an IOException.
         */
        public byte[] decryptAvatar(byte[] bytes) throws IOException {
            try {
                return GroupAttributeBlob.parseFrom(cipher.decryptBlob(bytes)).getAvatar().toByteArray();
            } catch (VerificationFailedException ex) {
                throw new IOException(ex);
            }
        }
    }
}
