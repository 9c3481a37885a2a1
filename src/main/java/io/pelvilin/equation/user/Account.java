package io.pelvilin.equation.user;

/**
 * Our own registered account.
 */
public class Account {

    public record Preferences(boolean readReceipts, boolean typingIndicators) {
    }

    private final UserRecord user;
    private final Preferences preferences;

    public Account(UserRecord user, Preferences preferences) {
        this.user = user;
        this.preferences = preferences;
    }

    public UserRecord getUser() {
        return user;
    }

    public Preferences getPreferences() {
        return preferences;
    }
}
