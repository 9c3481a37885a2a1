package io.pelvilin.equation.attachment;

/**
 * An attachment, either as a local stream to upload or as a pointer to uploaded content.
 */
public abstract class SignalServiceAttachment {

    public boolean isStream() {
        return this instanceof SignalServiceAttachmentStream;
    }

    public SignalServiceAttachmentStream asStream() {
        return (SignalServiceAttachmentStream) this;
    }

    public SignalServiceAttachmentPointer asPointer() {
        return (SignalServiceAttachmentPointer) this;
    }
}
