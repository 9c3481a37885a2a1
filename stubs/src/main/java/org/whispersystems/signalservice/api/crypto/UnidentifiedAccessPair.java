// Stand-in for the Signal service library: only the members this library calls.
package org.whispersystems.signalservice.api.crypto;

public record UnidentifiedAccessPair(UnidentifiedAccess targetUnidentifiedAccess, UnidentifiedAccess selfUnidentifiedAccess) {
}
