/*
 * Typed recipient row id; serialize gives the decimal id, so 42 becomes "42".
 */
package io.pelvilin.clientdata.recipient;

public record RecipientKey(long id) {

    public String serialize() {
        return Long.toString(id);
    }
}
