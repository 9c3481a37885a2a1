// Stand-in for the Signal service library (org.whispersystems.signalservice): only the members this library calls.
package org.whispersystems.signalservice.api;

import org.signal.libsignal.protocol.state.SignalProtocolStore;

public interface SignalServiceAccountDataStore extends SignalProtocolStore {
}
