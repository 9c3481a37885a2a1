package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.equation.user.UserRecord;

public record MessageRecord(MessageDbRecord message, UserRecord sender) {
}
