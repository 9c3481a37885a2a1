/*
 * Typed wrapper for a channel row id.
 */
package io.pelvilin.clientdata.channel;

public record ChannelKey(long id) {
}
