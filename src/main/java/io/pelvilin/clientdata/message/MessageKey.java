/*
 * Typed wrapper for a message row id.
 */
package io.pelvilin.clientdata.message;

public record MessageKey(long id) {
}
