package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;
import java.util.UUID;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

public record GroupRecord(long key, RecipientRecord recipient, byte[] masterKeyBytes, int revision, String title,
        UUID distributionId, int disappearingTimer, List<UserKey> members) {

    public GroupIdentifier getGroupIdentifier() throws InvalidInputException {
        return GroupSecretParams.deriveFromMasterKey(new GroupMasterKey(masterKeyBytes)).getPublicParams()
                .getGroupIdentifier();
    }
}
