/*
 * Checks three storage rules on a fresh SQLite file: receipt status only rises, expired messages
 * are deleted at their deadline, and a canvas reports the entry with the highest version as its
 * latest.
 */
package io.pelvilin.clientdata;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.canvas.*;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.user.UserDbRecord;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class SqliteStorageBeanTest {

    @TempDir
    Path dir;

    @Test
    void receiptStatusNeverGoesDownAndExpiredMessagesGoAndTheNewestCanvasVersionWins() {
        SqliteStorageBean db = new SqliteStorageBean(dir.resolve("db.sqlite"));
        MessageData messages = db.getMessageData();
        UserDbRecord alice = db.getUserData().createUser(UUID.randomUUID().toString(), null);
        List<MessageKey> keys = new ArrayList<>();
        // Two messages go from one user to its own recipient. Only the one sent at 2000 expires,
        // with expiration 60 and expire timestamp 5000.
        for (long sent : new long[]{1000, 2000}) {
            InsertMessageRequest request = new InsertMessageRequest();
            request.setSenderKey(alice.key());
            request.setReceiverKey(alice.recipientKey());
            request.setContent("sent " + sent);
            request.setTimestamp(sent);
            request.setExpiration(sent == 2000 ? 60 : 0);
            request.setExpireTimestamp(sent == 2000 ? 5000 : 0);
            keys.add(messages.insertMessage(request));
        }
        MessageKey expiring = keys.get(1);
        messages.updateReceiptStatus(expiring, ReceiptType.READ, 1);
        // DELIVERY arrives after READ, and the stored status stays READ.
        messages.updateReceiptStatus(expiring, ReceiptType.DELIVERY, 2);
        assertEquals(ReceiptType.READ.getV(), messages.findByKey(expiring).receiptStatus());
        // 2001 is one off the stored sent time 2000 and finds nothing.
        assertTrue(messages.findBySenderAndDateSent(alice.key(), 2001).isEmpty());
        // The cut-off sits at 65000, which equals 5000 plus 60 × 1000. At 64999 nothing is
        // deleted; at 65000 only the expiring message goes, and the message without expiry stays.
        assertEquals(0, messages.deleteExpired(64999));
        assertEquals(1, messages.deleteExpired(65000));
        assertNull(messages.findByKey(expiring));
        assertNotNull(messages.findByKey(keys.get(0)));

        var channel = db.getChannelData().findByRecipientKey(alice.recipientKey());
        CanvasKey canvas = db.getCanvasData().createCanvas(new CreateCanvasRequest(channel, "c1"));
        // Versions are inserted as 2, 3, 1, so "latest" means the highest version, not the last
        // one inserted.
        for (long version : new long[]{2, 3, 1}) {
            db.getCanvasEntryData().insertCanvasEntry(new InsertCanvasEntryRequest(canvas, alice.recipientKey(),
                    "t", "v" + version, List.of(), version));
        }
        assertEquals("v3", db.getCanvasData().getByChannel(channel).get(0).latestEntry().body());
    }
}
