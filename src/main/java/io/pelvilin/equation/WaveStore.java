/*
 * Extends the in-memory protocol store with account credentials and sender-key bookkeeping, and
 * serves as its own credentials provider. The credential getters return null or zero until
 * setCredentials is called.
 */
package io.pelvilin.equation;

import java.util.*;
import java.util.concurrent.*;
import org.signal.libsignal.protocol.*;
import org.signal.libsignal.protocol.ServiceId.*;
import org.signal.libsignal.protocol.state.*;
import org.signal.libsignal.protocol.state.impl.*;
import org.whispersystems.signalservice.api.*;
import org.whispersystems.signalservice.api.util.*;

public class WaveStore extends InMemorySignalProtocolStore implements SignalServiceAccountDataStore, CredentialsProvider {

    /**
     * Volatile so that values written by setCredentials are visible to other threads; the four
     * fields are written one after another, not as a unit.
     */
    private volatile Aci aci;
    private volatile String e164;
    private volatile int deviceId;
    private volatile String password;
    private final Set<SignalProtocolAddress> supportsAW = ConcurrentHashMap.newKeySet();
    /**
     * Maps each distribution id to a concurrent set of addresses, created on first request.
     */
    private final Map<UUID, Set<SignalProtocolAddress>> senderKeySharedWith = new ConcurrentHashMap<>();

    public WaveStore(IdentityKeyPair identityKeyPair, int registrationId) {
        super(identityKeyPair, registrationId);
    }

    public CredentialsProvider getCredentialsProvider() {
        return this;
    }

    @Override
    public Aci getAci() {
        return aci;
    }

    @Override
    public String getE164() {
        return e164;
    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setCredentials(Aci aci, String e164, int deviceId, String password) {
        this.aci = aci;
        this.e164 = e164;
        this.deviceId = deviceId;
        this.password = password;
    }

    /**
     * Does nothing when no session is stored for the address; otherwise the archived record is
     * stored back, because archiving changes only the loaded copy.
     */
    public void archiveSession(SignalProtocolAddress address) {
        if (containsSession(address)) {
            SessionRecord session = loadSession(address);
            session.archiveCurrentState();
            storeSession(address, session);
        }
    }

    /**
     * Returns the live, mutable set for the id, creating an empty concurrent set on first use, so
     * a caller's additions are kept.
     */
    public Set<SignalProtocolAddress> getSenderKeySharedWith(UUID distributionId) {
        return senderKeySharedWith.computeIfAbsent(distributionId, d -> ConcurrentHashMap.newKeySet());
    }

    /**
     * Removes the given addresses from the set of every distribution id.
     */
    public void clearSenderKeySharedWith(Collection<SignalProtocolAddress> addresses) {
        senderKeySharedWith.values().forEach(shared -> shared.removeAll(addresses));
    }

    public void supportsAW(SignalProtocolAddress address) {
        supportsAW.add(address);
    }
}
