/*
 * Group row as read. The group identifier is not stored here but recomputed from the master key
 * bytes with libsignal zkgroup, and that throws InvalidInputException when the bytes are not a
 * valid master key.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.user.*;
import java.util.*;
import org.signal.libsignal.zkgroup.*;
import org.signal.libsignal.zkgroup.groups.*;

public record GroupRecord(long key, RecipientRecord recipient, byte[] masterKeyBytes, int revision, String title,
        UUID distributionId, int disappearingTimer, List<UserKey> members) {

    public GroupIdentifier getGroupIdentifier() throws InvalidInputException {
        return GroupSecretParams.deriveFromMasterKey(new GroupMasterKey(masterKeyBytes)).getPublicParams()
                .getGroupIdentifier();
    }
}
