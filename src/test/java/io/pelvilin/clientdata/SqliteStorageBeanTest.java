package io.pelvilin.clientdata;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.InsertCanvasEntryRequest;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.user.UserDbRecord;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteStorageBeanTest {

    @TempDir
    Path dir;
    SqliteStorageBean db;
    MessageData messages;
    UserDbRecord alice;

    @BeforeEach
    void open() {
        db = new SqliteStorageBean(dir.resolve("db.sqlite"));
        messages = db.getMessageData();
        alice = db.getUserData().createUser(UUID.randomUUID().toString(), "+32");
    }

    private List<BodyRange> ranges() {
        return List.of(BodyRange.fromStyle(BodyRange.Style.BOLD, 0, 2), BodyRange.fromMentionAci(alice.aci(), 3, 1));
    }

    private MessageKey insert(String text, long sent, int expiresIn, long expireTimestamp, List<MessageKey> path,
            MessageKey editTarget) {
        InsertMessageRequest request = new InsertMessageRequest();
        request.setContent(text);
        request.setSenderKey(alice.key());
        request.setReceiverKey(alice.recipientKey());
        request.setBodyRanges(ranges());
        request.setTimestamp(sent);
        request.setExpiration(expiresIn);
        request.setExpireTimestamp(expireTimestamp);
        request.setParentPath(path);
        request.setEditTarget(editTarget);
        return messages.insertMessage(request);
    }

    @Test
    void messagesKeepTheirDataAndRules() {
        MessageKey root = insert("root", 1000, 0, 0, List.of(), null);
        MessageKey reply = insert("hi @", 2000, 60, 5000, List.of(root), null);
        MessageDbRecord m = messages.findByKey(reply);
        assertEquals("hi @", m.body());
        assertEquals(ranges(), m.bodyRanges());
        assertEquals(List.of(root), m.parentPath());
        assertEquals(60, m.expiresIn());
        assertEquals(5000, m.expireTimestamp());
        assertEquals(2000, m.dateSent());

        assertEquals(reply, insert("edited", 3000, 0, 0, List.of(), reply));
        assertEquals("edited", messages.findByKey(reply).body());
        assertEquals(2000, messages.findByKey(reply).dateSent());

        messages.updateReceiptStatus(reply, ReceiptType.READ, 1);
        messages.updateReceiptStatus(reply, ReceiptType.DELIVERY, 2);
        messages.markRead(reply, true);
        m = messages.findByKey(reply);
        assertEquals(ReceiptType.READ.getV(), m.receiptStatus());
        assertTrue(m.read());

        assertEquals(reply, messages.findBySenderAndDateSent(alice.key(), 2000).orElseThrow().key());
        assertTrue(messages.findBySenderAndDateSent(alice.key(), 2001).isEmpty());

        assertEquals(0, messages.deleteExpired(64999));
        assertEquals(1, messages.deleteExpired(65000));
        assertNull(messages.findByKey(reply));
        assertNotNull(messages.findByKey(root));
    }

    @Test
    void channelsGroupsAndCanvases() throws Exception {
        var channel = db.getChannelData().findByRecipientKey(alice.recipientKey());
        assertEquals(alice.recipientKey(), db.getChannelData().findByKey(channel).recipient().key());

        GroupRecord group = db.getGroupData().createGroup(new byte[32], "group");
        db.getGroupData().addMember(group.recipient().key(), alice.key());
        GroupRecord found = db.getGroupData().getGroupByGroupIdentifier(group.getGroupIdentifier()).orElseThrow();
        assertEquals(group.key(), found.key());
        assertEquals(List.of(alice.key()), found.members());
        assertEquals(group.key(), db.getGroupData().getGroupByRecipientKey(group.recipient().key()).key());
        assertNull(db.getGroupData().getGroupByRecipientKey(alice.recipientKey()));

        CanvasKey canvas = db.getCanvasData().createCanvas(new CreateCanvasRequest(channel, "c1"));
        assertNull(db.getCanvasData().findByKey(canvas).latestEntry());
        for (long version : new long[]{2, 3, 1}) {
            db.getCanvasEntryData().insertCanvasEntry(new InsertCanvasEntryRequest(canvas, alice.recipientKey(),
                    "t", "v" + version, ranges(), version));
        }
        assertEquals("v3", db.getCanvasData().findByKey(canvas).latestEntry().body());
        assertEquals(ranges(), db.getCanvasData().getByChannel(channel).get(0).latestEntry().bodyRanges());
    }
}
