/*
 * Stores and reads messages together with their reactions, quote link, read flag and receipt
 * status. Body ranges and parent paths are each kept as delimited text in a single column and are
 * converted by encode, decode and map. CanvasData and CanvasEntryData reuse the same body-range
 * format. Reading a message runs a second query for its reactions.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.thread.*;
import io.pelvilin.clientdata.user.*;
import java.sql.*;
import java.util.*;
import java.util.stream.*;

public class MessageData extends TableData {

    public MessageData(Connection connection) {
        super(connection);
    }

    /**
     * With an edit target, only body and body_ranges of that row are rewritten, and its key is
     * returned unchanged even if no row has that id. Otherwise a new row is inserted: a null
     * thread key becomes NULL, and a parent path [3, 7] becomes "3,7".
     */
    public MessageKey insertMessage(InsertMessageRequest request) {
        if (request.editTarget != null) {
            update("UPDATE message SET body = ?, body_ranges = ? WHERE id = ?", request.content,
                    encode(request.bodyRanges), request.editTarget.id());
            return request.editTarget;
        }
        return new MessageKey(insert("INSERT INTO message (sender_id, receiver_id, body, body_ranges, date_sent,"
                + " expires_in, expire_timestamp, thread_id, parent_path) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                request.senderKey.id(), request.receiverKey.id(), request.content,
                encode(request.bodyRanges), request.timestamp, request.expiration,
                request.expireTimestamp,
                Optional.ofNullable(request.threadKey).map(ThreadKey::id).orElse(null),
                request.parentPath.stream().map(k -> Long.toString(k.id())).collect(Collectors.joining(","))));
    }

    public MessageDbRecord findByKey(MessageKey key) {
        return one("SELECT * FROM message WHERE id = ?", this::map, key.id());
    }

    /**
     * The schema has no unique constraint on sender and date, so this returns the first match
     * found.
     */
    public Optional<MessageDbRecord> findBySenderAndDateSent(UserKey sender, long dateSent) {
        return Optional.ofNullable(one("SELECT * FROM message WHERE sender_id = ? AND date_sent = ?", this::map,
                sender.id(), dateSent));
    }

    public void markRead(MessageKey key, boolean read) {
        update("UPDATE message SET is_read = ? WHERE id = ?", read, key.id());
    }

    /**
     * MAX keeps the highest code seen, so READ (3) followed by DELIVERY (2) leaves 3. Rows start
     * at 0 through the column default.
     */
    public void updateReceiptStatus(MessageKey key, ReceiptType type, long timestamp) {
        update("UPDATE message SET receipt_status = MAX(receipt_status, ?) WHERE id = ?", type.getV(), key.id());
    }

    public void setQuote(MessageKey key, MessageKey quoted) {
        update("UPDATE message SET quote_id = ? WHERE id = ?", quoted.id(), key.id());
    }

    /**
     * A null emoji removes the user's reaction. Otherwise INSERT OR REPLACE keeps one reaction per
     * message and user, replacing any earlier emoji.
     */
    public void setReaction(MessageKey key, UserKey author, String emoji) {
        if (emoji == null) {
            update("DELETE FROM reaction WHERE message_id = ? AND user_id = ?", key.id(), author.id());
        } else {
            update("INSERT OR REPLACE INTO reaction VALUES (?, ?, ?)", key.id(), author.id(), emoji);
        }
    }

    /**
     * Keeps the row but clears its text; an empty body_ranges decodes to an empty list.
     */
    public void markDeleted(MessageKey key) {
        update("UPDATE message SET deleted = 1, body = '', body_ranges = '' WHERE id = ?", key.id());
    }

    /**
     * Deletes rows whose expire_timestamp is set and for which expire_timestamp plus expires_in
     * seconds, counted in milliseconds, has been reached. For example, 10000 with 30 expires when
     * now >= 40000. Returns the number of rows deleted.
     */
    public int deleteExpired(long now) {
        return update("DELETE FROM message WHERE expire_timestamp > 0 AND expire_timestamp + expires_in * 1000 <= ?",
                now);
    }

    public static String encode(List<BodyRange> ranges) {
        return ranges.stream().map(r -> r.start() + "," + r.length() + ","
                + (r.isMention() ? "@" + r.mentionAci() : r.style().name())).collect(Collectors.joining(";"));
    }

    public static List<BodyRange> decode(String text) {
        return text == null || text.isEmpty() ? List.of() : Arrays.stream(text.split(";")).map(s -> {
            // The limit of 3 keeps any commas after the second field inside the third part.
            String[] p = s.split(",", 3);
            int start = Integer.parseInt(p[0]);
            int length = Integer.parseInt(p[1]);
            return p[2].startsWith("@") ? BodyRange.fromMentionAci(p[2].substring(1), start, length)
                    : BodyRange.fromStyle(BodyRange.Style.valueOf(p[2]), start, length);
        }).toList();
    }

    private MessageDbRecord map(ResultSet rs) throws SQLException {
        long id = rs.getLong("id");
        String path = rs.getString("parent_path");
        long threadId = rs.getLong("thread_id");
        ThreadKey thread = rs.wasNull() ? null : new ThreadKey(threadId);
        long quoteId = rs.getLong("quote_id");
        MessageKey quote = rs.wasNull() ? null : new MessageKey(quoteId);
        Map<UserKey, String> reactions = new HashMap<>();
        // The mapper is used for its side effect of filling reactions; the list it returns is
        // discarded.
        query("SELECT user_id, emoji FROM reaction WHERE message_id = ?",
                r -> reactions.put(new UserKey(r.getLong(1)), r.getString(2)), id);
        return new MessageDbRecord(new MessageKey(id), new UserKey(rs.getLong("sender_id")),
                new RecipientKey(rs.getLong("receiver_id")), rs.getString("body"), decode(rs.getString("body_ranges")),
                rs.getLong("date_sent"), rs.getInt("expires_in"), rs.getLong("expire_timestamp"), thread,
                path == null || path.isEmpty() ? List.of() : Arrays.stream(path.split(","))
                        .map(s -> new MessageKey(Long.parseLong(s))).toList(),
                rs.getBoolean("is_read"), rs.getInt("receipt_status"), quote, reactions, rs.getBoolean("deleted"));
    }
}
