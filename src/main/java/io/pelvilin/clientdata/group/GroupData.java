/*
 * Creates and reads group rows. Each group gets its own recipient, and through RecipientData a
 * channel, and it stores its master key plus a group identifier derived from that key, so a group
 * can later be found by identifier. Reading a group also loads its recipient, takes the
 * disappearing timer from that recipient's expire_messages, and collects members from
 * group_member.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.user.*;
import java.sql.*;
import java.util.*;
import org.signal.libsignal.zkgroup.*;
import org.signal.libsignal.zkgroup.groups.*;

public class GroupData extends TableData {

    private final RecipientData recipientData;

    public GroupData(Connection connection, RecipientData recipientData) {
        super(connection);
        this.recipientData = recipientData;
    }

    /**
     * Makes three writes: recipient and channel, then the grp row with a random distribution id,
     * then group_identifier derived from the master key of the row read back. If derivation
     * throws, the earlier rows stay written unless the caller's transaction rolls them back.
     */
    public GroupRecord createGroup(byte[] masterKey, String title) {
        RecipientKey recipientKey = recipientData.createRecipient(true);
        insert("INSERT INTO grp (recipient_id, master_key, title, distribution_id) VALUES (?, ?, ?, ?)",
                recipientKey.id(), masterKey, title, UUID.randomUUID().toString());
        GroupRecord group = getGroupByRecipientKey(recipientKey);
        try {
            update("UPDATE grp SET group_identifier = ? WHERE id = ?", group.getGroupIdentifier().serialize(),
                    group.key());
        } catch (InvalidInputException ex) {
            throw new IllegalArgumentException(ex);
        }
        return group;
    }

    public Optional<GroupRecord> getGroupByGroupIdentifier(GroupIdentifier groupIdentifier) {
        return Optional.ofNullable(one("SELECT * FROM grp WHERE group_identifier = ?", this::map,
                groupIdentifier.serialize()));
    }

    public GroupRecord getGroupByRecipientKey(RecipientKey recipientKey) {
        return one("SELECT * FROM grp WHERE recipient_id = ?", this::map, recipientKey.id());
    }

    /**
     * Resolves the grp id from the recipient id inside the INSERT. No row is added when no group
     * has that recipient, and the primary key makes a repeated member a no-op.
     */
    public void addMember(RecipientKey groupRecipientKey, UserKey member) {
        update("INSERT OR IGNORE INTO group_member SELECT id, ? FROM grp WHERE recipient_id = ?", member.id(),
                groupRecipientKey.id());
    }

    private GroupRecord map(ResultSet rs) throws SQLException {
        long id = rs.getLong("id");
        RecipientRecord recipient = recipientData.findByKey(new RecipientKey(rs.getLong("recipient_id")));
        return new GroupRecord(id, recipient, rs.getBytes("master_key"), rs.getInt("revision"), rs.getString("title"),
                UUID.fromString(rs.getString("distribution_id")), recipient.expireMessages(),
                query("SELECT user_id FROM group_member WHERE group_id = ?", r -> new UserKey(r.getLong(1)), id));
    }
}
