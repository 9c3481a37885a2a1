/*
 * Input for one canvas entry row; CanvasEntryData writes the version given here rather than
 * assigning one.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.*;
import java.util.*;

public record InsertCanvasEntryRequest(CanvasKey canvasKey, RecipientKey authorRecipientKey, String title,
        String content, List<BodyRange> bodyRanges, long version) {
}
