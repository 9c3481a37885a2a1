// Stand-in for the Signal service library: only the members this library calls.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.protocol.*;

public class UntrustedIdentityException extends Exception {

    private final IdentityKey identityKey;

    public UntrustedIdentityException(String identifier, IdentityKey identityKey) {
        super("Untrusted identity: " + identifier);
        this.identityKey = identityKey;
    }

    public IdentityKey getIdentityKey() {
        return identityKey;
    }
}
