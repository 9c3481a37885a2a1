// Stand-in for the Signal service library (org.whispersystems.signalservice): only the members this library calls.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ecc.ECPublicKey;

public final class Curve {

    private Curve() {
    }

    public static ECPublicKey decodePoint(byte[] bytes, int offset) throws InvalidKeyException {
        return new ECPublicKey(bytes, offset);
    }
}
