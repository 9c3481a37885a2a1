// Stand-in for the Signal service library: only the members this library calls.
package org.whispersystems.signalservice.api;

import org.signal.libsignal.protocol.state.*;

public interface SignalServiceAccountDataStore extends SignalProtocolStore {
}
