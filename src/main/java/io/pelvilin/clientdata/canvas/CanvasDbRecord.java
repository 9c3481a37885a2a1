/*
 * Canvas row as read, with its newest entry, or null when it has none.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.channel.*;

public record CanvasDbRecord(CanvasKey key, ChannelKey channelKey, String identifier, CanvasEntryRecord latestEntry) {
}
