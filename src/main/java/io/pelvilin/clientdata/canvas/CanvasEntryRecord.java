/*
 * One canvas entry as read, with its body ranges already decoded from their stored text.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.*;
import java.util.*;

public record CanvasEntryRecord(RecipientKey authorRecipientKey, String title, String body, List<BodyRange> bodyRanges,
        long version) {
}
