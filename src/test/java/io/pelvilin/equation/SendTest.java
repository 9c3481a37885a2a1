/*
 * Runs two registered peers against each other and checks what the receiver stores after each kind
 * of send. The sends covered are: text with ranges, quote, thread, attachment and timer; group
 * messages with sender-key distribution, reactions and group calls; remote delete, timer changes
 * and calls; read receipts, canvases, storage-key requests and null messages. The peers are static
 * and shared by all tests. Before each test, both event queues are emptied so leftovers from one
 * test cannot satisfy the next.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.canvas.*;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.thread.ThreadKey;
import io.pelvilin.equation.model.*;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.Account;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;

class SendTest {

    @TempDir
    static Path dir;
    static Peer a;
    static Peer b;

    @BeforeAll
    static void register() throws Exception {
        a = new Peer(dir.resolve("a"), true);
        b = new Peer(dir.resolve("b"), true);
    }

    @AfterAll
    static void shutdown() {
        a.close();
        b.close();
    }

    @BeforeEach
    void clear() {
        a.clear();
        b.clear();
    }

    /**
     * Waits for the send to finish and drops the sender's own events, such as its stored copy and
     * receipt. It then returns the receiver's stored message.
     */
    static MessageDbRecord send(Peer from, Peer to, Message message) throws Exception {
        from.bridge.sendMessage(channel(from, to), message).get();
        from.clear();
        return to.next(MessageRecord.class).message();
    }

    /**
     * A peer's recipient key for the other peer, looked up by ACI in its own database.
     */
    static RecipientKey channel(Peer of, Peer with) {
        return of.user(with).recipient().key();
    }

    @Test
    void textWithRangesQuoteAttachmentThreadAndTimer() throws Exception {
        a.bridge.sendMessage(channel(a, b), new Message().content("root")).get();
        // a first gets its own stored copy, then b stores the message, and a receives a SENT
        // receipt naming b's sent time.
        MessageKey ourRoot = a.next(MessageRecord.class).message().key();
        MessageDbRecord root = b.next(MessageRecord.class).message();
        Peer.Receipt sent = a.next(Peer.Receipt.class);
        assertEquals(ReceiptType.SENT.getV(), sent.type());
        assertEquals(List.of(root.dateSent()), sent.timestamps());
        assertEquals(ReceiptType.SENT.getV(), a.db().getMessageData().findByKey(ourRoot)
                .receiptStatus());
        // Timer 60 at version 1 on a's side makes the reply carry expiresIn 60. The last line
        // resets it to 0 at version 2 so later tests send without a timer.
        a.db().getRecipientData().updateExpiration(channel(a, b), 60, 1);
        Path file = Files.writeString(dir.resolve("note.txt"), "attached");
        // The bold range 0 to 5 spans all of "reply". Quote and thread refer to a's key for the
        // root, and the checks show b maps them to its own copy.
        MessageDbRecord reply = send(a, b, new Message().content("reply")
                .bodyRanges(List.of(BodyRange.fromStyle(BodyRange.Style.BOLD, 0, 5)))
                .quotedMessageKey(ourRoot).threadKey(new ThreadKey(ourRoot.id()))
                .attachment(List.of(new Attachment(file, "text/plain"))));
        assertEquals(BodyRange.Style.BOLD, reply.bodyRanges().get(0).style());
        assertEquals(List.of(root.key()), reply.parentPath());
        assertEquals(root.key().id(), reply.threadKey().id());
        assertEquals(60, reply.expiresIn());
        // The attachment's content type is read back from b's attachment table.
        try (PreparedStatement ps = b.db().getConnection()
                .prepareStatement("SELECT content_type FROM attachment WHERE message_id = ?")) {
            ps.setLong(1, reply.key().id());
            assertEquals("text/plain", ps.executeQuery().getString(1));
        }
        a.db().getRecipientData().updateExpiration(channel(a, b), 0, 2);
    }

    @Test
    void groupMessageDistributesOurSenderKeyFirstAndTakesReactions() throws Exception {
        byte[] masterKey = new byte[32];
        new SecureRandom().nextBytes(masterKey);
        var db = a.db();
        // The group exists only in a's database, with b added as a member; b learns of it from the
        // incoming message.
        GroupRecord group = db.getGroupData().createGroup(masterKey, "team");
        db.getGroupData().addMember(group.recipient().key(), a.user(b).key());
        // Copies b's actual profile key into a's record of b.
        db.getUserData().updateProfileKey(a.user(b).key(), b.me().profileKey());
        a.bridge.sendGroupMessage(group.recipient().key(), new Message().content("hello team")).get();
        MessageDbRecord received = b.next(MessageRecord.class).message();
        assertEquals("hello team", received.body());
        assertNotNull(b.db().getGroupData().getGroupByRecipientKey(received.receiverKey()));
        // After the send, a's sender key for the group's distribution id is recorded as shared
        // with b's device 1.
        assertTrue(a.manager.getAciStore().getSenderKeySharedWith(group.distributionId())
                .contains(new SignalProtocolAddress(b.me().aci().toServiceIdString(), 1)));
        assertEquals(ReceiptType.SENT.getV(), a.next(Peer.Receipt.class).type());

        // b adds a to its own copy of the group before reacting.
        b.db().getGroupData().addMember(received.receiverKey(), b.user(a).key());
        b.bridge.sendReaction("🎉", b.db().getMessageData().findByKey(received.key()), false).get();
        // Reactions are keyed by the reacting user's key in the receiver's database.
        assertEquals("🎉", a.next(MessageRecord.class).message().reactions().get(a.user(b).key()));
        a.bridge.sendGroupCallMessage(db.getGroupData().getGroupByRecipientKey(group.recipient().key()), CallMessage.newBuilder()
                .setHangup(CallMessage.Hangup.newBuilder().setId(9)).build());
        assertEquals(9, b.next(Peer.Call.class).message().getHangup().getId());
    }

    @Test
    void reactionDeleteTimerAndCall() throws Exception {
        // b sends to a here, so a can react to a message it received.
        MessageDbRecord received = send(b, a, new Message().content("react to me"));
        a.bridge.sendReaction("👍", received, false).get();
        assertEquals("👍", b.next(MessageRecord.class).message().reactions().get(b.user(a).key()));

        MessageDbRecord gone = send(a, b, new Message().content("oops"));
        // The delete identifies the message by the sent time b recorded.
        a.bridge.sendRemoteDeleteMessage(gone.dateSent(), b.me().aci(), null).get();
        assertTrue(b.next(MessageRecord.class).message().deleted());

        // The call returns a positive value. b then reports a user update, and both sides end with
        // timer 30 and equal timer versions.
        assertTrue(a.bridge.sendModifyUserTimerMessage(channel(a, b), 30) > 0);
        b.next(io.pelvilin.equation.user.UserRecord.class);
        assertEquals(30, b.db().getRecipientData().findByKey(channel(b, a)).expireMessages());
        assertEquals(a.db().getRecipientData().findByKey(channel(a, b)).expireTimerVersion(),
                b.db().getRecipientData().findByKey(channel(b, a)).expireTimerVersion());

        a.bridge.sendCallMessage(a.user(b), CallMessage.newBuilder()
                .setOffer(CallMessage.Offer.newBuilder().setId(7)).build());
        assertEquals(7, b.next(Peer.Call.class).message().getOffer().getId());
    }

    @Test
    void readReceiptsAreSentOnlyWhenEnabled() throws Exception {
        MessageDbRecord received = send(a, b, new Message().content("read me"));
        b.bridge.sendReadReceipt(List.of(received.dateSent()), a.me().aci());
        Peer.Receipt read = a.next(Peer.Receipt.class);
        assertEquals(ReceiptType.READ.getV(), read.type());
        assertEquals(List.of(received.dateSent()), read.timestamps());

        // Read receipts are switched off with Preferences(false, true). The original account is
        // restored right after sending, before a waits 3 seconds and sees no receipt.
        Account account = b.manager.getAccount();
        b.manager.setAccount(new Account(account.getUser(), new Account.Preferences(false, true)));
        b.bridge.sendReadReceipt(List.of(received.dateSent()), a.me().aci());
        b.manager.setAccount(account);
        assertNull(a.poll(Peer.Receipt.class, 3000));
    }

    @Test
    void canvasReachesThePeer() throws Exception {
        var db = a.db();
        // The canvas and its entry at version 4 exist only in a's storage before the whole canvas
        // is sent.
        CanvasKey key = db.getCanvasData().createCanvas(new CreateCanvasRequest(
                db.getChannelData().findByRecipientKey(channel(a, b)), "board"));
        db.getCanvasEntryData().insertCanvasEntry(new InsertCanvasEntryRequest(key, a.me().recipient().key(),
                "Board", "draft", List.of(), 4));
        a.bridge.sendCanvasMessage(db.getCanvasData().findByKey(key));
        CanvasDbRecord canvas = b.next(CanvasDbRecord.class);
        assertEquals("board", canvas.identifier());
        assertEquals(4, canvas.latestEntry().version());
    }

    @Test
    void storageKeysAreRequestedAtMostOnceInTenSeconds() throws Exception {
        // The handler sits on SignalBridge's class logger, so it sees the log lines of both peers'
        // bridges.
        List<String> logged = Peer.log(SignalBridge.class);
        a.bridge.requestStorageKey();
        a.bridge.requestStorageKey();
        // Two calls in a row yield only one logged success, since the second falls within ten
        // seconds of the first.
        assertEquals(1, logged.stream().filter(m -> m.endsWith("success = true")).count());
        assertTrue(logged.stream().anyMatch(m -> m.startsWith("We got a request to get Keys")));
    }

    @Test
    void nullMessageMakesThePeerArchiveItsSession() throws Exception {
        SignalProtocolAddress ours = new SignalProtocolAddress(a.me().aci().toServiceIdString(), 1);
        // Depends on b already holding a sending session with a's device 1 from earlier exchanges.
        assertTrue(b.manager.getAciStore().loadSession(ours).hasSenderChain());
        a.bridge.sendNullMessage(new SignalServiceAddress(b.me().aci()));
        // Checks b's session every 200 ms for up to 60 seconds before the final assertion.
        long end = System.currentTimeMillis() + 60_000;
        while (b.manager.getAciStore().loadSession(ours).hasSenderChain() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertFalse(b.manager.getAciStore().loadSession(ours).hasSenderChain());
        // A message from b still reaches a after the archive.
        b.bridge.sendMessage(channel(b, a), new Message().content("back")).get();
        assertEquals("back", a.next(MessageRecord.class).message().body());
    }
}
