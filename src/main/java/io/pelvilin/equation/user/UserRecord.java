/*
 * Holds a stored user with its recipient, ACI, sealed-sender mode and profile key; getServiceId
 * wraps a possibly null ACI in an Optional.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.user.*;
import java.util.*;
import org.signal.libsignal.protocol.ServiceId.*;
import org.signal.libsignal.protocol.*;

public record UserRecord(UserKey key, RecipientRecord recipient, Aci aci, int sealedSenderMode, byte[] profileKey) {

    public Optional<ServiceId> getServiceId() {
        return Optional.ofNullable(aci);
    }
}
