package io.pelvilin.clientdata;

import io.pelvilin.clientdata.attachment.AttachmentData;
import io.pelvilin.clientdata.canvas.CanvasData;
import io.pelvilin.clientdata.canvas.CanvasEntryData;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.preference.PreferenceData;
import io.pelvilin.clientdata.proxy.ProxyData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.user.UserData;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class SqliteStorageBean {

    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS preference (name TEXT PRIMARY KEY, value INTEGER)",
        "CREATE TABLE IF NOT EXISTS recipient (id INTEGER PRIMARY KEY, is_group INTEGER, expire_messages INTEGER,"
        + " expire_timer_version INTEGER, blocked INTEGER)",
        "CREATE TABLE IF NOT EXISTS channel (id INTEGER PRIMARY KEY, recipient_id INTEGER UNIQUE, last_read INTEGER)",
        "CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY, recipient_id INTEGER UNIQUE, aci TEXT UNIQUE, e164 TEXT,"
        + " sealed_sender_mode INTEGER, profile_key BLOB)",
        "CREATE TABLE IF NOT EXISTS grp (id INTEGER PRIMARY KEY, recipient_id INTEGER UNIQUE, master_key BLOB,"
        + " group_identifier BLOB UNIQUE, revision INTEGER, title TEXT, distribution_id TEXT)",
        "CREATE TABLE IF NOT EXISTS group_member (group_id INTEGER, user_id INTEGER, PRIMARY KEY (group_id, user_id))",
        "CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY AUTOINCREMENT, sender_id INTEGER, receiver_id INTEGER,"
        + " body TEXT, body_ranges TEXT, date_sent INTEGER, expires_in INTEGER, expire_timestamp INTEGER,"
        + " thread_id INTEGER, parent_path TEXT, is_read INTEGER, receipt_status INTEGER DEFAULT 0,"
        + " quote_id INTEGER, deleted INTEGER)",
        "CREATE INDEX IF NOT EXISTS message_sent ON message (sender_id, date_sent)",
        "CREATE TABLE IF NOT EXISTS reaction (message_id INTEGER, user_id INTEGER, emoji TEXT, PRIMARY KEY (message_id, user_id))",
        "CREATE TABLE IF NOT EXISTS attachment (id INTEGER PRIMARY KEY, message_id INTEGER, cdn_key TEXT, content_type TEXT,"
        + " size INTEGER, key_bytes BLOB, digest BLOB, file_name TEXT, path TEXT)",
        "CREATE TABLE IF NOT EXISTS canvas (id INTEGER PRIMARY KEY, channel_id INTEGER, identifier TEXT)",
        "CREATE TABLE IF NOT EXISTS canvas_entry (id INTEGER PRIMARY KEY, canvas_id INTEGER, author_id INTEGER, title TEXT,"
        + " content TEXT, body_ranges TEXT, version INTEGER)",
        "CREATE TABLE IF NOT EXISTS proxy (id INTEGER PRIMARY KEY, host TEXT, port INTEGER, identifier TEXT, remote_id TEXT)"
    };

    private final Connection connection;
    private final PreferenceData preference;
    private final RecipientData recipientData;
    private final ChannelData channelData;
    private final UserData userData;
    private final GroupData groupData;
    private final MessageData messageData;
    private final AttachmentData attachmentData;
    private final CanvasData canvasData;
    private final CanvasEntryData canvasEntryData;
    private final ProxyData proxyData;

    public SqliteStorageBean(Path dbFile) {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
            try (Statement st = connection.createStatement()) {
                for (String sql : SCHEMA) {
                    st.executeUpdate(sql);
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        preference = new PreferenceData(connection);
        recipientData = new RecipientData(connection);
        channelData = new ChannelData(connection, recipientData);
        userData = new UserData(connection, recipientData);
        groupData = new GroupData(connection, recipientData);
        messageData = new MessageData(connection);
        attachmentData = new AttachmentData(connection);
        canvasData = new CanvasData(connection);
        canvasEntryData = new CanvasEntryData(connection);
        proxyData = new ProxyData(connection);
    }

    public Connection getConnection() {
        return connection;
    }

    public PreferenceData preference() {
        return preference;
    }

    public RecipientData getRecipientData() {
        return recipientData;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    public UserData getUserData() {
        return userData;
    }

    public GroupData getGroupData() {
        return groupData;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public AttachmentData getAttachmentData() {
        return attachmentData;
    }

    public CanvasData getCanvasData() {
        return canvasData;
    }

    public CanvasEntryData getCanvasEntryData() {
        return canvasEntryData;
    }

    public ProxyData getProxyData() {
        return proxyData;
    }
}
