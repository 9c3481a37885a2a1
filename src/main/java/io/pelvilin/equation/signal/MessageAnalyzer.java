/*
 * Logs which libsignal message kind an incoming envelope carries by parsing its content according
 * to the envelope type; nothing else is done with the parsed message.
 */
package io.pelvilin.equation.signal;

import io.pelvilin.equation.*;
import java.util.logging.*;
import org.signal.libsignal.protocol.message.*;
import org.whispersystems.signalservice.api.messages.*;

public class MessageAnalyzer {

    private static final Logger LOG = Logger.getLogger(MessageAnalyzer.class.getName());

    public MessageAnalyzer(EquationManager equationManager) {
    }

    public void analyze(SignalServiceEnvelope envelope) throws Exception {
        byte[] bytes = envelope.getEnvelope().getContent().toByteArray();
        Object message = switch (envelope.getEnvelope().getType()) {
            case PREKEY_BUNDLE -> new PreKeySignalMessage(bytes);
            case CIPHERTEXT -> new SignalMessage(bytes);
            case SENDERKEY_MESSAGE -> new SenderKeyMessage(bytes);
            case PLAINTEXT_CONTENT -> new PlaintextContent(bytes);
            // Other envelope types fail with IllegalArgumentException instead of producing a log
            // line, and content that does not parse as the chosen type makes its constructor
            // throw.
            default -> throw new IllegalArgumentException("Not a signal message: " + envelope.getType());
        };
        LOG.info("Envelope from " + envelope.getSourceIdentifier() + " holds a " + message.getClass().getSimpleName());
    }
}
