/*
 * Creates, reads and updates recipient rows, which the user, grp and channel tables point to by
 * recipient_id.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.*;
import java.sql.*;

public class RecipientData extends TableData {

    public RecipientData(Connection connection) {
        super(connection);
    }

    /**
     * Inserting the channel right after the recipient gives each new recipient one channel, which
     * ChannelData.findByRecipientKey relies on.
     */
    public RecipientKey createRecipient(boolean isGroup) {
        long id = insert("INSERT INTO recipient (is_group) VALUES (?)", isGroup);
        insert("INSERT INTO channel (recipient_id) VALUES (?)", id);
        return new RecipientKey(id);
    }

    /**
     * Returns null when the row is absent; NULL columns read as 0 or false.
     */
    public RecipientRecord findByKey(RecipientKey key) {
        return one("SELECT * FROM recipient WHERE id = ?", rs -> new RecipientRecord(key, rs.getBoolean("is_group"),
                rs.getInt("expire_messages"), rs.getInt("expire_timer_version"), rs.getBoolean("blocked")), key.id());
    }

    /**
     * Sets the timer and its version together, overwriting both without comparing against the
     * stored version.
     */
    public void updateExpiration(RecipientKey key, int expireMessages, int expireTimerVersion) {
        update("UPDATE recipient SET expire_messages = ?, expire_timer_version = ? WHERE id = ?", expireMessages,
                expireTimerVersion, key.id());
    }

    public void setBlocked(RecipientKey key, boolean blocked) {
        update("UPDATE recipient SET blocked = ? WHERE id = ?", blocked, key.id());
    }
}
