// Stand-in for the Signal service library: only the members this library calls.
package org.whispersystems.signalservice.api.messages;

import java.util.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public record SignalServiceEnvelope(Envelope envelope) {

    public Envelope getEnvelope() {
        return envelope;
    }

    public int getType() {
        return envelope.getType().getNumber();
    }

    public String getSourceIdentifier() {
        return envelope.getSourceServiceId();
    }

    public Optional<String> getSourceUuid() {
        return envelope.hasSourceServiceId() ? Optional.of(envelope.getSourceServiceId()) : Optional.empty();
    }

    public boolean isReceipt() {
        return envelope.getType() == Envelope.Type.SERVER_DELIVERY_RECEIPT;
    }
}
