/*
 * Channel row as read, with its recipient row resolved.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.recipient.*;

public record ChannelRecord(ChannelKey key, RecipientRecord recipient, long lastRead) {
}
