/*
 * Creates and reads user rows, each linked to a recipient created through RecipientData. Lookups
 * go by row id, ACI or recipient id, and return null or an empty Optional when nothing matches.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.recipient.*;
import java.sql.*;
import java.util.*;

public class UserData extends TableData {

    private final RecipientData recipientData;

    public UserData(Connection connection, RecipientData recipientData) {
        super(connection);
        this.recipientData = recipientData;
    }

    /**
     * Creates the recipient and its channel first, then the user row, and returns the user read
     * back. A duplicate ACI makes the user insert throw, while those first rows remain unless a
     * transaction rolls them back.
     */
    public UserDbRecord createUser(String aci, String e164) {
        RecipientKey recipientKey = recipientData.createRecipient(false);
        return findByKey(new UserKey(insert("INSERT INTO user (recipient_id, aci, e164) VALUES (?, ?, ?)",
                recipientKey.id(), aci, e164)));
    }

    public Optional<UserDbRecord> findByAci(String aci) {
        return Optional.ofNullable(one("SELECT * FROM user WHERE aci = ?", UserData::map, aci));
    }

    public UserDbRecord findByKey(UserKey key) {
        return one("SELECT * FROM user WHERE id = ?", UserData::map, key.id());
    }

    public UserDbRecord findByRecipientKey(RecipientKey recipientKey) {
        return one("SELECT * FROM user WHERE recipient_id = ?", UserData::map, recipientKey.id());
    }

    public void updateProfileKey(UserKey key, byte[] profileKey) {
        update("UPDATE user SET profile_key = ? WHERE id = ?", profileKey, key.id());
    }

    private static UserDbRecord map(ResultSet rs) throws SQLException {
        return new UserDbRecord(new UserKey(rs.getLong("id")), new RecipientKey(rs.getLong("recipient_id")),
                rs.getString("aci"), rs.getString("e164"), rs.getInt("sealed_sender_mode"), rs.getBytes("profile_key"));
    }
}
