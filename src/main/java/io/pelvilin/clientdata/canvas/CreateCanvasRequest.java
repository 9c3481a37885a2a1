/*
 * Input for creating a canvas row under a channel.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.channel.*;

public record CreateCanvasRequest(ChannelKey channelKey, String identifier) {
}
