package io.pelvilin.equation.util;

import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;

public final class UnidentifiedAccessUtil {

    private UnidentifiedAccessUtil() {
    }

    /**
     * The access key derived from the profile key; null when sealed sender is disabled (mode 1) or there is no key.
     */
    public static UnidentifiedAccess getUnidentifiedAccess(int sealedSenderMode, byte[] profileKey)
            throws InvalidCertificateException, InvalidInputException {
        return sealedSenderMode == 1 || profileKey == null ? null
                : new UnidentifiedAccess(new ProfileKey(profileKey).deriveAccessKey());
    }

    public static UnidentifiedAccessPair getUnidentifiedAccessPair(int sealedSenderMode, byte[] theirProfileKey,
            byte[] ourProfileKey) throws InvalidCertificateException, InvalidInputException {
        return new UnidentifiedAccessPair(getUnidentifiedAccess(sealedSenderMode, theirProfileKey),
                getUnidentifiedAccess(0, ourProfileKey));
    }
}
