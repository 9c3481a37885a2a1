/*
 * Base type for an attachment that is either a local stream or a pointer; the as-methods cast and
 * throw ClassCastException for the other kind.
 */
package io.pelvilin.equation.attachment;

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
