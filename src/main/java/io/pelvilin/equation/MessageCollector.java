package io.pelvilin.equation;

/**
 * Removes messages whose disappearing timer has run out.
 */
public class MessageCollector {

    private final EquationManager equationManager;

    public MessageCollector(EquationManager equationManager) {
        this.equationManager = equationManager;
    }

    public void trigger() {
        equationManager.getSqliteStorageBean().getMessageData().deleteExpired(System.currentTimeMillis());
    }
}
