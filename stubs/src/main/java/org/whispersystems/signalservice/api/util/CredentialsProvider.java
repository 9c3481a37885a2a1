// Stand-in for the Signal service library: only the members this library calls.
package org.whispersystems.signalservice.api.util;

import org.signal.libsignal.protocol.ServiceId.*;

public interface CredentialsProvider {

    Aci getAci();

    String getE164();

    int getDeviceId();

    String getPassword();
}
