// Stand-in for the Signal service library: only the members this library calls.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.protocol.*;
import org.signal.libsignal.protocol.ecc.*;

public final class Curve {

    private Curve() {
    }

    public static ECPublicKey decodePoint(byte[] bytes, int offset) throws InvalidKeyException {
        return new ECPublicKey(bytes, offset);
    }
}
