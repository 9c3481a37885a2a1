/*
 * Receipt stages with increasing codes, which MessageData compares with MAX.
 */
package io.pelvilin.clientdata.message;

public enum ReceiptType {
    SENT(1), DELIVERY(2), READ(3), VIEWED(4);

    private final int v;

    ReceiptType(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
