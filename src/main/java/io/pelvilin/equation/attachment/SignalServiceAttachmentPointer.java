/*
 * Wraps an attachment pointer proto; the builder it returns is seeded from a copy of that pointer,
 * so edits do not change the stored pointer.
 */
package io.pelvilin.equation.attachment;

import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public class SignalServiceAttachmentPointer extends SignalServiceAttachment {

    private final AttachmentPointer pointer;

    public SignalServiceAttachmentPointer(AttachmentPointer pointer) {
        this.pointer = pointer;
    }

    public AttachmentPointer.Builder toAttachmentPointerBuilder() {
        return pointer.toBuilder();
    }
}
