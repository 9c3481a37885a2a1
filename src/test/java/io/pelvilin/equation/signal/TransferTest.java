/*
 * Runs a full device-transfer import against a Peer. It builds a backup frame stream holding
 * account data, self, a blocked contact, a group with that contact, and one text message. It
 * encrypts the stream with BackupStreamTest.encryptBackup and PUTs the archive's file URI to the
 * peer's server. A transfer with a wrong backup key must throw IOException before the right key
 * imports the data. The test then checks the user record, the contact's blocked flag, the message
 * and the group members in the database. Last, it uploads an encrypted group avatar and expects
 * the original bytes back.
 */
package io.pelvilin.equation.signal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.Peer;
import io.pelvilin.equation.user.UserRecord;
import java.io.*;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.protocol.ServiceId.Aci;
import org.signal.libsignal.zkgroup.groups.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.GroupAttributeBlob;
import org.whispersystems.signalservice.internal.backup.BackupProtos.*;

class TransferTest {

    /**
     * JUnit injects a fresh temporary directory for the test, and both the Peer and the encrypted
     * archive are placed in it.
     */
    @TempDir
    Path dir;

    /**
     * Returns length random bytes, used here for keys and avatar content.
     */
    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    @Test
    void transferredBackupIsImportedAndGroupAvatarDecrypted() throws Exception {
        // try-with-resources calls close on the Peer even when an assertion throws.
        try (Peer peer = new Peer(dir, true)) {
            Aci me = peer.me().aci();
            Aci friend = new Aci(UUID.randomUUID());
            byte[] masterKey = random(32);
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            // BackupInfo comes first as its own length-delimited message. Each Frame follows, also
            // length-delimited, so a reader can parse them one after another from one stream.
            BackupInfo.newBuilder().setVersion(1).build().writeDelimitedTo(frames);
            ByteString friendAci = ByteString.copyFrom(friend.toServiceIdBinary());
            // Recipient ids link the frames: chat 10 points at recipient 2, the contact, and the
            // chat item sits in chat 10 with author 2. The group's only member ACI is that same
            // contact.
            for (Frame.Builder frame : List.of(
                    Frame.newBuilder().setAccount(AccountData.newBuilder().setReadReceipts(true)),
                    Frame.newBuilder().setRecipient(Recipient.newBuilder().setId(1).setSelf(Self.newBuilder())),
                    Frame.newBuilder().setRecipient(Recipient.newBuilder().setId(2).setContact(Contact.newBuilder()
                            .setAci(friendAci).setBlocked(true))),
                    Frame.newBuilder().setRecipient(Recipient.newBuilder().setId(3).setGroup(Group.newBuilder()
                            .setMasterKey(ByteString.copyFrom(masterKey)).addMemberAcis(friendAci))),
                    Frame.newBuilder().setChat(Chat.newBuilder().setId(10).setRecipientId(2)),
                    Frame.newBuilder().setChatItem(ChatItem.newBuilder().setChatId(10).setAuthorId(2).setDateSent(42)
                            .setStandardMessage(StandardMessage.newBuilder().setText(Text.newBuilder()
                                    .setBody("from the old phone")))))) {
                frame.build().writeDelimitedTo(frames);
            }
            byte[] backupKey = random(32);
            Path archive = BackupStreamTest.encryptBackup(frames.toByteArray(), backupKey, me, dir);
            // The PUT body is the archive's file URI as UTF-8 text, not the archive bytes.
            // sendRequest replaces the builder's empty body with it.
            peer.bridge.sendRequest(HttpRequest.newBuilder(URI.create(peer.bridge.getServerAddress()
                    + "/v1/devices/transfer_archive")).PUT(HttpRequest.BodyPublishers.noBody()).build(),
                    archive.toUri().toString().getBytes(StandardCharsets.UTF_8));
            // A random key derives different AES and HMAC keys, so this attempt must fail. It runs
            // first, and the correct attempt below must still succeed afterwards.
            assertThrows(IOException.class, () -> peer.bridge.requestTransfer(s -> {}, random(32), me));
            // A CopyOnWriteArrayList lets the callback append from any thread while the test reads
            // the list.
            List<String> updates = new CopyOnWriteArrayList<>();

            peer.bridge.requestTransfer(updates::add, backupKey, me);
            assertFalse(updates.isEmpty());
            // The UserRecord taken from the peer after the import must carry the ACI the backup
            // was encrypted for.
            assertEquals(me, peer.next(UserRecord.class).aci());
            SqliteStorageBean db = peer.db();
            UserDbRecord contact = db.getUserData().findByAci(friend.toServiceIdString()).orElseThrow();
            // The blocked flag set on the Contact frame must show up on the contact's recipient
            // row.
            assertTrue(db.getRecipientData().findByKey(contact.recipientKey()).blocked());
            // Sender key plus dateSent 42 identifies the single chat item built above.
            assertEquals("from the old phone", db.getMessageData().findBySenderAndDateSent(contact.key(), 42)
                    .orElseThrow().body());
            // Group params are derived from the same master key as the Group frame, so their
            // identifier matches the stored group.
            GroupSecretParams params = GroupSecretParams.deriveFromMasterKey(new GroupMasterKey(masterKey));
            // The friend is the group's only member, so the list holds just the contact's key.
            assertEquals(List.of(contact.key()), db.getGroupData().getGroupByGroupIdentifier(params.getPublicParams()
                    .getGroupIdentifier()).orElseThrow().members());

            byte[] avatar = random(100);
            // The avatar is wrapped in a GroupAttributeBlob and encrypted with the group's zkgroup
            // cipher, the form the server stores.
            byte[] encrypted = new ClientZkGroupCipher(params).encryptBlob(GroupAttributeBlob.newBuilder()
                    .setAvatar(ByteString.copyFrom(avatar)).build().toByteArray());
            peer.bridge.sendRequest(HttpRequest.newBuilder(URI.create(peer.bridge.getServerAddress()
                    + "/groups/avatar-1")).PUT(HttpRequest.BodyPublishers.noBody()).build(), encrypted);
            // Given the path used in the PUT and the group params, storeGroupAvatar must yield the
            // original 100 avatar bytes. The third argument is null in this call.
            assertArrayEquals(avatar, peer.bridge.storeGroupAvatar("groups/avatar-1", params, null).readAllBytes());
        }
    }
}
