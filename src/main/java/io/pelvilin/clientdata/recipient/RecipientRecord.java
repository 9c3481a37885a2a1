/*
 * Recipient row as read, with NULL numbers and flags read as 0 or false.
 */
package io.pelvilin.clientdata.recipient;

public record RecipientRecord(RecipientKey key, boolean isGroup, int expireMessages, int expireTimerVersion,
        boolean blocked) {
}
