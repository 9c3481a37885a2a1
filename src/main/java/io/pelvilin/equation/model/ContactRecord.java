package io.pelvilin.equation.model;

import java.util.List;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;

public record ContactRecord(String name, List<String> numbers) {

    public static ContactRecord create(DataMessage.Contact contact) {
        return new ContactRecord(contact.getName(), List.copyOf(contact.getNumberList()));
    }
}
