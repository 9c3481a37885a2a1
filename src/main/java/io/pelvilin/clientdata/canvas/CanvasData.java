/*
 * Creates and reads canvas rows, each tied to a channel by id. Reading a canvas also loads its
 * newest entry from canvas_entry through a nested query on the same connection.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.channel.*;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.*;
import java.sql.*;
import java.util.*;

public class CanvasData extends TableData {

    public CanvasData(Connection connection) {
        super(connection);
    }

    public List<CanvasDbRecord> getByChannel(ChannelKey channelKey) {
        return query("SELECT * FROM canvas WHERE channel_id = ?", this::map, channelKey.id());
    }

    public CanvasKey createCanvas(CreateCanvasRequest request) {
        return new CanvasKey(insert("INSERT INTO canvas (channel_id, identifier) VALUES (?, ?)",
                request.channelKey().id(), request.identifier()));
    }

    public CanvasDbRecord findByKey(CanvasKey key) {
        return one("SELECT * FROM canvas WHERE id = ?", this::map, key.id());
    }

    /**
     * Picks the entry with the highest version for this canvas id, so versions 1, 2 and 5 give 5.
     * latestEntry is null when the canvas has no entries, and ties on version are not ordered
     * further.
     */
    private CanvasDbRecord map(ResultSet rs) throws SQLException {
        long id = rs.getLong("id");
        return new CanvasDbRecord(new CanvasKey(id), new ChannelKey(rs.getLong("channel_id")), rs.getString("identifier"),
                one("SELECT * FROM canvas_entry WHERE canvas_id = ? ORDER BY version DESC LIMIT 1",
                        e -> new CanvasEntryRecord(new RecipientKey(e.getLong("author_id")), e.getString("title"),
                                e.getString("content"), MessageData.decode(e.getString("body_ranges")),
                                e.getLong("version")), id));
    }
}
