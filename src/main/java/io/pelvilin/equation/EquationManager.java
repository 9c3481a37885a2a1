/*
 * Central hub for one account's local client. It creates the data directory and SQLite-backed
 * storage, holds a single in-memory protocol store, and hands shared services to the bridge and
 * the processors that handle incoming traffic. Incoming envelopes are decrypted in mydecrypt under
 * a lock on the protocol store. Callers then route sync messages to SyncMessageProcessor and call
 * messages to the registered MessagingClient. createSignalBridge must run before
 * getMessageContentProcessor, since that getter reads the bridge field, and setAccount must run
 * before GroupService is used, because the inner services read this instance's storage and
 * account.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.thread.ThreadKey;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.*;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.logging.*;
import org.signal.libsignal.protocol.*;
import org.signal.libsignal.protocol.groups.*;
import org.signal.libsignal.protocol.message.*;
import org.signal.libsignal.protocol.util.KeyHelper;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.*;
import org.whispersystems.signalservice.api.crypto.*;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage.Quote;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class EquationManager {

    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());

    /**
     * Attachment directory beneath the data directory; only the path is resolved here, and the
     * constructor does not create the directory.
     */
    public final Path SIGNAL_FX_ATTACHMENT_DIR;
    private final SqliteStorageBean storage;
    private final NetworkMonitor networkMonitor = new NetworkMonitor();
    /**
     * Protocol store built with a freshly generated identity key pair and registration id, so each
     * new EquationManager starts with a new identity; mydecrypt also uses it as its lock.
     */
    private final WaveStore waveStore = new WaveStore(IdentityKeyPair.generate(), KeyHelper.generateRegistrationId(false));
    private final UserService userService;
    private final StoryService storyService = new StoryService();
    private final GroupService groupService = new GroupService();
    private final ThreadService threadService = new ThreadService();
    private final MessageCollector messageCollector = new MessageCollector();
    private final SyncMessageProcessor syncMessageProcessor;
    /**
     * Null until createSignalBridge runs; getSignalBridge and getMessageContentProcessor depend on
     * it.
     */
    private SignalBridge signalBridge;
    /**
     * Volatile so that a value stored by setAccount is seen by any thread that reads it
     * afterwards; null until setAccount is called.
     */
    private volatile Account account;

    /**
     * Creates dataDir and any missing parents before the database file equation.db is opened
     * inside it; UserService and SyncMessageProcessor are built last because they need the storage
     * and this instance.
     */
    public EquationManager(Path dataDir) throws IOException {
        Files.createDirectories(dataDir);
        SIGNAL_FX_ATTACHMENT_DIR = dataDir.resolve("attachments");
        storage = new SqliteStorageBean(dataDir.resolve("equation.db"));
        userService = new UserService(storage);
        syncMessageProcessor = new SyncMessageProcessor(this);
    }

    /**
     * Replaces any earlier bridge; the protocol store is passed as a supplier that always returns
     * the same WaveStore instance.
     */
    public SignalBridge createSignalBridge(Map<String, Object> config) throws IOException {
        signalBridge = new SignalBridge(this, config, () -> waveStore, storyService, userService);
        return signalBridge;
    }

    public SignalBridge getSignalBridge() {
        return signalBridge;
    }

    public SqliteStorageBean getSqliteStorageBean() {
        return storage;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Returns the single WaveStore, which serves as the ACI protocol store.
     */
    public WaveStore getAciStore() {
        return waveStore;
    }

    public UserService getUserService() {
        return userService;
    }

    public GroupService getGroupService() {
        return groupService;
    }

    public ThreadService getThreadService() {
        return threadService;
    }

    public MessageCollector getMessageCollector() {
        return messageCollector;
    }

    /**
     * Throws NullPointerException if createSignalBridge has not run yet.
     */
    public MessageContentProcessor getMessageContentProcessor() {
        return signalBridge.getMessageContentProcessor();
    }

    /**
     * Decrypts one envelope according to its type: pre-key and regular ciphertext go through a
     * one-to-one session cipher, sender-key messages go through the group cipher, and plaintext
     * content only has its padding removed. On any failure, including an unknown type or
     * unparsable content, it logs the error and returns null.
     */
    public SignalServiceCipherResult mydecrypt(SignalServiceEnvelope envelope) {
        Envelope env = envelope.getEnvelope();
        byte[] bytes = env.getContent().toByteArray();
        var source = new SignalProtocolAddress(env.getSourceServiceId(), env.getSourceDevice());
        try {
            // Holding the store lock makes session updates, sender-key updates and the
            // distribution-message step below atomic with respect to other decryptions on this
            // manager.
            synchronized (waveStore) {
                byte[] plain = switch (env.getType()) {
                    case PREKEY_BUNDLE -> new SessionCipher(waveStore, source).decrypt(new PreKeySignalMessage(bytes));
                    case CIPHERTEXT -> new SessionCipher(waveStore, source).decrypt(new SignalMessage(bytes));
                    case SENDERKEY_MESSAGE -> new GroupCipher(waveStore, source).decrypt(bytes);
                    case PLAINTEXT_CONTENT -> stripPadding(new PlaintextContent(bytes).getBody());
                    default -> throw new IllegalArgumentException("Can't decrypt envelope type " + env.getType());
                };
                Content content = Content.parseFrom(plain);
                // A sender-key distribution message carried in the content is stored, so later
                // SENDERKEY_MESSAGE envelopes from this sender can be decrypted.
                if (content.hasSenderKeyDistributionMessage()) {
                    new GroupSessionBuilder(waveStore).process(source,
                            new SenderKeyDistributionMessage(content.getSenderKeyDistributionMessage().toByteArray()));
                }
                // The sender service id is parsed from the envelope; an unparsable id throws, ends
                // in the catch below, and the method returns null.
                return new SignalServiceCipherResult(content, new EnvelopeMetadata(
                        ServiceId.parseFromString(env.getSourceServiceId()), null, env.getSourceDevice()));
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Couldn't decrypt envelope from " + source, ex);
            return null;
        }
    }

    /**
     * Skips trailing zero bytes back to the last non-zero byte; if that byte is 0x80, the array is
     * cut just before it. Example: {0x41, 0x42, 0x80, 0, 0} scans i from 4 down to 2, finds 0x80
     * and returns {0x41, 0x42}. Input without the marker, and an empty array, come back unchanged.
     */
    private static byte[] stripPadding(byte[] b) {
        int i = b.length - 1;
        while (i > 0 && b[i] == 0) {
            i--;
        }
        return i >= 0 && b[i] == (byte) 0x80 ? Arrays.copyOf(b, i) : b;
    }

    public void processSyncMessage(Envelope envelope, SyncMessage syncMessage, UserRecord sender,
            RecipientRecord channel) {
        syncMessageProcessor.processSyncMessage(syncMessage, sender);
    }

    /**
     * A call message is forwarded only if a client is set and its timestamp is at most 60 000 ms
     * before now; a message 61 s old is dropped. A future timestamp gives a negative difference
     * and always passes.
     */
    public void processCallMessage(Content content, UserRecord sender, int deviceId, long timestamp) {
        MessagingClient client = getMessageContentProcessor().getMessagingClient();
        if (client != null && System.currentTimeMillis() - timestamp <= 60_000) {
            client.gotCallMessage(sender, deviceId, content.getCallMessage());
        }
    }

    /**
     * Derives the group identifier from the context's master key through the zkgroup secret params
     * and looks up the stored group. An invalid master key is rethrown as
     * IllegalArgumentException; an unknown group gives an empty Optional.
     */
    public Optional<RecipientRecord> getGroupRecipient(GroupContextV2 ctx) {
        try {
            return storage.getGroupData().getGroupByGroupIdentifier(GroupSecretParams.deriveFromMasterKey(
                    new GroupMasterKey(ctx.getMasterKey().toByteArray())).getPublicParams().getGroupIdentifier())
                    .map(GroupRecord::recipient);
        } catch (InvalidInputException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Creates a group stored under the raw master key, with null as the second argument, and
     * returns its recipient; SyncMessageProcessor calls this when getGroupRecipient finds nothing.
     */
    public RecipientRecord createGroupRecipient(GroupContextV2 ctx) {
        return storage.getGroupData().createGroup(ctx.getMasterKey().toByteArray(), null).recipient();
    }

    /**
     * Maps protocol style numbers 1 to 5 onto the first five BodyRange.Style constants in
     * declaration order, so 1 gives values()[0] and 3 gives values()[2]; 0 or any number above 5
     * yields null.
     */
    public static BodyRange.Style getStyleFromProto(int style) {
        return style >= 1 && style <= 5 ? BodyRange.Style.values()[style - 1] : null;
    }

    /**
     * Ranges that carry a mention ACI become mentions; all others become style ranges, whose style
     * may be null when getStyleFromProto does not recognise the number.
     */
    public static List<BodyRange> toBodyRanges(List<SignalServiceProtos.BodyRange> ranges) {
        return ranges.stream().map(r -> r.hasMentionAci()
                ? BodyRange.fromMentionAci(r.getMentionAci(), r.getStart(), r.getLength())
                : BodyRange.fromStyle(getStyleFromProto(r.getStyle().getNumber()), r.getStart(), r.getLength()))
                .toList();
    }

    /**
     * Throws NoSuchElementException when the stored user has no service id.
     */
    public ServiceId getServiceId(RecipientKey key) {
        return storage.getUserData().findByRecipientKey(key).getServiceId().orElseThrow();
    }

    /**
     * Pairs the stored message with the user record looked up from its sender key.
     */
    public MessageRecord getMessageRecordFromDb(MessageDbRecord db) {
        return new MessageRecord(db, userService.getUserByUserKey(db.senderKey()));
    }

    public MessageRecord getMessageByKey(MessageKey key) {
        return getMessageRecordFromDb(storage.getMessageData().findByKey(key));
    }

    /**
     * A positive origTimestamp marks the request as an edit: the original is looked up by the
     * author's user key and that sent timestamp, and if it is found, its key becomes the edit
     * target. The 0 passed for ordinary messages skips the lookup.
     */
    public void handleEditedMessage(long origTimestamp, RecipientKey author, InsertMessageRequest request) {
        if (origTimestamp > 0) {
            storage.getMessageData().findBySenderAndDateSent(storage.getUserData().findByRecipientKey(author).key(),
                    origTimestamp).ifPresent(m -> request.setEditTarget(m.key()));
        }
    }

    /**
     * Records the quoted message's key against the new message in the message store.
     */
    public void storeQuoteInfo(MessageKey key, MessageKey quoted, Quote quote) {
        storage.getMessageData().setQuote(key, quoted);
    }

    public class GroupService {

        /**
         * Copies the member set and removes the account's own user key, so the result holds every
         * other member; it throws if setAccount has not been called, because account is then null.
         */
        public Set<UserKey> getOtherGroupUsers(GroupRecord group) {
            Set<UserKey> answer = new HashSet<>(group.members());
            answer.remove(account.getUser().key());
            return answer;
        }
    }

    public class ThreadService {

        /**
         * The thread id serves as the key id of the thread's root message.
         */
        public MessageDbRecord getCurrentRoot(ThreadKey threadKey) {
            return storage.getMessageData().findByKey(new MessageKey(threadKey.id()));
        }
    }

    public class MessageCollector {

        /**
         * Asks the message store to delete expired messages, passing the current time as the
         * cutoff.
         */
        public void trigger() {
            storage.getMessageData().deleteExpired(System.currentTimeMillis());
        }
    }
}
