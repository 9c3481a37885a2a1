/*
 * Feeds hand-built, already decrypted contents into one registered peer and checks what it stores
 * and reports: text with ranges, quotes and edits, typing, receipts, canvases, proxies, contacts,
 * groups, blocking and read sync. The last test uses real libsignal sessions. It decrypts a
 * pre-key message from a foreign store and checks that decryption-error and null messages archive
 * the session. The peer and database are static and shared by all tests, so stored state carries
 * over between them.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.equation.model.*;
import io.pelvilin.equation.user.Account;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.protocol.*;
import org.signal.libsignal.protocol.ServiceId.Aci;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.DecryptionErrorMessage;
import org.signal.libsignal.protocol.state.*;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;
import org.whispersystems.signalservice.api.crypto.*;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

class ReceiveTest {

    @TempDir
    static Path dir;
    static Peer a;
    static SqliteStorageBean db;
    /**
     * A new sender per test, since JUnit makes a fresh instance for each test method; blocking bob
     * in one test leaves the others unaffected.
     */
    final Aci bob = new Aci(UUID.randomUUID());

    /**
     * Registers once for the whole class, in the static temp directory.
     */
    @BeforeAll
    static void register() throws Exception {
        a = new Peer(dir, true);
        db = a.db();
    }

    @AfterAll
    static void shutdown() {
        a.close();
    }

    static void receive(Aci from, int device, Content content, long timestamp) throws Exception {
        // Skips decryption by handing over the content with sender metadata directly; the envelope
        // supplies only the timestamp.
        a.bridge.processIncomingMessage(new SignalServiceCipherResult(content, new EnvelopeMetadata(from, null, device)),
                Envelope.newBuilder().setTimestamp(timestamp).build(), false);
    }

    static void receive(Aci from, DataMessage.Builder message) throws Exception {
        // Uses the data message's own timestamp as the envelope timestamp too.
        receive(from, 1, Content.newBuilder().setDataMessage(message).build(), message.getTimestamp());
    }

    void receive(Content.Builder content) throws Exception {
        // Sends from bob's device 1 with envelope timestamp 1.
        receive(bob, 1, content.build(), 1);
    }

    static DataMessage.Builder text(String body, long timestamp) {
        return DataMessage.newBuilder().setBody(body).setTimestamp(timestamp);
    }

    @Test
    void textWithRangesAndQuoteIsStoredAndAnEditReplacesIt() throws Exception {
        receive(bob, text("first", 1000));
        MessageKey first = a.next(MessageRecord.class).message().key();
        // The mention covers characters 1 to 2 of "reply". The quote, given by sent time 1000 and
        // bob's ACI, resolves to first's key, which also becomes the reply's parent path.
        receive(bob, text("reply", 2000)
                .addBodyRanges(BodyRange.newBuilder().setStart(1).setLength(2).setMentionAci(bob.toServiceIdString()))
                .setQuote(DataMessage.Quote.newBuilder().setId(1000).setAuthorAci(bob.toServiceIdString())));
        MessageDbRecord reply = a.next(MessageRecord.class).message();
        assertEquals("reply", reply.body());
        assertEquals(1, reply.bodyRanges().size());
        assertEquals(List.of(first), reply.parentPath());
        assertEquals(first, reply.quoteKey());

        // The edit names its target by sent time 2000. The event reports the original key, and the
        // stored body is replaced.
        receive(Content.newBuilder().setEditMessage(EditMessage.newBuilder().setTargetSentTimestamp(2000)
                .setDataMessage(text("edited", 3000))));
        assertEquals(reply.key(), a.next(MessageRecord.class).message().key());
        assertEquals("edited", db.getMessageData().findByKey(reply.key()).body());
    }

    @Test
    void typingIsDroppedWhenTypingIndicatorsAreOff() throws Exception {
        Content typing = Content.newBuilder().setTypingMessage(TypingMessage.newBuilder()
                .setAction(TypingMessage.Action.STARTED)).build();
        receive(bob, 1, typing, 1);
        assertTrue(a.next(Peer.Typing.class).started());
        // Preferences(true, false) turns typing indicators off and keeps read receipts on.
        a.manager.setAccount(new Account(a.me(), new Account.Preferences(true, false)));
        receive(bob, 1, typing, 2);
        assertNull(a.poll(Peer.Typing.class, 3000));
    }

    @Test
    void deliveryReceiptUpdatesOurMessage() throws Exception {
        // Our own outgoing message goes straight into storage with sent time 5000, the value the
        // receipt names.
        InsertMessageRequest ours = new InsertMessageRequest();
        ours.setContent("ours");
        ours.setSenderKey(a.me().key());
        ours.setReceiverKey(a.manager.getUserService().getUserByServiceId(bob).recipient().key());
        ours.setTimestamp(5000);
        MessageKey key = db.getMessageData().insertMessage(ours);
        receive(Content.newBuilder().setReceiptMessage(ReceiptMessage.newBuilder()
                .setType(ReceiptMessage.Type.DELIVERY).addTimestamp(5000)));
        assertEquals(List.of(5000L), a.next(Peer.Receipt.class).timestamps());
        // The receipt's timestamp 5000 finds our message and raises its status to DELIVERY.
        assertEquals(ReceiptType.DELIVERY.getV(), db.getMessageData().findByKey(key).receiptStatus());
    }

    @Test
    void canvasVersionsAddEntriesToOneCanvas() throws Exception {
        // One builder is reused, so the second message changes only content and version under the
        // same identifier "plan".
        DataMessage.CanvasMessage.Builder canvas = DataMessage.CanvasMessage.newBuilder().setIdentifier("plan")
                .setTitle("Plan").setContent("v1").setVersion(1);
        receive(bob, DataMessage.newBuilder().setCanvasMessage(canvas));
        CanvasDbRecord first = a.next(CanvasDbRecord.class);
        receive(bob, DataMessage.newBuilder().setCanvasMessage(canvas.setContent("v2").setVersion(2)));
        CanvasDbRecord second = a.next(CanvasDbRecord.class);
        // The same identifier keeps the same canvas, and version 2 becomes its latest entry.
        assertEquals(first.key(), second.key());
        assertEquals("v2", second.latestEntry().body());
    }

    @Test
    void proxyAndContactMessages() throws Exception {
        receive(bob, DataMessage.newBuilder().setProxyMessage(DataMessage.ProxyMessage.newBuilder()
                .setHost("proxy.example").setPort(443).setIdentifier("p1").setRemoteId("r1")));
        // The proxy message is checked by reading its row back with SQL.
        try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT port FROM proxy WHERE host = ?")) {
            ps.setString(1, "proxy.example");
            assertEquals(443, ps.executeQuery().getInt(1));
        }
        receive(bob, DataMessage.newBuilder().addContact(DataMessage.Contact.newBuilder().setName("Carol")
                .addNumber("+15550100")));
        assertEquals("Carol", a.next(ContactRecord.class).name());
    }

    @Test
    void messageForUnknownGroupCreatesTheGroupRecipient() throws Exception {
        // A random 32-byte master key gives a group the peer has never seen.
        byte[] masterKey = new byte[32];
        new SecureRandom().nextBytes(masterKey);
        receive(bob, text("hi all", 8000).setGroupV2(GroupContextV2.newBuilder()
                .setMasterKey(ByteString.copyFrom(masterKey))));
        MessageDbRecord message = a.next(MessageRecord.class).message();
        // The message's receiver is the group recipient created when it arrived.
        assertNotNull(db.getGroupData().getGroupByRecipientKey(message.receiverKey()));
    }

    @Test
    void blockedSenderIsIgnored() throws Exception {
        // Blocking goes through bob's recipient, which getUserByServiceId creates if bob is
        // unknown.
        db.getRecipientData().setBlocked(a.manager.getUserService().getUserByServiceId(bob).recipient().key(), true);
        receive(bob, text("spam", 9000));
        assertNull(a.poll(MessageRecord.class, 3000));
    }

    @Test
    void syncReadMarksOurCopyRead() throws Exception {
        receive(bob, text("read me", 7000));
        MessageKey key = a.next(MessageRecord.class).message().key();
        // A read sync comes from our own ACI on another device and names the original sender and
        // its sent time 7000.
        receive(a.me().aci(), 2, Content.newBuilder().setSyncMessage(SyncMessage.newBuilder().addRead(
                SyncMessage.Read.newBuilder().setSenderAci(bob.toServiceIdString()).setTimestamp(7000))).build(), 7001);
        assertTrue(db.getMessageData().findByKey(key).read());
    }

    @Test
    void decryptsForeignSessionsAndArchivesThemOnNullAndDecryptionErrorMessages() throws Exception {
        WaveStore store = a.manager.getAciStore();
        SignedPreKeyRecord signed = store.loadSignedPreKeys().get(0);
        KyberPreKeyRecord kyber = store.loadKyberPreKeys().get(0);
        // A foreign in-memory store with registration id 7 builds a session to our device 1 from
        // our first signed and Kyber pre-keys, without a one-time pre-key.
        InMemorySignalProtocolStore other = new InMemorySignalProtocolStore(IdentityKeyPair.generate(), 7);
        SignalProtocolAddress me = new SignalProtocolAddress(a.me().aci().toServiceIdString(), 1);
        new SessionBuilder(other, me).process(new PreKeyBundle(store.getLocalRegistrationId(), 1,
                PreKeyBundle.NULL_PRE_KEY_ID, null, signed.getId(), signed.getKeyPair().getPublicKey(),
                signed.getSignature(), store.getIdentityKeyPair().getPublicKey(), kyber.getId(),
                kyber.getKeyPair().getPublicKey(), kyber.getSignature()));
        Content content = Content.newBuilder().setDataMessage(text("sealed", 1)).build();
        // The pre-key message is wrapped as if bob's device 2 sent it, so decryption yields the
        // plain content and bob as the sender.
        SignalServiceCipherResult result = a.manager.mydecrypt(envelope(Envelope.Type.PREKEY_BUNDLE, 2,
                new SessionCipher(other, me).encrypt(content.toByteArray())));
        assertEquals(content, result.getContent());
        assertEquals(bob, result.getMetadata().getSourceServiceId());

        SignalProtocolAddress sender = new SignalProtocolAddress(bob.toServiceIdString(), 2);
        // Encrypting from our store to bob's device 2 uses the session just created. Our store
        // cannot decrypt its own outgoing message, and mydecrypt returns null rather than
        // throwing.
        CiphertextMessage answer = new SessionCipher(store, sender).encrypt(new byte[]{1});
        assertNull(a.manager.mydecrypt(envelope(Envelope.Type.CIPHERTEXT, 3, answer)));
        // A decryption-error message for that ciphertext, with timestamp 1 and device 1, carries
        // the ratchet key our current session holds.
        DecryptionErrorMessage error = DecryptionErrorMessage.forOriginalMessage(answer.serialize(),
                answer.getType(), 1, 1);
        assertTrue(store.loadSession(sender).currentRatchetKeyMatches(error.getRatchetKey().get()));
        receive(bob, 2, Content.newBuilder().setDecryptionErrorMessage(ByteString.copyFrom(error.serialize())).build(), 2);
        // Receiving the error archives the session, so its current ratchet key no longer matches.
        assertFalse(store.loadSession(sender).currentRatchetKeyMatches(error.getRatchetKey().get()));

        // A fresh pre-key message sets up a session that can send again, which the null message
        // then archives.
        a.manager.mydecrypt(envelope(Envelope.Type.PREKEY_BUNDLE, 2, new SessionCipher(other, me).encrypt(new byte[0])));
        assertTrue(store.loadSession(sender).hasSenderChain());
        receive(bob, 2, Content.newBuilder().setNullMessage(NullMessage.getDefaultInstance()).build(), 3);
        assertFalse(store.loadSession(sender).hasSenderChain());
    }

    SignalServiceEnvelope envelope(Envelope.Type type, int device, CiphertextMessage message) {
        // Envelopes name bob as the source with the given device and carry the serialized
        // ciphertext.
        return new SignalServiceEnvelope(Envelope.newBuilder().setType(type).setSourceServiceId(bob.toServiceIdString())
                .setSourceDevice(device).setContent(ByteString.copyFrom(message.serialize())).build());
    }
}
