/*
 * Typed wrapper for a user row id.
 */
package io.pelvilin.clientdata.user;

public record UserKey(long id) {
}
