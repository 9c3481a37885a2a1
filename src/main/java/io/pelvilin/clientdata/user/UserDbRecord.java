/*
 * User row as read; getServiceId parses the stored ACI string with libsignal and gives an empty
 * Optional when it is null or does not parse.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.*;
import java.util.*;
import org.signal.libsignal.protocol.*;

public record UserDbRecord(UserKey key, RecipientKey recipientKey, String aci, String e164, int sealedSenderMode,
        byte[] profileKey) {

    public Optional<ServiceId> getServiceId() {
        try {
            return aci == null ? Optional.empty() : Optional.of(ServiceId.parseFromString(aci));
        } catch (ServiceId.InvalidServiceIdException ex) {
            return Optional.empty();
        }
    }
}
