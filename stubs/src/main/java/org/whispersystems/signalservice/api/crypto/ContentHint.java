// Stand-in for the Signal service library: only the members this library calls.
package org.whispersystems.signalservice.api.crypto;

public enum ContentHint {
    DEFAULT, RESENDABLE, IMPLICIT
}
