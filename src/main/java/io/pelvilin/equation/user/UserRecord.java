package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ServiceId.Aci;

public record UserRecord(UserKey key, RecipientRecord recipient, Aci aci, int sealedSenderMode, byte[] profileKey) {

    public Optional<ServiceId> getServiceId() {
        return Optional.ofNullable(aci);
    }
}
