/*
 * Pairs a stored message with the user record of its sender in one immutable value.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.*;
import io.pelvilin.equation.user.*;

public record MessageRecord(MessageDbRecord message, UserRecord sender) {
}
