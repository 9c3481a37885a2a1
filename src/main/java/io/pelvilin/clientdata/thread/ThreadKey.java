/*
 * Typed wrapper for a thread id stored in message.thread_id.
 */
package io.pelvilin.clientdata.thread;

public record ThreadKey(long id) {
}
