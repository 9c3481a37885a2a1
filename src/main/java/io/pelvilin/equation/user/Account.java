/*
 * Pairs a user with the read-receipt and typing-indicator switches; the getters return the record
 * components.
 */
package io.pelvilin.equation.user;

public record Account(UserRecord user, Preferences preferences) {

    public record Preferences(boolean readReceipts, boolean typingIndicators) {
    }

    public UserRecord getUser() {
        return user;
    }

    public Preferences getPreferences() {
        return preferences;
    }
}
