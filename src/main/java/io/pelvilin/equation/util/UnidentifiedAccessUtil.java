/*
 * Builds sealed-sender access from profile keys, deriving each access key through zkgroup's
 * ProfileKey.
 */
package io.pelvilin.equation.util;

import org.signal.libsignal.metadata.certificate.*;
import org.signal.libsignal.zkgroup.*;
import org.signal.libsignal.zkgroup.profiles.*;
import org.whispersystems.signalservice.api.crypto.*;

public final class UnidentifiedAccessUtil {

    private UnidentifiedAccessUtil() {
    }

    public static UnidentifiedAccess getUnidentifiedAccess(int sealedSenderMode, byte[] profileKey)
            throws InvalidCertificateException, InvalidInputException {
        // Mode 1 or a null profile key means no access, returned as null.
        return sealedSenderMode == 1 || profileKey == null ? null
                : new UnidentifiedAccess(new ProfileKey(profileKey).deriveAccessKey());
    }

    public static UnidentifiedAccessPair getUnidentifiedAccessPair(int sealedSenderMode, byte[] theirProfileKey,
            byte[] ourProfileKey) throws InvalidCertificateException, InvalidInputException {
        // Our side always uses mode 0, so it is null only when our own profile key is null; their
        // side follows the recorded mode.
        return new UnidentifiedAccessPair(getUnidentifiedAccess(sealedSenderMode, theirProfileKey),
                getUnidentifiedAccess(0, ourProfileKey));
    }
}
