/*
 * Opens one SQLite connection for a database file, creates every table in TABLES that is not there
 * yet, and then hands out data-access objects that all share that connection. Each accessor builds
 * a new object per call. The channel, user and group accessors also pass in a new RecipientData,
 * so those objects can create or resolve recipient rows. Because every object uses the same
 * Connection, a transaction begun on getConnection() covers writes made through any of them.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.attachment.*;
import io.pelvilin.clientdata.canvas.*;
import io.pelvilin.clientdata.channel.*;
import io.pelvilin.clientdata.group.*;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.preference.*;
import io.pelvilin.clientdata.proxy.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.user.*;
import java.nio.file.*;
import java.sql.*;

public class SqliteStorageBean {

    /**
     * Each entry is a table name followed by its column list, appended to "CREATE TABLE IF NOT
     * EXISTS". A table that already exists is left as it is, so columns added here will not appear
     * in an existing database file. The group table is named grp because GROUP is an SQL keyword.
     */
    private static final String[] TABLES = {
        "preference (name TEXT PRIMARY KEY, value INTEGER)",
        "recipient (id INTEGER PRIMARY KEY, is_group INTEGER, expire_messages INTEGER,"
        + " expire_timer_version INTEGER, blocked INTEGER)",
        "channel (id INTEGER PRIMARY KEY, recipient_id INTEGER UNIQUE, last_read INTEGER)",
        "user (id INTEGER PRIMARY KEY, recipient_id INTEGER UNIQUE, aci TEXT UNIQUE, e164 TEXT,"
        + " sealed_sender_mode INTEGER, profile_key BLOB)",
        "grp (id INTEGER PRIMARY KEY, recipient_id INTEGER UNIQUE, master_key BLOB,"
        + " group_identifier BLOB UNIQUE, revision INTEGER, title TEXT, distribution_id TEXT)",
        "group_member (group_id INTEGER, user_id INTEGER, PRIMARY KEY (group_id, user_id))",
        "message (id INTEGER PRIMARY KEY AUTOINCREMENT, sender_id INTEGER, receiver_id INTEGER,"
        + " body TEXT, body_ranges TEXT, date_sent INTEGER, expires_in INTEGER, expire_timestamp INTEGER,"
        + " thread_id INTEGER, parent_path TEXT, is_read INTEGER, receipt_status INTEGER DEFAULT 0,"
        + " quote_id INTEGER, deleted INTEGER)",
        "reaction (message_id INTEGER, user_id INTEGER, emoji TEXT, PRIMARY KEY (message_id, user_id))",
        "attachment (id INTEGER PRIMARY KEY, message_id INTEGER, cdn_key TEXT, content_type TEXT,"
        + " size INTEGER, key_bytes BLOB, digest BLOB, file_name TEXT, path TEXT)",
        "canvas (id INTEGER PRIMARY KEY, channel_id INTEGER, identifier TEXT)",
        "canvas_entry (id INTEGER PRIMARY KEY, canvas_id INTEGER, author_id INTEGER, title TEXT,"
        + " content TEXT, body_ranges TEXT, version INTEGER)",
        "proxy (id INTEGER PRIMARY KEY, host TEXT, port INTEGER, identifier TEXT, remote_id TEXT)"
    };

    private final Connection connection;

    /**
     * Builds the JDBC URL from the path, so data/client.db becomes jdbc:sqlite:data/client.db. An
     * SQLException from connecting or from creating tables is rethrown as IllegalStateException.
     */
    public SqliteStorageBean(Path dbFile) {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
            try (Statement st = connection.createStatement()) {
                for (String table : TABLES) {
                    st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table);
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Exposes the shared connection so callers can control transactions that span several data
     * objects.
     */
    public Connection getConnection() {
        return connection;
    }

    public PreferenceData preference() {
        return new PreferenceData(connection);
    }

    public RecipientData getRecipientData() {
        return new RecipientData(connection);
    }

    public ChannelData getChannelData() {
        return new ChannelData(connection, getRecipientData());
    }

    public UserData getUserData() {
        return new UserData(connection, getRecipientData());
    }

    public GroupData getGroupData() {
        return new GroupData(connection, getRecipientData());
    }

    public MessageData getMessageData() {
        return new MessageData(connection);
    }

    public AttachmentData getAttachmentData() {
        return new AttachmentData(connection);
    }

    public CanvasData getCanvasData() {
        return new CanvasData(connection);
    }

    public CanvasEntryData getCanvasEntryData() {
        return new CanvasEntryData(connection);
    }

    public ProxyData getProxyData() {
        return new ProxyData(connection);
    }
}
