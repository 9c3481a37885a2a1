/*
 * Looks up and updates channel rows; RecipientData.createRecipient adds one for each new
 * recipient. Reading a channel also loads its recipient through the injected RecipientData.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.recipient.*;
import java.sql.*;

public class ChannelData extends TableData {

    private final RecipientData recipientData;

    public ChannelData(Connection connection, RecipientData recipientData) {
        super(connection);
        this.recipientData = recipientData;
    }

    /**
     * Returns null when no channel has this recipient id; recipient_id is unique, so at most one
     * row matches.
     */
    public ChannelKey findByRecipientKey(RecipientKey recipientKey) {
        return one("SELECT id FROM channel WHERE recipient_id = ?", rs -> new ChannelKey(rs.getLong(1)),
                recipientKey.id());
    }

    public ChannelRecord findByKey(ChannelKey key) {
        return one("SELECT * FROM channel WHERE id = ?", rs -> new ChannelRecord(key,
                recipientData.findByKey(new RecipientKey(rs.getLong("recipient_id"))), rs.getLong("last_read")),
                key.id());
    }

    /**
     * last_read is overwritten, not compared, so a smaller value moves it back.
     */
    public void updateLastRead(ChannelKey key, long lastRead) {
        update("UPDATE channel SET last_read = ? WHERE id = ?", lastRead, key.id());
    }
}
