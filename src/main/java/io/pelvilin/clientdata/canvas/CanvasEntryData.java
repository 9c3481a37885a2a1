/*
 * Appends a canvas entry row; earlier versions stay stored, and readers take the highest version
 * as current.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.message.*;
import java.sql.*;

public class CanvasEntryData extends TableData {

    public CanvasEntryData(Connection connection) {
        super(connection);
    }

    /**
     * Body ranges are stored in the text form of MessageData.encode, so CanvasData can read them
     * back with decode.
     */
    public void insertCanvasEntry(InsertCanvasEntryRequest request) {
        insert("INSERT INTO canvas_entry (canvas_id, author_id, title, content, body_ranges, version)"
                + " VALUES (?, ?, ?, ?, ?, ?)", request.canvasKey().id(), request.authorRecipientKey().id(),
                request.title(), request.content(), MessageData.encode(request.bodyRanges()), request.version());
    }
}
