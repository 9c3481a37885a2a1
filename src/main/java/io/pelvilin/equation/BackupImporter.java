/*
 * Imports a backup file into local storage. importBackup opens the stream from SignalBridge with
 * the backup key and ACI, reads the BackupInfo header, then reads length-delimited frames until
 * none remain and hands each to process. Recipient frames fill maps from backup ids to local keys,
 * and later chat and chat-item frames resolve their references through those maps, so recipients
 * must come before the chats and items that name them. setEquation and setUpdates must be called
 * first, because processing uses both. All writes share one transaction on the storage connection.
 */
package io.pelvilin.equation;

import com.google.protobuf.*;
import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.user.*;
import io.pelvilin.equation.signal.*;
import io.pelvilin.equation.user.*;
import java.io.*;
import java.nio.file.*;
import java.security.*;
import java.sql.*;
import java.util.*;
import java.util.function.*;
import org.signal.libsignal.protocol.ServiceId.*;
import org.signal.libsignal.zkgroup.*;
import org.whispersystems.signalservice.internal.backup.BackupProtos.*;

public class BackupImporter {

    private final SqliteStorageBean storage;
    private final byte[] backupKey;
    private final Aci aci;
    /**
     * Backup recipient id to local recipient key, for contacts, self and groups.
     */
    private final Map<Long, RecipientKey> recipients = new HashMap<>();
    /**
     * Backup recipient id to local user key, for contacts and self only.
     */
    private final Map<Long, UserKey> users = new HashMap<>();
    /**
     * Backup chat id to the recipient key of that chat's recipient.
     */
    private final Map<Long, RecipientKey> chats = new HashMap<>();
    private EquationManager equation;
    private Consumer<String> updates;
    private int messages;

    public BackupImporter(SqliteStorageBean storage, byte[] backupKey, Aci aci) {
        this.storage = storage;
        this.backupKey = backupKey;
        this.aci = aci;
    }

    public void setEquation(EquationManager equation) {
        this.equation = equation;
    }

    public void setUpdates(Consumer<String> updates) {
        this.updates = updates;
    }

    /**
     * Auto-commit is off for the whole import, so either every frame's writes are committed or, on
     * any exception, all of them are rolled back; the earlier auto-commit mode is restored in
     * every case. Progress is reported every 100 frames. I/O errors pass through unchanged, while
     * security, parse, SQL and runtime errors are wrapped in IOException.
     */
    public void importBackup(Path path) throws IOException {
        Connection conn = storage.getConnection();
        try (InputStream in = SignalBridge.getBackupInputStream(path, backupKey, aci)) {
            boolean autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                BackupInfo.parseDelimitedFrom(in);
                int frames = 0;
                for (Frame frame; (frame = Frame.parseDelimitedFrom(in)) != null;) {
                    process(frame);
                    if (++frames % 100 == 0) {
                        updates.accept("Imported " + frames + " frames");
                    }
                }
                conn.commit();
                updates.accept("Imported " + frames + " frames: " + recipients.size() + " recipients, "
                        + chats.size() + " chats, " + messages + " messages");
            } catch (Exception ex) {
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(autoCommit);
            }
        } catch (GeneralSecurityException | InvalidInputException | InvalidServiceIdException | SQLException
                | RuntimeException ex) {
            throw new IOException(ex);
        }
    }

    private void process(Frame frame) throws InvalidServiceIdException {
        switch (frame.getItemCase()) {
            case ACCOUNT -> {
                var account = frame.getAccount();
                UserKey me = self().key();
                storage.getUserData().updateProfileKey(me, account.getProfileKey().toByteArray());
                equation.setAccount(new Account(equation.getUserService().getUserByUserKey(me),
                        new Account.Preferences(account.getReadReceipts(), account.getTypingIndicators())));
            }
            case RECIPIENT -> processRecipient(frame.getRecipient());
            case CHAT -> {
                RecipientKey recipient = recipients.get(frame.getChat().getRecipientId());
                chats.put(frame.getChat().getId(), recipient);
                // Unsigned division keeps a timer above Integer.MAX_VALUE milliseconds positive.
                // Values under 1000 ms give 0, so no expiration is stored; 86400000 ms stores
                // 86400 seconds with timer version 1.
                int seconds = Integer.divideUnsigned(frame.getChat().getExpirationTimerMs(), 1000);
                if (seconds > 0) {
                    storage.getRecipientData().updateExpiration(recipient, seconds, 1);
                }
            }
            case CHATITEM -> {
                var item = frame.getChatItem();
                // Only standard messages with text are stored; other chat items and other frame
                // kinds are skipped.
                if (item.getStandardMessage().hasText()) {
                    var request = new InsertMessageRequest();
                    request.setSenderKey(users.get(item.getAuthorId()));
                    request.setReceiverKey(chats.get(item.getChatId()));
                    request.setContent(item.getStandardMessage().getText().getBody());
                    request.setTimestamp(item.getDateSent());
                    storage.getMessageData().insertMessage(request);
                    messages++;
                }
            }
        }
    }

    private void processRecipient(Recipient recipient) throws InvalidServiceIdException {
        switch (recipient.getDestinationCase()) {
            case CONTACT -> {
                var contact = recipient.getContact();
                UserRecord user = user(contact.getAci());
                put(recipient.getId(), user);
                storage.getRecipientData().setBlocked(user.recipient().key(), contact.getBlocked());
                if (!contact.getProfileKey().isEmpty()) {
                    storage.getUserData().updateProfileKey(user.key(), contact.getProfileKey().toByteArray());
                }
            }
            // A new group is created for each group frame, and its members are resolved to users
            // by their binary ACI.
            case GROUP -> {
                var group = recipient.getGroup();
                RecipientKey key = storage.getGroupData().createGroup(group.getMasterKey().toByteArray(),
                        group.getTitle()).recipient().key();
                recipients.put(recipient.getId(), key);
                for (ByteString member : group.getMemberAcisList()) {
                    storage.getGroupData().addMember(key, user(member).key());
                }
            }
            case SELF -> put(recipient.getId(), self());
        }
    }

    private UserRecord self() {
        return equation.getUserService().getUserByServiceId(aci);
    }

    /**
     * Throws InvalidServiceIdException when the bytes are not a valid ACI.
     */
    private UserRecord user(ByteString aciBytes) throws InvalidServiceIdException {
        return equation.getUserService().getUserByServiceId(Aci.parseFromBinary(aciBytes.toByteArray()));
    }

    private void put(long id, UserRecord user) {
        recipients.put(id, user.recipient().key());
        users.put(id, user.key());
    }
}
