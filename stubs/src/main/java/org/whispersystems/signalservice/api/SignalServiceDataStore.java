// Stand-in for the Signal service library: only the members this library calls.
package org.whispersystems.signalservice.api;

public interface SignalServiceDataStore {

    SignalServiceAccountDataStore aci();
}
