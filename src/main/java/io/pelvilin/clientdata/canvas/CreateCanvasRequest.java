package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.channel.ChannelKey;

public record CreateCanvasRequest(ChannelKey channelKey, String identifier) {
}
