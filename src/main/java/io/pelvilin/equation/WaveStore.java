package io.pelvilin.equation;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ServiceId.Aci;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

/**
 * The protocol store of our account, with the credentials that registration fills in.
 */
public class WaveStore extends InMemorySignalProtocolStore implements SignalServiceAccountDataStore {

    private static final Logger LOG = Logger.getLogger(WaveStore.class.getName());

    private volatile Aci aci;
    private volatile String e164;
    private volatile int deviceId;
    private volatile String password;
    private final Set<SignalProtocolAddress> supportsAW = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<SignalProtocolAddress>> senderKeySharedWith = new ConcurrentHashMap<>();
    private final CredentialsProvider credentialsProvider = new CredentialsProvider() {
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
    };

    public WaveStore(IdentityKeyPair identityKeyPair, int registrationId) {
        super(identityKeyPair, registrationId);
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public void setCredentials(Aci aci, String e164, int deviceId, String password) {
        this.aci = aci;
        this.e164 = e164;
        this.deviceId = deviceId;
        this.password = password;
    }

    public void archiveSession(SignalProtocolAddress address) {
        if (containsSession(address)) {
            SessionRecord session = loadSession(address);
            session.archiveCurrentState();
            storeSession(address, session);
        }
    }

    public Set<SignalProtocolAddress> getSenderKeySharedWith(UUID distributionId) {
        return senderKeySharedWith.computeIfAbsent(distributionId, d -> ConcurrentHashMap.newKeySet());
    }

    public void clearSenderKeySharedWith(Collection<SignalProtocolAddress> addresses) {
        senderKeySharedWith.values().forEach(shared -> shared.removeAll(addresses));
    }

    public void supportsAW(SignalProtocolAddress address) {
        LOG.fine("Device supports AW: " + address);
        supportsAW.add(address);
    }
}
