/*
 * A shared contact reduced to its name and numbers; create copies the number list into an
 * unmodifiable list.
 */
package io.pelvilin.equation.model;

import java.util.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public record ContactRecord(String name, List<String> numbers) {

    public static ContactRecord create(DataMessage.Contact contact) {
        return new ContactRecord(contact.getName(), List.copyOf(contact.getNumberList()));
    }
}
