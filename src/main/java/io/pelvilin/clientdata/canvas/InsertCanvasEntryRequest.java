package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public record InsertCanvasEntryRequest(CanvasKey canvasKey, RecipientKey authorRecipientKey, String title,
        String content, List<BodyRange> bodyRanges, long version) {
}
