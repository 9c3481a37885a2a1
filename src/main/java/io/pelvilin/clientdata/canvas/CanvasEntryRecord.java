package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public record CanvasEntryRecord(RecipientKey authorRecipientKey, String title, String body, List<BodyRange> bodyRanges,
        long version) {
}
