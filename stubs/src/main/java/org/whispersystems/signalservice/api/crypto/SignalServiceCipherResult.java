// Stand-in for the Signal service library: only the members this library calls.
package org.whispersystems.signalservice.api.crypto;

import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public record SignalServiceCipherResult(Content content, EnvelopeMetadata metadata) {

    public Content getContent() {
        return content;
    }

    public EnvelopeMetadata getMetadata() {
        return metadata;
    }
}
