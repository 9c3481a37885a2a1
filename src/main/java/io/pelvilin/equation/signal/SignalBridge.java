/*
 * Connects the app's SQLite storage and its MessagingClient to the Signal service, for both
 * incoming and outgoing traffic. The constructor builds a real or fake NetworkAPI from the config
 * map and waits up to 30 seconds for the identified, unidentified and storage clients and a sender
 * to exist. After startListening, one thread per pipe reads envelopes, decrypts them, batches
 * database commits until the backlog drains, and routes each decrypted Content to the sync, data,
 * canvas, proxy, typing, receipt, call, edit, null-message and decryption-error handlers. Outgoing
 * sends first store a message row, then build a protobuf DataMessage from it and upload
 * attachments. The send itself runs asynchronously and marks the row SENT on success, while static
 * helpers verify and decrypt transfer backups (a trailing HMAC-SHA256, AES-CBC with a leading IV,
 * then gzip).
 */
package io.pelvilin.equation.signal;

import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.NetworkClient.WsStatus;
import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.InsertCanvasEntryRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.proxy.ProxyRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.thread.ThreadKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.BackupImporter;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.MessageContentProcessor;
import io.pelvilin.equation.NetworkMonitor;
import io.pelvilin.equation.StoryService;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.attachment.SignalServiceAttachment;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.groups.ClientZkOperations;
import io.pelvilin.equation.groups.GroupsV2Operations;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.DummySignalSender;
import io.pelvilin.equation.net.FakeNetworkAPI;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.NetworkConfiguration;
import io.pelvilin.equation.net.SignalSender;
import io.pelvilin.equation.proxy.QuicServerTransport;
import io.pelvilin.equation.registration.AccountRegistration;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.SignalServiceProtoUtil;
import io.pelvilin.equation.util.UnidentifiedAccessUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ServiceId.Aci;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.message.DecryptionErrorMessage;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.Curve;
import org.whispersystems.signalservice.api.crypto.EnvelopeMetadata;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.messages.SendMessageResult.IdentityFailure;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage.Builder;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage.CanvasMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage.ProxyMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage.Quote;
import org.whispersystems.signalservice.internal.SignalServiceProtos.EditMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.GroupContextV2;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Read;

/**
 * Most send methods assume that sender and the pipes are non-null; the constructor guarantees this
 * by blocking until createMessagePipes has finished, and it throws instead of returning a
 * half-built instance.
 */
public class SignalBridge {

    private static final Logger LOG = Logger.getLogger(SignalBridge.class.getName());

    /**
     * Public and non-final, so other code can read or replace it at runtime; nothing in this class
     * reads it.
     */
    public static String SIGNAL_USER_AGENT = "Signal-Desktop/8.3.0 Linux";

    /**
     * Base64 text of an EC public key; getCertificateValidator decodes it together with the second
     * root, and sender certificates signed under either key are accepted.
     */
    static String UNIDENTIFIED_SENDER_TRUST_ROOT_1 = "BXu6QIKVz5MA8gstzfOgRQGqyLqOwNKHL6INkv3IHWMF";

    static String UNIDENTIFIED_SENDER_TRUST_ROOT_2 = "BUkY0I+9+oPgDCn4+Ac6Iu813yvqkDr/ga8DzLxFxuk6";

    /**
     * Public, non-final Base64 text that is not read anywhere in this class.
     */
    public static String ZKGROUP_SERVER_PUBLIC_PARAMS = "AMhf5ywVwITZMsff/eCyudZx9JDmkkkbV6PInzG4p8x3VqVJSFiMvnvlEKWuRob/1eaIetR31IYeAbm0NdOuHH8Qi+Rexi1wLlpzIo1gstHWBfZzy1+qHRV5A4TqPp15YzBPm0WSggW6PbSn+F4lf57VCnHF7p8SvzAA2ZZJPYJURt8X7bbg+H3i+PEjH9DXItNEqs2sNcug37xZQDLm7X36nOoGPs54XsEGzPdEV+itQNGUFEjY6X9Uv+Acuks7NpyGvCoKxGwgKgE5XyJ+nNKlyHHOLb6N1NuHyBrZrgtY/JYJHRooo5CEqYKBqdFnmbTVGEkCvJKxLnjwKWf+fEPoWeQFj5ObDjcKMZf2Jm2Ae69x+ikU5gBXsRmoF94GXTLfN0/vLt98KDPnxwAQL9j5V1jGOY8jQl6MLxEs56cwXN0dqCnImzVH3TZT1cJ8SW1BRX6qIVxEzjsSGx3yxF3suAilPMqGRp4ffyopjMD1JXiKR2RwLKzizUe5e8XyGOy9fplzhw3jVzTRyUZTRSZKkMLWcQ/gv0E4aONNqs4P+NameAZYOD12qRkxosQQP5uux6B2nRyZ7sAV54DgFyLiRcq1FvwKw2EPQdk4HDoePrO/RNUbyNddnM/mMgj4FW65xCoT1LmjrIjsv/Ggdlx46ueczhMgtBunx1/w8k8V+l8LVZ8gAT6wkU5J+DPQalQguMg12Jzug3q4TbdHiGCmD9EunCwOmsLuLJkz6EcSYXtrlDEnAM+hicw7iergYLLlMXpfTdGxJCWJmP4zqUFeTTmsmhsjGBt7NiEB/9pFFEB3pSbf4iiUukw63Eo8Aqnf4iwob6X1QviCWuc8t0LUlT9vALgh/f2DPVOOmR0RW6bgRvc7DSF20V/omg+YBw==";

    private final EquationManager waveManager;
    /**
     * Reassigned together with the three NetworkClient fields each time createMessagePipes runs
     * its task, which happens in the constructor and again after a backup import in
     * requestTransfer.
     */
    private SignalSender sender;
    private NetworkClient authenticatedPipe;
    private NetworkClient unauthenticatedPipe;
    private NetworkClient storageClient;
    /**
     * Taken once from the ACI store in the constructor; the NetworkAPI and every SignalSender
     * created later share this same provider.
     */
    private CredentialsProvider credentialsProvider;
    /**
     * The single lock instance that is passed to every SignalSender this bridge creates, so
     * senders built before and after a pipe rebuild share it.
     */
    private final LockImpl lock;
    private final SignalServiceDataStore rootStore;
    private final WaveStore aciStore;
    private final StoryService storyService;
    private final UserService userService;
    private final SqliteStorageBean sqliteStorageBean;
    private final MessageContentProcessor mcp;
    private final SyncMessageProcessor syncMessageProcessor;
    private NetworkConfiguration networkConfiguration;
    private final NetworkAPI networkAPI;
    private final GroupsV2Operations groupsV2Operations;
    /**
     * Holds in-flight direct-send futures so that shutdown can fail them. Only sendSignalMessage
     * adds entries; group sends are not tracked. A CopyOnWriteArrayList is used because entries
     * are added on the caller's thread, removed on executor threads and iterated by shutdown.
     */
    private final List<CompletableFuture> futures = new CopyOnWriteArrayList<>();

    /**
     * The client that is called for incoming messages.
     */
    private MessagingClient waveClient;
    /**
     * Use for sending out messages from a separate thread.
     */
    final ExecutorService messageExecutorService = Executors.newFixedThreadPool(2);
    private final MessageAnalyzer messageAnalyzer;
    /**
     * The raw settings map; this class reads only the "fakeNetworkApi" key itself and hands the
     * whole map to NetworkConfiguration.
     */
    private final Map<String, Object> config;

    /**
     * Initialisation runs in dependency order. The ACI store yields the credentials provider, the
     * provider and configuration build the NetworkAPI, and the NetworkAPI is needed before the
     * pipes can be created. A timeout while creating the pipes aborts construction with an
     * IOException.
     */
    public SignalBridge(EquationManager waveManager,
            Map<String, Object> config,
            SignalServiceDataStore rootStore,
            StoryService storyService, UserService userService)
            throws IOException {
        this.waveManager = waveManager;
        this.rootStore = rootStore;
        this.storyService = storyService;
        this.userService = userService;
        this.config = config;
        LOG.info("Create SignalBridge with config " + config);

        sqliteStorageBean = waveManager.getSqliteStorageBean();
        // The QUIC proxy transport is started only when the stored preference is true. If it fails
        // to start, the error is only logged and construction continues without it.
        if (sqliteStorageBean.preference().getBoolean("proxyserver.enabled", false)) {
            QuicServerTransport quicServerTransport = new QuicServerTransport();
            try {
                quicServerTransport.startProcessing();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            LOG.info("Proxy started, continue initializing SignalBridge");
        } else {
            LOG.info("No proxy, continue initializing SignalBridge");
        }

        // The cast requires the root store's ACI store to be a WaveStore; any other store type
        // makes construction fail with a ClassCastException.
        aciStore = (WaveStore) rootStore.aci();

        credentialsProvider = aciStore.getCredentialsProvider();

        lock = new LockImpl();
        // The processor gets a reference back to this bridge, so the two objects point at each
        // other from this moment on.
        mcp = new MessageContentProcessor(sqliteStorageBean, waveManager, storyService, this);
        syncMessageProcessor = new SyncMessageProcessor(waveManager);

        networkConfiguration = createNetworkConfiguration();
        // Boolean.TRUE.equals treats a missing key, or any value other than Boolean TRUE (for
        // example the String "true"), as false and selects the real NetworkAPI.
        if (Boolean.TRUE.equals(config.get("fakeNetworkApi"))) {
            networkAPI = new FakeNetworkAPI(Optional.of(credentialsProvider), networkConfiguration,
                    waveManager.getNetworkMonitor());
        } else {
            networkAPI = new NetworkAPI(Optional.of(credentialsProvider), networkConfiguration,
                    waveManager.getNetworkMonitor());
        }
        CompletableFuture<Void> createPipes = createMessagePipes();
        try {
            // createMessagePipes itself waits for connectivity, so a device offline for more than
            // 30 seconds fails construction. The timeout does not cancel the background task,
            // which can still assign the fields later.
            createPipes.get(30, TimeUnit.SECONDS);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IOException("Couldn't create pipes within 30 seconds");
        }

        // Built after the pipes and used by storeGroupAvatar to decrypt group avatars with a
        // group's secret params.
        groupsV2Operations = new GroupsV2Operations(ClientZkOperations.create(networkConfiguration), 1000);
        this.messageAnalyzer = new MessageAnalyzer(waveManager);
    }

    /**
     * Time in milliseconds of the last accepted createMessagePipes call, used by its one-second
     * guard.
     */
    long networkLastTried = 0;
    /**
     * If this is called within 1000 ms of the previous accepted call, it returns an already
     * completed future and creates nothing. Callers waiting on it then continue with whatever
     * clients were set before. Example: constructor at t=0 and requestTransfer at t=600 ms, so the
     * second call rebuilds nothing.
     */
    private CompletableFuture<Void> createMessagePipes() {
        if (System.currentTimeMillis() - networkLastTried < 1000) {
            LOG.severe("Requested to recreate network, but we tried less than a second ago");
            Thread.dumpStack();
            return CompletableFuture.completedFuture(null);
        }
        networkLastTried = System.currentTimeMillis();
        // runAsync without an executor runs the task on the common ForkJoin pool, so the caller's
        // thread only waits if it calls get on the result.
        return CompletableFuture.runAsync(() -> {
            NetworkMonitor networkMonitor = waveManager.getNetworkMonitor();
            // When offline, the task blocks on a one-count latch. Only a callback carrying true
            // releases it; callbacks carrying false leave it waiting.
            if (!networkMonitor.networkStatus) { // we don't have network yet
                CountDownLatch cdl = new CountDownLatch(1);
                Consumer<Boolean> callback = (connected) -> {
                    if (connected) {
                        cdl.countDown();
                    }
                };
                networkMonitor.addNetworkListener(callback);
                try {
                    cdl.await();
                    networkMonitor.removeNetworkListener(callback);
                } catch (InterruptedException ex) { // TODO probably can move on?? Shouldn't happen...
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
            // The clients are read only after connectivity is confirmed, and all four fields are
            // replaced together within this task.
            authenticatedPipe = networkAPI.getIdentifiedClient();
            unauthenticatedPipe = networkAPI.getUnidentifiedClient();
            storageClient = networkAPI.getStorageClient();
            // In sender test mode a DummySignalSender is built with exactly the same arguments as
            // the real sender.
            sender = networkConfiguration.isSenderTestMode() ? new DummySignalSender(networkAPI, credentialsProvider,
                    rootStore, lock) : new SignalSender(networkAPI, credentialsProvider, rootStore, lock);
        });
    }

    public SignalSender getSignalSender() {
        return sender;
    }

    private NetworkConfiguration createNetworkConfiguration() {
        return NetworkConfiguration.createNetworkConfiguration(config);
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    public String getServerAddress() {
        return networkAPI.getServerAddress();
    }

    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        return networkAPI.sendRequest(request, payload);
    }

    public void setMessagingClient(MessagingClient client) {
        this.waveClient = client;
        mcp.setMessagingClient(client);
    }

    public NetworkAPI getNetworkAPI() {
        return networkAPI;
    }

    public MessageAnalyzer getMessageAnalyzer() {
        return messageAnalyzer;
    }

    /**
     * Builds a new validator on every call from the two Base64 trust roots, decoding each from
     * offset 0. A key that fails to decode is rethrown as an unchecked RuntimeException.
     */
    public static CertificateValidator getCertificateValidator() {
        try {
            ECPublicKey unidentifiedSenderTrustRoot1 = Curve.decodePoint(Base64.getDecoder().decode(UNIDENTIFIED_SENDER_TRUST_ROOT_1),
                    0);
            ECPublicKey unidentifiedSenderTrustRoot2 = Curve.decodePoint(Base64.getDecoder().decode(
                    UNIDENTIFIED_SENDER_TRUST_ROOT_2), 0);
            return new CertificateValidator(List.of(unidentifiedSenderTrustRoot1, unidentifiedSenderTrustRoot2));
        } catch (InvalidKeyException ex) {
            throw new RuntimeException("Error creating certificateValidator", ex);
        }
    }

    public MessageContentProcessor getMessageContentProcessor() {
        return mcp;
    }

    /**
     * Starts one reader thread per pipe, identified first. If the identified pipe is null, the
     * IOException also skips the unidentified pipe, and the failure is only logged.
     */
    public void startListening() {
        LOG.info("Start startlistening. From now on, Equation may call into Wave.");
        try {
            processMessagePipe(authenticatedPipe, "MessagePipeProcessor");
            processMessagePipe(unauthenticatedPipe, "UnidentifiedMessagePipeProcessor");
            LOG.info("Done startListening");
        } catch (IOException ex) {
            LOG.info("We can't start listening due to " + ex);
            ex.printStackTrace();
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Halting the pipes makes their reader threads see WsStatus.HALT in their catch block and
     * leave the loop. Each tracked future is then failed, so the corresponding answer future from
     * sendSignalMessage resolves to -1L. completeExceptionally has no effect on a future that has
     * already completed.
     */
    public void shutdown() {
        if (authenticatedPipe != null) {
            authenticatedPipe.halt();
        }
        if (unauthenticatedPipe != null) {
            unauthenticatedPipe.halt();
        }
        if (storageClient != null) {
            storageClient.halt();
        }
        if (sender != null) {
            sender.halt();
        }
        LOG.info(Thread.currentThread() + ", List of futures = " + futures);
        for (CompletableFuture cf : futures) {
            LOG.info("Stop " + cf);
            cf.completeExceptionally(new RuntimeException("SignalBridge halted"));
            LOG.info("Stopped " + cf);
        }
    }

    /**
     * Time in milliseconds of the last KEYS request, used by the ten-second throttle in
     * requestStorageKey.
     */
    long lastKeysRequest = 0;
    /**
     * Set by either registerAccount method; confirmRegistrationCode uses it, so one of those
     * methods has to be called first.
     */
    private AccountRegistration accountRegistration;

    // For now, use manual truststore
    // TODO: still needed?
    static {
        Security.addProvider(new BouncyCastleProvider());
        Security.setProperty("crypto.policy", "unlimited");
        try {
            Path target = Files.createTempFile("wwg", ".jks");
            InputStream res = EquationManager.class.getResourceAsStream("/wwg.jks");
            // If the resource is absent, getResourceAsStream returns null, Files.copy throws, and
            // the catch below only logs it, so the trust-store properties stay unset.
            Files.copy(res, target, StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("javax.net.ssl.trustStore", target.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // The copy is kept until the JVM exits, because the trust store may be read at any
            // later point.
            target.toFile().deleteOnExit();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Asks this account's other devices for keys through a KEYS sync request, at most once per 10
     * seconds. The stamp is updated before sending, so a failed send still blocks retries.
     * Example: calls at 0 s, 4 s and 11 s result in sends at 0 s and 11 s only.
     */
    public void requestStorageKey() throws IOException {
        if (System.currentTimeMillis() - lastKeysRequest < 10000) {
            LOG.warning("We got a request to get Keys, but we ignore since we already tried at "
                    + lastKeysRequest);
            return;
        }
        lastKeysRequest = System.currentTimeMillis();
        SyncMessage.Builder syncBuilder = SyncMessage.newBuilder();
        syncBuilder.setRequest(SyncMessage.Request.newBuilder().setType(SyncMessage.Request.Type.KEYS));
        LOG.info("Send syncMessage with a request for keys");
        SendMessageResult result = sender.sendSyncMessage(syncBuilder.build());
        LOG.info("Did send sendSyncMessage for keys, result = " + result + " and success = "
                + result.isSuccess());
    }

    /**
     * An IOException from the sender is logged and swallowed, so the caller cannot tell whether
     * the message went out; unchecked exceptions still propagate.
     */
    public void sendSyncMessage(SyncMessage syncMessage) {
        try {
            sender.sendSyncMessage(syncMessage);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Spawns a named thread that reads the pipe until it is halted. Every envelope is read,
     * analysed, decrypted and processed on that single thread, in arrival order.
     */
    void processMessagePipe(NetworkClient pipe, String name) throws IOException {
        LOG.info("Start processMessagePipe " + pipe + " named " + name);
        if (pipe == null) {
            throw new IOException("Should not start listening without valid pipe");
        }
        // While auto-commit is off, a commit happens on every 100th read.
        int messagesPerTransaction = 100;
        Thread t = new Thread(name) {
            @Override
            public void run() {
                int failures = 0;
                long msgCount = 0;
                boolean listen = true;
                // Each thread starts with auto-commit off on the connection returned by the
                // storage bean, so the queued backlog is written in batches rather than one
                // transaction per row.
                boolean autoCommit = false;
                long startTime = System.currentTimeMillis();
                try {
                    sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
                while (listen) {
                    try {
                        LOG.info("[MessagePipe] waiting for envelope...");
                        // Blocks for at most 300 seconds. A null result is treated as the signal
                        // that the queued backlog has been drained.
                        SignalServiceEnvelope envelope = pipe.read(300L, TimeUnit.SECONDS);
                        LOG.info("Envelope = " + envelope);

                        // The count also increases for null reads. Example: while not
                        // auto-committing, reads 100 and 200 each trigger a commit, whatever those
                        // reads returned.
                        msgCount++;
                        if (!autoCommit && msgCount % messagesPerTransaction == 0) {
                            LOG.info(
                                    "Still receiving past messages, commit now with " + msgCount + " messages");
                            sqliteStorageBean.getConnection().commit();
                        }
                        // A safety limit: if the backlog has not drained 15 minutes after the
                        // thread started, auto-commit is switched on anyway.
                        if (!autoCommit && System.currentTimeMillis() - startTime > 15L * 60L * 1000L) {
                            // we're doing a long import, force completion 
                            LOG.warning(
                                    "After 15 minutes, we're still not in autoCommit, hard force, msgcount= " + msgCount);
                            autoCommit = true;
                            // Under JDBC, turning auto-commit on also commits the open
                            // transaction, so rows written since the last batch commit are not
                            // lost.
                            sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                        }

                        // After the first null, auto-commit stays on for the rest of this thread's
                        // life, so later null reads only log a warning.
                        if (envelope == null) {
                            // we consumed the events, commit the changes to the DB
                            LOG.info("Got indication that queue is empty, we processed backlog with count = "
                                    + msgCount);
                            if (autoCommit) {
                                LOG.warning("We're already in autoCommit");
                            } else {
                                autoCommit = true;
                                sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                                LOG.info("DB is in autocommit now");
                            }
                            continue;
                        }
                        LOG.info(name + "[PMP] got envelope " + Objects.hashCode(envelope) + " with type = " + envelope
                                .getType() + " and source =  " + envelope.getSourceIdentifier()
                                + "or " + envelope.getSourceUuid()
                                + ", will now decrypt");
                        // All three stamps start equal, so for receipt envelopes, which skip
                        // analysis and decryption, the FINER log reports zero for both phases.
                        long s0 = System.currentTimeMillis();
                        long s1 = System.currentTimeMillis();
                        long s2 = System.currentTimeMillis();
                        // Receipt envelopes are not analysed, decrypted or processed at all on
                        // this path; only the timing log runs for them.
                        if (!envelope.isReceipt()) {
                            // Always false on this path, so every incoming message is processed
                            // without the post-quantum ratchet flag.
                            boolean hasPqRatchet = false;
                            byte[] content = envelope.getEnvelope().getContent().toByteArray();
                            LOG.info("Get message with " + content.length + " bytes and type = " + envelope
                                    .getType());

                            // Any error thrown by the analyzer is logged and printed, and
                            // decryption still goes ahead for the same envelope.
                            try {
                                messageAnalyzer.analyze(envelope);
                            } catch (Throwable t) {
                                LOG.info(
                                        "NOSIGNALMESSAGE " + t);
                                t.printStackTrace();
                            }
                            LOG.info("Our analysis is done, now decrypt");
                            s1 = System.currentTimeMillis();
                            // mydecrypt may return null; processIncomingMessage returns
                            // immediately when it does.
                            SignalServiceCipherResult cipherResult = waveManager.mydecrypt(envelope);
                            s2 = System.currentTimeMillis();
                            processIncomingMessage(cipherResult, envelope.getEnvelope(), hasPqRatchet);
                        }
                        long s3 = System.currentTimeMillis();
                        if (LOG.isLoggable(Level.FINER)) {
                            LOG.finer("[PMP] processed content in " + (s3 - s0) + " (times: analyze=" + (s1 - s0) +
                                    "; decrypt=" + (s2 - s1) + "; process=" + (s3 - s2) + ")");
                        }
                    } catch (Throwable ex) {
                        if (pipe.getWsStatus() == WsStatus.HALT) {
                            // stop listening
                            listen = false;
                            LOG.info(
                                    "NetworkClient used by " + pipe + " was closed. Stop processing this pipe.");
                        } else {
                            ex.printStackTrace();
                            System.err.println(
                                    "Despite the above exception, we continue listening.");
                            LOG.log(Level.SEVERE, "THIS SHOULD NOT HAVE HAPPENED! Investigate logs", ex);
                        }
                    }
                } // end while
                LOG.warning("We stopped listening for incoming messages.");
            }
        };
        t.start();
    }

    /**
     * Handles the decrypted parts in a fixed order: ignore check, sync, data, typing, receipt,
     * call, edit, null message, decryption error. The typing and receipt checks use return, so
     * when they are disabled every later part of the same Content is skipped as well. Example:
     * typing indicators off plus a call message means the call is never processed.
     */
    public void processIncomingMessage(SignalServiceCipherResult cipherResult, SignalServiceProtos.Envelope envelope, boolean hasPqRatchet)
            throws InvalidMessageException, IOException {
        if (cipherResult == null) {
            LOG.warning(
                    "We have a null cipherResult, could be a nosession exception which is handled. Just return now.");
            return;
        }
        Content content = cipherResult.getContent();
        EnvelopeMetadata metadata = cipherResult.getMetadata();
        // The sender's service id and device form the protocol address used by the supportsAW,
        // null-message and decryption-error branches.
        SignalProtocolAddress spa = new SignalProtocolAddress(metadata.getSourceServiceId(),
                metadata.getSourceDeviceId());
        LOG.info("Got cipherresult " + cipherResult + " with metadata = " + metadata + " and me164 = "
                + metadata.getSourceE164());
        LOG.info("servertimestamp = " + envelope.getServerTimestamp() + " and src timestamp = "
                + envelope.getTimestamp());
        LOG.finest("Content = " + content);

        SignalServiceAddress address = new SignalServiceAddress(metadata.getSourceServiceId(), metadata.getSourceE164());
        if (content != null) {
            LOG.info("Process Content " + address.getServiceId() + " and uuid = " + address
                    .getUuid());

            // A null result is only logged at this point.
            UserRecord sender = userService.getUserByServiceId(metadata.getSourceServiceId());
            if (sender == null) {
                LOG.warning("We don't know sender yet " + metadata.getSourceServiceId() + ":"
                        + metadata.getSourceDeviceId() + ":" + metadata.getSourceE164());
            }

            // Resolves to a group recipient for group traffic and to the sender otherwise; null
            // occurs only for a group typing message with an unknown group.
            RecipientRecord channelRecipient = getMessageDestination(content, sender);
            LOG.info("Sender = " + sender.key() + ", channel = " + channelRecipient);
            if (channelRecipient == null) {
                LOG.severe("Thread Recipient null! Ignore this message");
                return;
            }
            LOG.info("Got message for channelRecipientKey = " + channelRecipient.key());

            // The channel key is looked up here only so it can be logged.
            ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(channelRecipient.key());
            LOG.info("channelKey = " + channelKey);

            // If the ignore rules themselves throw, the error is logged and the message is handled
            // as not ignored.
            try {
                boolean ignoreMe = mcp.shouldIgnore(content, sender.recipient(), channelRecipient);

                if (ignoreMe) {
                    LOG.warning("IGNORE message from " + sender.aci());
                    return;
                } else {
                    LOG.info("dont ignore message from " + sender.aci());
                }
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error checking ignore rules", t);
                t.printStackTrace();
            }

            if (content.hasSyncMessage()) {
                LOG.info("[MessagePipe] envelope has syncmessage");
                SyncMessage syncMessage = content.getSyncMessage();
                // Sync messages go to the manager rather than the content processor, with the same
                // resolved destination.
                waveManager.processSyncMessage(envelope, syncMessage, sender, channelRecipient);
            }

            if (content.hasDataMessage()) {
                DataMessage dataMessage = content.getDataMessage();
                // Records per device address that the sender announced AW support.
                if (dataMessage.hasSupportsAW()) {
                    aciStore.supportsAW(spa);
                }
                // Exactly one handler runs per data message: canvas first, then proxy, and only
                // otherwise normal data-message processing.
                if (dataMessage.hasCanvasMessage()) {
                    processCanvasMessage(channelRecipient.key(), sender, dataMessage);
                } else {
                    if (dataMessage.hasProxyMessage()) {
                        processProxyMessage(dataMessage);
                    } else {
                        mcp.processDataMessage(envelope, content.getDataMessage(), sender, channelRecipient, hasPqRatchet);
                    }
                }
            }

            if (content.hasTypingMessage()) {
                LOG.info("[MessagePipe] envelope has typingmessage");
                // Typing messages are read only if this account sends typing indicators itself.
                if (!waveManager.getAccount().getPreferences().typingIndicators()) {
                    LOG.info("We don't send typing indicators, so we shouldn't read them either.");
                    return;
                }
                mcp.processTypingMessage(content.getTypingMessage(),
                        sender.recipient().key(), channelRecipient.key());
            }
            if (content.hasReceiptMessage()) {
                // The read-receipt preference gates every receipt message, whatever its receipt
                // type.
                if (!isReadReceiptsEnabled()) {
                    LOG.info("We don't have readReceipts enabled, ignore this message.");
                    return;
                }
                LOG.info("[MessagePipe] envelope has receiptmessage.");
                mcp.processReceiptMessage(content.getReceiptMessage(),
                        envelope.getTimestamp(), sender.recipient().key());
            }
            if (content.hasCallMessage()) {
                long timediff = System.currentTimeMillis() - envelope.getTimestamp();
                // Example: a call message 90,000 ms old is logged as old and is still passed on
                // with its original envelope timestamp.
                if (timediff > 60_000) { // 1 minute?
                    LOG.info("Storing but not processing old call offer mesage, elapsed time = " + timediff);
                }
                waveManager.processCallMessage(content, sender, metadata.getSourceDeviceId(), envelope.getTimestamp());
            }

            if (content.hasEditMessage()) {
                LOG.info("We have an edit message");
                // The target sent timestamp marks this data message as a replacement for the
                // earlier message sent at that time.
                mcp.processDataMessage(envelope, content.getEditMessage().getDataMessage(), sender, channelRecipient, content.getEditMessage()
                        .getTargetSentTimestamp(), hasPqRatchet);
            }
            // Archiving the session and clearing the sender-key sharing for this device means the
            // next send has to set up a new session and distribute the sender key again.
            if (content.hasNullMessage()) {
                int id = cipherResult.getMetadata().getSourceDeviceId();
                LOG.info("Process incoming nullmessage, id = " + id + " and spa = " + spa);
                waveManager.getAciStore().archiveSession(spa);
                waveManager.getAciStore().clearSenderKeySharedWith(List.of(spa));
            }
            // Parses the reported error and archives the session with the sending device when that
            // session's current ratchet key equals the one in the error, so the next exchange
            // starts a new session.
            if (content.hasDecryptionErrorMessage()) {
                LOG.info("Content has a decriptionErrorMessage");
                try {
                    DecryptionErrorMessage dem = new DecryptionErrorMessage(content.getDecryptionErrorMessage()
                            .toByteArray());
                    ECPublicKey ecp = dem.getRatchetKey().get();
                    LOG.info("DeviceId = " + dem.getDeviceId() + " and timestamp = " + dem.getTimestamp() + " and dem = " + dem);
                    List<Integer> ids = waveManager.getAciStore().getSubDeviceSessions(address.getServiceId()
                            .toServiceIdString());
                    for (Integer id : ids) {
                        SessionRecord sessionRecord = waveManager.getAciStore().loadSession(spa);
                        boolean matches = sessionRecord.currentRatchetKeyMatches(ecp);
                        LOG.info("MATCHES " + id + "? " + matches);
                        if (matches) {
                            LOG.info("Archive session " + spa);
                            waveManager.getAciStore().archiveSession(spa);
                        }
                    }
                } catch (InvalidKeyException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Requires setMessagingClient to have been called; the converted record is handed straight to
     * the client.
     */
    public void processContactMessage(DataMessage.Contact contact) {
        LOG.info("We got a contact message");
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Contact = " + contact);
        }
        ContactRecord contactRecord = ContactRecord.create(contact);
        this.waveClient.gotContactRecord(contactRecord);
    }

    /**
     * Finds the canvas in the channel by its identifier, creating one if none matches, then adds a
     * new entry and notifies the client with the reloaded canvas. Example: identifier X is not in
     * the channel, so a canvas X is created and the entry with the message's version is stored in
     * it.
     */
    public void processCanvasMessage(RecipientKey rKey, UserRecord sender, DataMessage dataMessage) {
        LOG.info("Need to update canvas for recipient " + rKey);
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(rKey);
        CanvasMessage canvasMessage = dataMessage.getCanvasMessage();
        List<SignalServiceProtos.BodyRange> bodyRangesList = canvasMessage.getBodyRangesList();
        List<BodyRange> bodyRanges = new ArrayList<>();
        for (SignalServiceProtos.BodyRange bodyRange : bodyRangesList) {
            // A range carrying a mention keeps its ACI. Any other range has its proto style number
            // mapped to the local style enum, with start and length copied unchanged.
            if (bodyRange.hasMentionAci()) {
                bodyRanges.add(BodyRange.fromMentionAci(bodyRange.getMentionAci(), bodyRange.getStart(), bodyRange.getLength()));
            } else {
                BodyRange.Style style = EquationManager.getStyleFromProto(bodyRange.getStyle()
                        .getNumber());
                bodyRanges.add(BodyRange.fromStyle(style, bodyRange.getStart(), bodyRange.getLength()));
            }
        }
        List<CanvasDbRecord> existingCanvases = sqliteStorageBean.getCanvasData().getByChannel(channelKey);
        // findFirst picks the first stored canvas whose identifier matches, and orElseGet only
        // creates a canvas when nothing matched.
        CanvasKey canvasKey = existingCanvases.stream()
                .filter(existing -> existing.identifier().equals(canvasMessage.getIdentifier()))
                .map(CanvasDbRecord::key)
                .findFirst()
                .orElseGet(() -> {
                    LOG.info("We don't have a canvas yet. New version = " + canvasMessage.getVersion());
                    CreateCanvasRequest createCanvasRequest = new CreateCanvasRequest(channelKey, canvasMessage.getIdentifier());
                    return sqliteStorageBean.getCanvasData().createCanvas(createCanvasRequest);

                });
        InsertCanvasEntryRequest insertCanvasEntryRequest = new InsertCanvasEntryRequest(canvasKey, sender
                .recipient()
                .key(), canvasMessage.getTitle(),
                canvasMessage.getContent(), bodyRanges, canvasMessage.getVersion());
        // The entry is attributed to the sender's recipient key and stores title, content, ranges
        // and version exactly as received.
        sqliteStorageBean.getCanvasEntryData().insertCanvasEntry(insertCanvasEntryRequest);
        CanvasDbRecord canvas = sqliteStorageBean.getCanvasData().findByKey(canvasKey);
        waveClient.gotCanvasUpdate(canvas);
    }

    /**
     * Stores a new proxy row for each proxy message, with the first record component set to null;
     * this method does no check for duplicates.
     */
    public void processProxyMessage(DataMessage dataMessage) {
        ProxyMessage msg = dataMessage.getProxyMessage();
        ProxyRecord pr = new ProxyRecord(null, msg.getHost(), msg.getPort(), msg.getIdentifier(), msg.getRemoteId());
        sqliteStorageBean.getProxyData().createProxy(pr);
        LOG.info("Added proxy: " + pr);
    }

    public Attachment downloadAndStoreAttachmentMedia(SignalServiceAttachment ssa,
            Path destinationDir) {
        if (ssa.isStream()) {
            SignalServiceAttachmentStream stream = ssa.asStream();
            InputStream is = stream.getInputStream();
            try {
                LOG.severe("Stream attachemnt not supported!");
                int len = is.available();
                byte[] b = new byte[len];
                is.read(b);
                Path tf = Files.createTempFile("att", "");
                Files.write(tf, b);
                
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }

            return null; // TODO
        } else {
            // deprecated?
            Thread.dumpStack();
            throw new RuntimeException();
        }
    }

    /**
     * Decides where incoming content belongs, in priority order: group story with a master key,
     * group data message, edit of a group data message, group typing message, and otherwise the
     * sender. Unknown groups fall back to the sender for stories and edits, a new group recipient
     * is created for data messages, and typing messages yield null.
     */
    private RecipientRecord getMessageDestination(Content content, UserRecord sender) {
        if (content.hasStoryMessage()
                && content.getStoryMessage().hasGroup()
                && content.getStoryMessage().getGroup().hasMasterKey()) {
            return waveManager.getGroupRecipient(content.getStoryMessage().getGroup()).orElse(sender
                    .recipient());
        } else if (SignalServiceProtoUtil.hasGroupContext(content.getDataMessage())) {
            GroupContextV2 groupV2 = content.getDataMessage().getGroupV2();
            LOG.info("We have a group context");
            return waveManager.getGroupRecipient(groupV2).orElseGet(() -> waveManager.createGroupRecipient(
                    groupV2));
        } else if (content.hasEditMessage() && SignalServiceProtoUtil.hasGroupContext(content.getEditMessage().getDataMessage())) {
            return waveManager.getGroupRecipient(content.getEditMessage()
                    .getDataMessage()
                    .getGroupV2()).orElse(sender.recipient());
        } else if (content.hasTypingMessage() && content.getTypingMessage().hasGroupId()) {
            GroupIdentifier groupIdentifier = null;
            ByteString groupId = content.getTypingMessage().getGroupId();
            try {
                groupIdentifier = new GroupIdentifier(groupId.toByteArray());
            } catch (InvalidInputException ex) {
                // Invalid group id bytes are only logged; with a null identifier the method falls
                // through and returns the sender.
                LOG.log(Level.SEVERE, null, ex);
            }
            if (groupIdentifier != null) {
                Optional<GroupRecord> group = sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(
                        groupIdentifier);
                if (group.isEmpty()) {
                    LOG.warning("Grouptypingmessage with unknown group, this can be null");
                    return null;
                }
                return group.get().recipient();
            }
        }
        LOG.info("return sender as destination: " + sender.recipient());

        return sender.recipient();
    }

    /**
     * Passes 0 as the original timestamp, which means the message is sent as a plain data message
     * and not as an edit.
     */
    private CompletableFuture<Long> sendSignalMessage(ServiceId serviceId, SignalServiceProtos.DataMessage.Builder message, MessageDbRecord messageDbRecord)
            throws IOException {
        return sendSignalMessage(serviceId, message, messageDbRecord, 0L);
    }

    /**
     * Sends to one account on the message executor. The access pair is built first, and any
     * failure there comes back as an already failed future. The returned future yields the
     * DataMessage timestamp whenever the send call returns, even when result.isSuccess() is false,
     * and yields -1L only when the send throws or the future is failed by shutdown.
     */
    private CompletableFuture<Long> sendSignalMessage(ServiceId serviceId, SignalServiceProtos.DataMessage.Builder message, MessageDbRecord messageDbRecord,
            long origTimestamp)
            throws IOException {
        LOG.info("msg timestamp = " + message.getTimestamp() + " with quote? " + message.hasQuote() + " to = " + serviceId +
                " and orig = " + origTimestamp);

        SignalServiceAddress add = new SignalServiceAddress(serviceId);
        UserRecord user = userService.getUserByServiceId(serviceId);
        Account account = waveManager.getAccount();
        try {
            Optional<UnidentifiedAccessPair> uap = Optional.of(
                    UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), account
                            .getUser()
                            .profileKey()));
            // Captured before sending so the receipt update uses the timestamp of the message as
            // built.
            long timestamp = message.getTimestamp();
            CompletableFuture<SendMessageResult> sendTask = CompletableFuture.supplyAsync(() -> {
                try {
                    LOG.info(Thread.currentThread() + ", Sending datamessage " + message.getTimestamp());
                    EditMessage ssem = null;
                    // A positive origTimestamp wraps the same builder in an EditMessage that
                    // targets that timestamp. Example: 1000 produces an edit of the message sent
                    // at 1000.
                    if (origTimestamp > 0) {
                        ssem = EditMessage.newBuilder().setDataMessage(message).setTargetSentTimestamp(
                                origTimestamp).build();
                    }
                    SendMessageResult sendDataMessage = sender.sendDataMessage(add, uap, ContentHint.RESENDABLE, message, true, false,
                            ssem);
                    LOG.info("Done Sending datamessage");
                    return sendDataMessage;
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                    Logger.getLogger(EquationManager.class
                            .getName()).log(Level.SEVERE, null, ex1);
                    // Checked exceptions are wrapped because the supplier cannot throw them;
                    // exceptionally below then turns the failure into -1L.
                    throw new IllegalArgumentException(ex1);
                }
            }, messageExecutorService);
            LOG.info(Thread.currentThread() + ", Adding sendmessagetask to futures: " + sendTask);
            futures.add(sendTask);
            CompletableFuture<Long> answer = sendTask.thenApply(result -> {
                futures.remove(sendTask);
                if (result.isSuccess()) {
                    LOG.info("Succeeded sending message");
                    // Reactions, deletes and canvas sends pass a null record, so only stored chat
                    // messages get the SENT status and the client receipt.
                    if (messageDbRecord != null) {
                        sqliteStorageBean.getMessageData().updateReceiptStatus(messageDbRecord.key(), ReceiptType.SENT, timestamp);
                        waveClient.gotReceiptMessage(account.getUser()
                                .key(), messageDbRecord.receiverKey(), ReceiptType.SENT.getV(), List.of(messageDbRecord.dateSent()),
                                timestamp);
                    }
                } else {
                    LOG.warning("Result for sending message = " + result);
                }
                LOG.info("Need to update receipt on client msg");
                // timestamp indicates that we've sent it out
                return message.getTimestamp();
            }).exceptionally(exception -> {
                futures.remove(sendTask);
                LOG.log(Level.SEVERE, "Error sending message", exception);
                return -1L;
            });
            // Removes the entry whatever the outcome; the earlier removals make this redundant but
            // harmless, since removing an absent entry does nothing.
            answer.whenComplete((outcome, error) -> {
                futures.remove(sendTask);
            });

            return answer;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not send message", ex);
            CompletableFuture<Long> failed = new CompletableFuture<>();
            failed.completeExceptionally(ex);
            return failed;
        }

    }

    /**
     * Splits members into those with unidentified access (sent with the sender key) and the rest
     * (sent one by one). Sender-key failures are resent the legacy way, and an IOException or
     * NoSessionException moves every registered member to the legacy list. The result is the
     * current time if at least one recipient succeeded, and -1L otherwise.
     */
    public CompletableFuture<Long> sendSignalGroupMessage(SignalServiceProtos.DataMessage.Builder messageBuilder,
            MessageDbRecord messageDbRecord, GroupRecord mygroup,
            long origTimestamp, CallMessage callMessage)
            throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        byte[] groupId = mygroup.getGroupIdentifier().serialize();
        Set<UserKey> groupUsers = waveManager.getGroupService().getOtherGroupUsers(mygroup);
        UUID distribution = mygroup.distributionId();
        List<SignalServiceAddress> registered = new LinkedList<>();
        List<SignalServiceAddress> unregistered = new LinkedList<>();
        List<UnidentifiedAccess> registeredAccess = new LinkedList<>();
        List<Optional<UnidentifiedAccessPair>> unregisteredAccess = new LinkedList<>();

        // Runs on the caller's thread, so a certificate error while building the access lists
        // throws before any sending starts.
        dispatchUsers(groupUsers, registered, unregistered, registeredAccess, unregisteredAccess);
        // call messages are sent without a data message
        DataMessage message = messageBuilder == null ? null : messageBuilder.build();
        // No executor is given, so group sends run on the common pool and are not tracked in
        // futures, which means shutdown does not fail them.
        CompletableFuture<Boolean> sendTask = CompletableFuture.supplyAsync(() -> {
            boolean sendSuccess = false;
            if (registered.size() > 0) {
                LOG.info("Sending to " + registered.size() + " registered members (senderkey) with distributionId = "
                        + distribution + " and title = " + mygroup.title());
                try {
                    List<SendMessageResult> results;
                    EditMessage ssem = null;
                    // A positive origTimestamp sends this message as an edit of the group message
                    // sent at that time.
                    if (origTimestamp > 0L) {
                        ssem = EditMessage.newBuilder().setDataMessage(message).setTargetSentTimestamp(
                                origTimestamp).build();
                    }

                    results = sender.sendGroupMessage(
                            distribution,
                            Optional.of(groupId),
                            registered,
                            registeredAccess,
                            false, // onlineOnly
                            ContentHint.DEFAULT,
                            message,
                            true, //urgent
                            false,
                            ssem,
                            callMessage);
                    LOG.info("Results = " + results);
                    // If any result has an identity failure, handleSendResults throws; the
                    // Throwable catch below absorbs it and skips the per-result loop, so no member
                    // is moved to the legacy send in that case.
                    handleSendResults(results);
                    for (SendMessageResult srm : results) {
                        if (!srm.isSuccess()) {
                            LOG.info("networkfailure? " + srm.isNetworkFailure() + ", unreg? "
                                    + srm.isUnregisteredFailure());

                            // Only the address is appended for a failed member; that member's
                            // access entry is not.
                            unregistered.add(srm.getAddress());
                            LOG.info("Failed to send to " + srm.getAddress() + " using senderkey, try legacy");
                        } else {
                            sendSuccess = true;
                        }
                    }
                } catch (NoSessionException | IOException ioe) {
                    ioe.printStackTrace();
                    LOG.info("Got IOException trying to use senderkey, send all via legacy " + ioe);
                    for (SignalServiceAddress reg : registered) {
                        unregistered.add(reg);
                        unregisteredAccess.add(Optional.empty());
                    }
                } catch (UntrustedIdentityException ex) {
                    Logger.getLogger(SignalBridge.class
                            .getName()).log(Level.SEVERE, null, ex);
                } catch (InvalidKeyException ex) {
                    Logger.getLogger(SignalBridge.class
                            .getName()).log(Level.SEVERE, null, ex);
                } catch (InvalidRegistrationIdException ex) {
                    Logger.getLogger(SignalBridge.class
                            .getName()).log(Level.SEVERE, null, ex);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            LOG.info("Sending to " + unregistered.size() + " unregistered members (legacy!) ");
            // Both lists are empty when the group has no other members with user records; the
            // legacy send is still called, with empty lists.
            boolean onlyTargetIsSelfWithLinkedDevice = unregistered.isEmpty() && registered.isEmpty();
            if (unregistered.size() > 0 || onlyTargetIsSelfWithLinkedDevice) {
                LOG.info("OnlyUs? " + onlyTargetIsSelfWithLinkedDevice);
                // can be that @unregistered is empty but unregisteredaccess is not!
                try {
                    boolean proofRequired;
                    List<SendMessageResult> res = sender.sendGroupDataMessage(Optional.of(groupId),
                            unregistered,
                            unregisteredAccess,
                            false,
                            ContentHint.DEFAULT,
                            message,
                            null,
                            null, true);
                    proofRequired = false;
                    for (SendMessageResult smr : res) {
                        // The first failed result throws, the catch below logs it, and later
                        // results are never inspected. Example: for ok, fail, ok the result is
                        // true after the first, and the third is not read.
                        if (!smr.isSuccess()) {
                            LOG.warning("Failure sending to = " + smr.getAddress().getServiceId());
                            throw new RuntimeException();
                        } else {
                            sendSuccess = true;
                        }
                    }
                    if (proofRequired) {
                        throw new RuntimeException();
                    }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "problem with unregisteredAccess", ex);
                }
            }
            return sendSuccess;
        });
        // On success, the SENT status and client receipt use the message timestamp, but the value
        // returned is the completion time, unlike the direct send, which returns the message
        // timestamp.
        return sendTask.thenApply(result -> {
            if (result) {
                if (messageDbRecord != null) {
                    sqliteStorageBean.getMessageData().updateReceiptStatus(messageDbRecord.key(), ReceiptType.SENT, message.getTimestamp());
                    waveClient.gotReceiptMessage(waveManager.getAccount().getUser().key(), mygroup.recipient()
                            .key(), ReceiptType.SENT.getV(), List.of(messageDbRecord.dateSent()), message.getTimestamp());
                }
                return System.currentTimeMillis();
            }
            return -1L;
        });
    }

    /**
     * Throws an unchecked exception on the first result that carries an identity failure, which
     * stops the iteration at that point.
     */
    private void handleSendResults(List<SendMessageResult> results) {
        results.stream().forEach(result -> {
            IdentityFailure identityFailure = result.getIdentityFailure();
            if (identityFailure != null) {
                LOG.warning("We need to handle identityFailyure for " + result.getAddress());
                throw new RuntimeException();
            }
        });
    }

    /**
     * Uploads attachments and turns them into Map<SignalServiceAttachment, Path>
     */
    public Map<SignalServiceAttachment, Path> createUploadAttachmentsMap(List<Attachment> attachment)
            throws IOException {
        if (attachment == null) {
            return Map.of();
        } else {
            LOG.info("Will upload " + attachment.size() + " attachments.");
        }
        Map<SignalServiceAttachment, Path> ssa = new HashMap<>();
        for (Attachment att : attachment) {
            SignalServiceAttachmentStream stream = AttachmentUtil.createAttachmentStream(att, networkAPI);
            SignalServiceAttachmentPointer ptr = sender.uploadAttachment(stream);
            ssa.put(ptr, att.getPath());
        }
        return ssa;
    }

    /**
     * Downloads the encrypted avatar to a temporary file and decrypts it with the group's secret
     * params. The temporary file is deleted before the decrypted bytes are returned as an
     * in-memory stream.
     */
    public InputStream storeGroupAvatar(String urlPath, GroupSecretParams gsp, RecipientKey recipientKey) throws IOException {
        File avatarFile = Files.createTempFile("avt", "prof").toFile();
        this.getNetworkAPI().retrieveProfileAvatar(urlPath, avatarFile);
        byte[] encryptedBytes = Files.readAllBytes(avatarFile.toPath());
        byte[] decryptedBytes = groupsV2Operations.forGroup(gsp).decryptAvatar(encryptedBytes);
        LOG.info("Store group avatar, encbsize = " + encryptedBytes.length + " and decbsize = " + decryptedBytes.length);
        avatarFile.delete();
        return new ByteArrayInputStream(decryptedBytes);
    }

    /**
     * Stores the outgoing row first, builds the DataMessage from it and uploads the attachments,
     * then adds expiry and quote and records attachment rows. It then updates the channel's
     * last-read mark, notifies the client and starts the asynchronous send. The service id comes
     * from the receiverKey argument, even when the message already carried a receiver.
     */
    public CompletableFuture<Long> sendMessage(RecipientKey receiverKey, Message waveMessage) throws IOException {
        LOG.info("Start sending direct message, sender = " + waveMessage.getSenderKey() + " and receiver = " +
                waveMessage.getReceiverKey() + " and reckey = " + receiverKey + " and orig = " + waveMessage.getOrigTimestamp());
        if (waveMessage.getSenderKey() == null) {
            waveMessage.senderKey(waveManager.getAccount().getUser().key());
        }
        if (waveMessage.getReceiverKey() == null) {
            waveMessage.receiverKey(receiverKey);
        }

        MessageDbRecord messageDbRecord = storeOutgoingMessage(waveMessage);
        long timestamp = messageDbRecord.dateSent();
        MessageKey messageKey = messageDbRecord.key();

        ServiceId serviceId = waveManager.getServiceId(receiverKey);

        // Get the recipient that this message is for
        RecipientRecord channelRecipient = sqliteStorageBean.getRecipientData().findByKey(receiverKey);
        SignalServiceProtos.DataMessage.Builder dataMessageBuilder = messageRecordToDataMessageBuilder(messageDbRecord);
        Map<SignalServiceAttachment, Path> signalAttachments = processSendingAttachments(dataMessageBuilder, waveMessage
                .getAttachment());
        // The recipient's current timer and timer version override any expiry taken from the
        // stored row. Example: 3600 with version 2 sets both fields; a timer of 0 leaves the
        // builder unchanged.
        int expiration = channelRecipient.expireMessages();
        int currentExpTimerVersion = channelRecipient.expireTimerVersion();
        if (expiration > 0) {
            dataMessageBuilder.setExpireTimer(expiration);
            dataMessageBuilder.setExpireTimerVersion(currentExpTimerVersion);
        }
        MessageKey quotedMessageKey = waveMessage.getQuotedMessageKey();
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Need to send message with expiration = " + expiration + " and expversion = " + currentExpTimerVersion
                    + "  and started = " + timestamp + " and quotedMessageKey = " + quotedMessageKey);
        }
        processQuoteRecord(waveMessage, dataMessageBuilder, messageKey);
        postProcessAttachments(messageKey, signalAttachments);
        // Reloaded after the quote and attachment writes, so the client and the SENT update see
        // the row as it stands after those writes.
        MessageDbRecord dbRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);

        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(receiverKey);
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        // The last-read mark only moves forward; a message older than the current mark leaves it
        // unchanged.
        if (timestamp > channelRecord.lastRead()) {
            sqliteStorageBean.getChannelData().updateLastRead(channelKey, messageDbRecord.dateSent());
        }

        LOG.info("Informing client about stored message");
        if (waveClient != null) {
            waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(dbRecord));
        }
        return sendSignalMessage(serviceId, dataMessageBuilder, dbRecord, waveMessage.getOrigTimestamp());
    }

    /**
     * Unlike storeOutgoingMessage, writes the generated timestamp back into the message when it
     * was 0. It uses the group's disappearing timer and marks the row read when the sender is this
     * account.
     */
    MessageDbRecord storeOutgoingGroupMessage(Message waveMessage, RecipientKey groupRecipientKey) {
        long timestamp = waveMessage.getTimestamp();
        if (timestamp == 0L) {
            timestamp = System.currentTimeMillis();
            waveMessage.timestamp(timestamp);
        }
        GroupRecord mygroup = sqliteStorageBean.getGroupData().getGroupByRecipientKey(groupRecipientKey);
        InsertMessageRequest messageRequest = createInsertMessageRequest(waveMessage, timestamp, mygroup.disappearingTimer());

        LOG.info("Storing message in our db");
        MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
        boolean fromMe = waveManager.getAccount().getUser().key().equals(waveMessage.getSenderKey());
        if (fromMe) {
            sqliteStorageBean.getMessageData().markRead(messageKey, true);
        }
        return sqliteStorageBean.getMessageData().findByKey(messageKey);

    }

    /**
     * Follows the same store, build, attach and quote steps as sendMessage, but resolves the group
     * from its recipient key and sends through sendSignalGroupMessage. The client is notified with
     * the row as first stored, before the attachment rows are added.
     */
    public CompletableFuture<Long> sendGroupMessage(RecipientKey groupRecipientKey, Message waveMessage) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        LOG.info("Start sending groupMessage");
        if (waveMessage.getSenderKey() == null) {
            waveMessage.senderKey(waveManager.getAccount().getUser().key());
        }
        if (waveMessage.getReceiverKey() == null) {
            waveMessage.receiverKey(groupRecipientKey);
        }

        GroupRecord mygroup = sqliteStorageBean.getGroupData().getGroupByRecipientKey(groupRecipientKey);
        MessageDbRecord messageRecord = storeOutgoingGroupMessage(waveMessage, groupRecipientKey);
        MessageKey messageKey = messageRecord.key(); // To retrieve message later
        long timestamp = messageRecord.dateSent();
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(groupRecipientKey);
        long origTimestamp = waveMessage.getOrigTimestamp();
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        if (timestamp > channelRecord.lastRead()) {
            sqliteStorageBean.getChannelData().updateLastRead(channelKey, messageRecord.dateSent());
        }

        LOG.info(() -> "send datamessage to group with recpientuuid "
                + groupRecipientKey + " and " + mygroup.members().size() + " members and rev " + mygroup
                        .revision());

        SignalServiceProtos.DataMessage.Builder dataMessageBuilder = messageRecordToDataMessageBuilder(messageRecord);
        Map<SignalServiceAttachment, Path> signalAttachments = processSendingAttachments(dataMessageBuilder, waveMessage
                .getAttachment());
        processQuoteRecord(waveMessage, dataMessageBuilder, messageKey);
        // Built here only for the timestamp log; the builder itself is passed on, so the send
        // contains the same content.
        SignalServiceProtos.DataMessage message = dataMessageBuilder.build();
        postProcessAttachments(messageKey, signalAttachments); // if we've got a SignalServiceAttachment id, add it to the db now
        if (waveClient != null) {
            waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(messageRecord));
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("origTimestamp = " + origTimestamp + ", mt = " + message.getTimestamp() + ", ts = " + timestamp);
        }
        return sendSignalGroupMessage(dataMessageBuilder, messageRecord, mygroup, origTimestamp, null);
    }

    /**
     * The timestamp argument serves both as this message's own timestamp and as the target to
     * delete. A non-null serviceId selects a direct send; otherwise groupRecord must be non-null,
     * and checked group-send errors are rethrown as IOException.
     */
    public CompletableFuture<Long> sendRemoteDeleteMessage(long timestamp,
            ServiceId serviceId,
            GroupRecord groupRecord) throws IOException {
        Builder builder = DataMessage.newBuilder();
        builder.setTimestamp(timestamp);
        builder.setProfileKey(ByteString.copyFrom(waveManager.getAccount().getUser().profileKey()));
        builder.setDelete(DataMessage.Delete.newBuilder().setTargetSentTimestamp(timestamp));
        if (groupRecord != null) {
            builder.setGroupV2(GroupContextV2.newBuilder()
                    .setRevision(groupRecord.revision())
                    .setMasterKey(ByteString.copyFrom(groupRecord.masterKeyBytes())));
        }
        LOG.info("Send delete message: " + builder);
        if (serviceId != null) {
            return sendSignalMessage(serviceId, builder, null);
        } else {
            try {
                return sendSignalGroupMessage(builder, null, groupRecord, 0L, null);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
                throw new IOException(ex);
            }
        }
    }

    /**
     * Increments the recipient's timer version and stores the new timer before sending, so the
     * local change holds even if the send fails. The send is synchronous on the caller's thread.
     * It returns the message timestamp on success and -1L otherwise. Example: stored version 3
     * with timer 86400 gives version 4.
     */
    public long sendModifyUserTimerMessage(RecipientKey recipientKey, int timer) throws IOException {
        int version = sqliteStorageBean.getRecipientData().findByKey(recipientKey).expireTimerVersion() + 1;
        sqliteStorageBean.getRecipientData().updateExpiration(recipientKey, timer, version);
        Builder builder = DataMessage.newBuilder();
        builder.setExpireTimer(timer)
                .setTimestamp(System.currentTimeMillis())
                .setFlags(2) // expiration timer update
                .setExpireTimerVersion(version);
        DataMessage message = builder.build();
        UserDbRecord user = sqliteStorageBean.getUserData().findByRecipientKey(recipientKey);
        LOG.info("Sending to " + user.getServiceId());
        SignalServiceAddress address = new SignalServiceAddress(user.getServiceId().get());

        Optional<UnidentifiedAccessPair> uap = getUnidentifiedAccessPair(userService.getUserByUserKey(
                user.key()));

        try {
            SendMessageResult sendMessageResult = sender.sendDataMessage(address, uap, ContentHint.RESENDABLE,
                    builder, true, false, null);
            if (sendMessageResult.isSuccess()) {
                return message.getTimestamp();
            } else {
                LOG.warning("No success sending userTimerMessage: " + sendMessageResult);
            }
        } catch (UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return -1L;
    }

    /**
     * Builds the access pair from the user's sealed-sender mode, the user's profile key and this
     * account's profile key, and rethrows certificate or input errors unchecked.
     */
    private Optional<UnidentifiedAccessPair> getUnidentifiedAccessPair(UserRecord user) {
        try {
            return Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user
                    .profileKey(), waveManager.getAccount().getUser().profileKey()));
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Both keys are required, and a timestamp of 0 becomes the current time for the row only.
     * After inserting, the method marks the row read when it was sent by this account and triggers
     * the message collector. When a thread key is set, it also sends the client a thread-root
     * update built from the new row.
     */
    MessageDbRecord storeOutgoingMessage(Message waveMessage) {
        if (waveMessage.getSenderKey() == null) {
            throw new IllegalArgumentException("Won't store a message without senderkey");
        }
        if (waveMessage.getReceiverKey() == null) {
            throw new IllegalArgumentException("Won't store a message without receiverkey");
        }
        long timestamp = waveMessage.getTimestamp();
        if (timestamp == 0L) {
            timestamp = System.currentTimeMillis();
        }
        RecipientRecord channelRecipient = sqliteStorageBean.getRecipientData().findByKey(waveMessage
                .getReceiverKey());
        InsertMessageRequest messageRequest = createInsertMessageRequest(waveMessage, timestamp, channelRecipient
                .expireMessages());
        // For recipients with an expiry timer, the expiry start is set to the moment of storing.
        if (channelRecipient.expireMessages() > 0) {
            messageRequest.setExpireTimestamp(System.currentTimeMillis());
        }
        boolean fromMe = waveManager.getAccount().getUser().key().equals(waveMessage.getSenderKey());

        MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
        if (fromMe) {
            sqliteStorageBean.getMessageData().markRead(messageKey, true);
        }
        if (waveManager.getMessageCollector() != null) {
            waveManager.getMessageCollector().trigger();
        }
        if (waveMessage.getThreadKey() != null) {
            LOG.info("We didn't have the root message as a root record yet, do that now");
            if (waveClient != null) {
                MessageRecord rootRecord = waveManager.getMessageByKey(messageKey);
                waveClient.gotThreadRootUpdate(rootRecord);
            }
        }
        return sqliteStorageBean.getMessageData().findByKey(messageKey);
    }

    /**
     * Copies content, keys, ranges, timestamp and timer into the request. A quoted key adds the
     * full parent path from the content processor, and the original timestamp is passed on for
     * edit handling with this account's recipient key.
     */
    private InsertMessageRequest createInsertMessageRequest(Message waveMessage, long timestamp,
            int disappearingTimer) {
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setContent(waveMessage.getContent());
        LOG.info(() -> "CIM, senderkey = " + waveMessage.getSenderKey());
        messageRequest.setSenderKey(waveMessage.getSenderKey());
        messageRequest.setReceiverKey(waveMessage.getReceiverKey());
        messageRequest.setBodyRanges(waveMessage.getBodyRanges());
        messageRequest.setTimestamp(timestamp);
        messageRequest.setExpiration(disappearingTimer);
        MessageKey parentKey = waveMessage.getQuotedMessageKey();
        if (parentKey != null) {

            List<MessageKey> parentPath = waveManager.getMessageContentProcessor().buildParentPath(parentKey);
            messageRequest.setParentPath(parentPath);
        }
        ThreadKey threadKey = waveMessage.getThreadKey();
        if (threadKey != null) {
            messageRequest.setThreadKey(threadKey);
        }
        waveManager.handleEditedMessage(waveMessage.getOrigTimestamp(), waveManager.getAccount()
                .getUser()
                .recipient()
                .key(), messageRequest);
        return messageRequest;
    }

    /**
     * The quoted message must exist in local storage. The quote built from it is set on the
     * outgoing builder and also stored against the new message's key.
     */
    private void processQuoteRecord(Message waveMessage, SignalServiceProtos.DataMessage.Builder messageBuilder,
            MessageKey messageKey) {
        LOG.info("do we have a quote? " + waveMessage.getQuotedMessageKey());
        if (waveMessage.getQuotedMessageKey() != null) {
            MessageDbRecord quoteRecord = sqliteStorageBean.getMessageData().findByKey(waveMessage.getQuotedMessageKey());
            SignalServiceProtos.DataMessage.Quote quote = createQuote(quoteRecord);
            messageBuilder.setQuote(quote);
            waveManager.storeQuoteInfo(messageKey, waveMessage.getQuotedMessageKey(), quote);
        }
    }

    /**
     * Marks the DataMessage as belonging to the group by adding the group's revision and master
     * key.
     */
    void addGroupDestinationToBuilder(Builder builder, GroupRecord groupRecord) {
        builder.setGroupV2(GroupContextV2.newBuilder()
                .setRevision(groupRecord.revision())
                .setMasterKey(ByteString.copyFrom(groupRecord.masterKeyBytes())));

    }

    /**
     * Rebuilds the wire message from the stored row: body and dateSent as timestamp, group context
     * when the receiver is a group, and converted body ranges. A positive expiry is added as well.
     * For threaded rows, the current thread root's author ACI and sent time are included.
     */
    SignalServiceProtos.DataMessage.Builder messageRecordToDataMessageBuilder(MessageDbRecord record) {
        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder();
        builder.setBody(record.body()).setTimestamp(record.dateSent());

        RecipientKey receiverKey = record.receiverKey();
        GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(receiverKey);
        if (groupRecord != null) {
            this.addGroupDestinationToBuilder(builder, groupRecord);
        }
        if (record.bodyRanges().size() > 0) {
            builder.addAllBodyRanges(record.bodyRanges().stream().map((bodyRange) -> createBodyRange(bodyRange))
                    .toList());
        }
        if (record.expiresIn() > 0) {
            builder.setExpireTimer(record.expiresIn());
        }

        if (record.threadKey() != null) {
            MessageDbRecord threadRoot = waveManager.getThreadService().getCurrentRoot(record.threadKey());
            MessageRecord message = waveManager.getMessageRecordFromDb(threadRoot);

            builder.setThreadAuthorAci(message.sender().aci().toServiceIdString());
            builder.setThreadOriginTimestamp(threadRoot.dateSent());
        }
        return builder;
    }

    /**
     * Uploads every attachment and adds each resulting pointer to the builder, returning the map
     * so postProcessAttachments can record them after the row key is known.
     */
    private Map<SignalServiceAttachment, Path> processSendingAttachments(Builder builder, List<Attachment> attachment)
            throws IOException {
        Map<SignalServiceAttachment, Path> ssa = createUploadAttachmentsMap(attachment);
        builder.addAllAttachments(ssa.entrySet().stream()
                .map(entry
                        -> entry.getKey().asPointer().toAttachmentPointerBuilder().build()).toList());

        return ssa;
    }

    /**
     * Each attachment gets a random UUID-based name inside a per-account directory under the
     * attachment root, which is created if missing. The random name keeps Files.copy, which fails
     * on an existing target, from colliding. The pointer and destination path are then stored
     * against the message key.
     */
    private void postProcessAttachments(MessageKey messageKey,
            Map<SignalServiceAttachment, Path> signalAttachments)
            throws IOException {
        if (signalAttachments != null) {
            for (Entry<SignalServiceAttachment, Path> entry : signalAttachments.entrySet()) {
                SignalServiceAttachment att = entry.getKey();
                Path path = entry.getValue();
                String name = "rnd" + UUID.randomUUID().toString();
                Path destinationDir = waveManager.SIGNAL_FX_ATTACHMENT_DIR
                        .resolve(waveManager.getAccount().getUser().recipient().key().serialize());
                Files.createDirectories(destinationDir);
                Path destinationPath = destinationDir.resolve(name);
                Path encDestinationPath = destinationDir.resolve(name + ".enc");
                Files.copy(path, encDestinationPath); // TODO encrypt
                LOG.info("PATH = " + path + " and dest = " + destinationPath);
                sqliteStorageBean.getAttachmentData().addAttachment(messageKey, att.asPointer()
                        .toAttachmentPointerBuilder().build(), destinationPath.toString());
            }
        }
    }

    /**
     * Gates both the sending of read receipts and the processing of every incoming receipt
     * message.
     */
    protected boolean isReadReceiptsEnabled() {
        return waveManager.getAccount().getPreferences().readReceipts();
    }

    /**
     * Sends one READ receipt covering all timestamps to the author, plus a sync message with a
     * matching Read entry for each timestamp so this account's other devices learn about them. If
     * building the access pair fails, the receipt goes without unidentified access. Example: [10,
     * 20] gives two receipt timestamps and two Read entries.
     */
    public void sendReadReceipt(List<Long> timestamps, ServiceId serviceId) throws IOException {
        LOG.info("Need to send read receipt to " + serviceId + " for " + timestamps);
        if (!isReadReceiptsEnabled()) {
            LOG.info("We have read receipts disabled! Don't send them.");
            return;
        }
        Optional<UnidentifiedAccessPair> uap = Optional.empty();
        try {
            UserRecord user = userService.getUserByServiceId(serviceId);
            Account account = waveManager.getAccount();
            uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user
                    .profileKey(), account
                            .getUser()
                            .profileKey()));
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        SignalServiceAddress add = new SignalServiceAddress(serviceId);
        SignalServiceProtos.ReceiptMessage.Builder builder = SignalServiceProtos.ReceiptMessage.newBuilder().setType(
                SignalServiceProtos.ReceiptMessage.Type.READ);
        SyncMessage.Builder syncBuilder = SyncMessage.newBuilder();
        timestamps.forEach((t) -> {
            builder.addTimestamp(t);
            syncBuilder.addRead(Read.newBuilder().setTimestamp(t).setSenderAci(serviceId.toServiceIdString()));
        });
        sender.sendReceipt(add, uap, builder.build(), syncBuilder.build(), false);
    }

    /**
     * The reaction targets the original author's ACI and the message's dateSent, while the
     * reaction itself carries the current time. Group targets go through the group send, and other
     * targets through a direct send with no stored record.
     */
    public CompletableFuture<Long> sendReaction(String emoji, MessageDbRecord messageRecord, boolean remove)
            throws IOException {
        ServiceId origAuthorId = userService.getUserByUserKey(messageRecord.senderKey()).getServiceId().get();
        long timestamp = messageRecord.dateSent();
        SignalServiceProtos.DataMessage.Reaction reaction = SignalServiceProtos.DataMessage.Reaction.newBuilder().setEmoji(
                emoji).setRemove(remove).setTargetAuthorAci(origAuthorId.toServiceIdString()).setTargetSentTimestamp(
                        timestamp).build();

        RecipientRecord groupOrUser = waveManager.getSqliteStorageBean().getRecipientData()
                .findByKey(messageRecord.receiverKey());
        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder().setReaction(
                reaction).setTimestamp(
                        System.currentTimeMillis());
        if (groupOrUser.isGroup()) {
            // always has a valid recipient
            GroupRecord groupRecord = waveManager.getSqliteStorageBean().getGroupData().getGroupByRecipientKey(
                    groupOrUser.key());
            this.addGroupDestinationToBuilder(builder, groupRecord);
            LOG.log(Level.INFO,
                    "send groupreactionmessage to group with key " + groupRecord.key() + ", and timestamp " + timestamp);
            try {
                return sendSignalGroupMessage(builder, null, groupRecord, 0L, null);
            } catch (Throwable t) {
                LOG.severe("Problem sending reaction to a group");
                throw new IOException(t);
            }
        } else {
            UserRecord userRecord = userService.getUserByRecipientKey(groupOrUser.key());
            LOG.log(Level.INFO,
                    "send groupreactionmessage to user with aci " + userRecord.aci() + ", and timestamp " + timestamp);
            return sendSignalMessage(userRecord.getServiceId().get(), builder, null);
        }
    }

    /**
     * Sends the latest entry's body and version under the canvas identifier to the channel's
     * recipient. The group context carries only the master key, with no revision. The returned
     * futures are discarded, so the method returns before the send finishes and reports only
     * errors raised before then.
     */
    public void sendCanvasMessage(CanvasDbRecord canvasRecord) throws IOException {
        CanvasMessage.Builder builder = CanvasMessage.newBuilder();
        CanvasMessage canvasMessage = builder.setContent(canvasRecord.latestEntry().body())
                .setIdentifier(canvasRecord.identifier())
                .setVersion(canvasRecord.latestEntry().version())
                .build();
        SignalServiceProtos.DataMessage.Builder messageBuilder = SignalServiceProtos.DataMessage.newBuilder().setCanvasMessage(
                canvasMessage);
        ChannelKey channelKey = canvasRecord.channelKey();
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        RecipientRecord recipient = channelRecord.recipient();
        LOG.info("will send canvas msg to " + recipient + " with channelkey = " + channelKey);
        if (recipient.isGroup()) {
            GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipient.key());
            messageBuilder.setGroupV2(GroupContextV2.newBuilder()
                    .setMasterKey(ByteString.copyFrom(groupRecord
                            .masterKeyBytes())));
            try {
                sendSignalGroupMessage(messageBuilder, null, groupRecord, 0L, null);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        } else {
            UserRecord userRecord = userService.getUserByRecipientKey(recipient.key());
            sendSignalMessage(userRecord.getServiceId().get(), messageBuilder, null);
        }
    }

    /**
     * Unidentified access is skipped when the recipient is this account itself. Send errors and
     * access errors are only logged, so the caller gets no failure signal.
     */
    public void sendCallMessage(UserRecord recipient, CallMessage message) {
        ServiceId serviceId = recipient.getServiceId().get();
        Optional<UnidentifiedAccessPair> uap = Optional.empty(); // if we're the recipient, don't do uap
        if (!waveManager.getAccount().getUser().aci().toServiceIdString().equals(serviceId.toServiceIdString())) {
            try {
                uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(recipient.sealedSenderMode(),
                        recipient.profileKey(), waveManager.getAccount().getUser().profileKey()));
            } catch (InvalidCertificateException | InvalidInputException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
        SignalServiceAddress ssa = new SignalServiceAddress(serviceId);
        LOG.info("Sending call message to " + ssa + " and uap = " + uap);
        try {
            sender.sendCallMessage(ssa, uap, message);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Passes a null builder and record, so only the call message is sent and no receipt is
     * recorded.
     */
    public void sendGroupCallMessage(GroupRecord groupRecord, CallMessage message) throws IOException {
        try {
            this.sendSignalGroupMessage(null, null, groupRecord, 0L, message);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
    }

    public void sendNullMessage(SignalServiceAddress addy) {
        LOG.info("Sending nullmessage to " + addy);
        sender.sendNullMessage(addy);
    }

    /**
     * Copies start and length and maps each supported style to its proto style; a style outside
     * the five listed throws IllegalArgumentException. A mention adds its ACI to the same range.
     */
    public SignalServiceProtos.BodyRange createBodyRange(BodyRange orig) {
        SignalServiceProtos.BodyRange.Builder builder = SignalServiceProtos.BodyRange.newBuilder()
                .setStart(orig.start())
                .setLength(orig.length());
        if (orig.isStyled()) {
            switch (orig.style()) {
                case BOLD ->
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.BOLD);
                case ITALIC ->
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.ITALIC);
                case SPOILER ->
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.SPOILER);
                case STRIKETHROUGH ->
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.STRIKETHROUGH);
                case MONOSPACE ->
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.MONOSPACE);
                default ->
                    throw new IllegalArgumentException("Unrecognized style");

            }
        }
        if (orig.isMention()) {
            builder.setMentionAci(orig.mentionAci());
        }
        return builder.build();
    }

    /**
     * Convert a DB record into a Signal Quote object
     */
    public Quote createQuote(MessageDbRecord quoteRecord) {
        UserKey senderKey = quoteRecord.senderKey();
        UserRecord senderRecord = userService.getUserByUserKey(senderKey);
        long id = quoteRecord.dateSent();
        ServiceId author = senderRecord.getServiceId().get();
        String text = quoteRecord.body();
        // TODO attachements should go in here, but they can be difficult.
        List<SignalServiceProtos.BodyRange> bodyRanges = new LinkedList<>();
        for (BodyRange br : quoteRecord.bodyRanges()) {
            bodyRanges.add(createBodyRange(br));
        }
        return Quote.newBuilder().setId(id).setAuthorAci(author.toServiceIdString()).setText(text).addAllBodyRanges(
                bodyRanges).build();
    }

    /**
     * Public entry point for processing an already decrypted data message; it always passes false
     * for the post-quantum ratchet flag.
     */
    public void processDataMessage(Envelope envelope, SignalServiceProtos.DataMessage message, UserRecord sender, RecipientRecord realDestination) {
        this.mcp.processDataMessage(envelope, message, sender, realDestination, false);
    }

    /**
     * Same as the overload above, but also passes the target sent timestamp so the message is
     * handled as an edit.
     */
    public void processDataMessage(Envelope envelope, DataMessage dataMessage, UserRecord sender, RecipientRecord realDestination, long targetSentTimestamp) {
        mcp.processDataMessage(envelope, dataMessage, sender, realDestination, targetSentTimestamp, false);
    }

    public void processStickerPackOperationMessage(List<SyncMessage.StickerPackOperation> msgs) {
        throw new RuntimeException();
    }

    /**
     * Fills the parallel lists so that the same index in an address list and its access list
     * refers to one member. Users with unidentified access go to registered, everyone else to
     * unregistered with an empty access entry. Unknown user keys are skipped, and access errors
     * abort with an unchecked exception.
     */
    private void dispatchUsers(Set<UserKey> userKeys,
            List<SignalServiceAddress> registered,
            List<SignalServiceAddress> unregistered,
            List<UnidentifiedAccess> registeredAccess,
            List<Optional<UnidentifiedAccessPair>> unregisteredAccess) {
        for (UserKey userKey : userKeys) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("consider " + userKey);
            }
            UserRecord user = userService.getUserByUserKey(userKey);
            if (user != null) {
                try {
                    SignalServiceAddress ssa = new SignalServiceAddress(user.getServiceId().get());
                    UnidentifiedAccess unia = UnidentifiedAccessUtil.getUnidentifiedAccess(user.sealedSenderMode(),
                            user.profileKey());
                    if (unia != null) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("adding address " + userKey + " and unia = " + unia + " with ssm = " + user
                                    .sealedSenderMode());
                        }
                        registered.add(ssa);
                        registeredAccess.add(unia);
                    } else {
                        unregistered.add(ssa);
                        unregisteredAccess.add(Optional.empty());
                    }
                } catch (InvalidCertificateException | InvalidInputException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Each call replaces the stored registration, so confirmRegistrationCode always submits to the
     * most recent one.
     */
    public RegistrationResponse registerAccount(String number, String token, String transport, WaveStore aciStore) {
        accountRegistration = new AccountRegistration(waveManager, sqliteStorageBean, aciStore);
        return accountRegistration.registerAccount(number, token, transport);
    }

    /**
     * Creates the account through a fresh registration object, which also replaces the stored one.
     */
    public void registerAccount(WaveStore aciStore) throws Exception {
        accountRegistration = new AccountRegistration(waveManager, sqliteStorageBean, aciStore);
        accountRegistration.createAccount("nosession");
    }

    public RegistrationResponse confirmRegistrationCode(String code) {
        return accountRegistration.submitCode(code);
    }

    /**
     * Unlinks this device id on the server, then halts all clients and fails the pending sends
     * through shutdown.
     */
    public void unlink() throws IOException {
        int myDevice = aciStore.getCredentialsProvider().getDeviceId();
        networkAPI.unlink(myDevice);
        shutdown();
    }

    /**
     * Requests the transfer while reporting progress through updates, and downloads the encrypted
     * backup to a temporary file. The backup is then imported with the ephemeral key and ACI,
     * after which the pipes are rebuilt, subject to the one-second guard, and the client gets this
     * account's user if one was found.
     */
    public void requestTransfer(Consumer<String> updates, byte[] ephemeral, Aci aci) throws IOException {
        try {
            String transferUrl = networkAPI.requestTransfer(updates);
            Path destination = Files.createTempFile("backup", ".bck");
            AttachmentUtil.storeAttachmentBackup(transferUrl, destination);
            LOG.info("Stored encrypted backup at " + destination);
            LOG.info("Ephemeral key: " + (ephemeral == null ? "none" : ephemeral.length + " bytes"));
            // if we've made it here, the transfer worked fine
            BackupImporter backupImporter = new BackupImporter(sqliteStorageBean, ephemeral, aci);
            backupImporter.setEquation(waveManager);
            backupImporter.setUpdates(updates);
            backupImporter.importBackup(destination);
            LOG.info("Backup imported, now restore messagepipes");
            CompletableFuture<Void> createPipes = createMessagePipes();
            try {
                createPipes.get(30, TimeUnit.SECONDS);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
                throw new IOException("Couldn't create pipes within 30 seconds");
            }
            Optional<UserRecord> myUser = userService.getOptionalUserByServiceId(aci);
            LOG.info("My User = " + myUser);
            if (waveClient != null) {
                myUser.ifPresent(user -> waveClient.updateUser(user));
            }

            LOG.info("Imported!!");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * Turn backup into InputStream so we can process into Frames.
     */
    public static InputStream getBackupInputStream(Path tmpPath, byte[] ephemeral, Aci aci)
            throws IOException, NoSuchAlgorithmException, java.security.InvalidKeyException, InvalidInputException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        File tmp = tmpPath.toFile();
        RandomAccessFile raf = new RandomAccessFile(tmp, "r");
        // The last 32 bytes hold the MAC. Example: a 1,000,048-byte file has its MAC at offset
        // 1,000,016.
        raf.seek(tmp.length() - 32);
        byte[] mac = new byte[32];
        raf.read(mac);
        raf.close();
        File gzip = copyFileWithoutMac(tmp);
        BackupKey backupKey = new BackupKey(ephemeral);
        LOG.info("Created backup key " + backupKey);
        MessageBackupKey mbk = new MessageBackupKey(backupKey, backupKey.deriveBackupId(aci));
        byte[] calcmac = SignalBridge.getMacFromFile(gzip, mbk.getHmacKey());
        LOG.info("OLD: mac = " + Arrays.toString(mac));
        LOG.info("OLD: calcmac = " + Arrays.toString(calcmac));
        if (Arrays.equals(mac, calcmac)) {
            LOG.info("Mac is ok");
            InputStream cis = SignalBridge.getCipherInputStream(gzip, mbk.getAesKey());
            GZIPInputStream gis = new GZIPInputStream(cis);
            System.err.println("GIS = " + gis);
            return gis;
        } else {
            LOG.info("Mac is not ok");
            throw new IllegalArgumentException(
                    "Backup in wrong format, mac doesn't match");
        }
    }

    /**
     * Copies all but the trailing 32 bytes in blocks of 4096, and the min call keeps the final
     * read from reaching the MAC. Example: 10,000 bytes become 9,968, read as 4096, 4096 and 1776.
     * Files of 32 bytes or fewer give an empty copy.
     */
    static File copyFileWithoutMac(File orig) throws IOException {
        Path targetPath = Files.createTempFile("backup", ".nomac");
        File answer = targetPath.toFile();
        try (
                RandomAccessFile macFile = new RandomAccessFile(orig, "r");
                FileOutputStream newFile = new FileOutputStream(answer)) {
            long origSize = macFile.length();
            long targetSize = origSize - 32;
            macFile.seek(0);
            int read;
            byte[] buffer = new byte[4096];
            long left = targetSize;
            while (left > 0 && (read = macFile.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                newFile.write(buffer, 0, read);
                left -= read;
            }
        }
        return answer;
    }

    /**
     * Streams the file in 4 KB blocks through HmacSHA256 and returns the 32-byte tag.
     */
    static byte[] getMacFromFile(File f, byte[] mackey)
            throws NoSuchAlgorithmException, IOException, java.security.InvalidKeyException {
        try (FileInputStream fis = new FileInputStream(f)) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mackey, "HmacSHA256"));
            byte[] buff = new byte[4096];
            int read;
            while ((read = fis.read(buff)) != -1) {
                mac.update(buff, 0, read);
            }
            return mac.doFinal();
        }
    }

    public static record BackupKeyMaterialType(byte[] macKey, byte[] aesKey) {
    }

    /**
     * The first 16 bytes of the file are the IV, and the returned stream decrypts the rest. The
     * caller owns the stream and has to close it.
     */
    public static InputStream getCipherInputStream(File encfile, byte[] aes)
            throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        FileInputStream is = new FileInputStream(encfile);
        // first read out initial vector
        byte[] iv = new byte[16];
        int read = is.read(iv);
        if (read < 16) {
            System.err.println("NOT ENOUGH IV");
        }
        LOG.info("IV = " + Arrays.toString(iv));
        Cipher cipher = SignalBridge.createCipherFromKeyMaterial(aes, iv, true);
        return new CipherInputStream(is, cipher);
    }

    /**
     * Builds AES/CBC/PKCS5Padding in decrypt or encrypt mode. A key that is not 16, 24 or 32
     * bytes, or an IV that is not 16 bytes, fails init and is rethrown as
     * IllegalArgumentException.
     */
    static Cipher createCipherFromKeyMaterial(byte[] aes, byte[] iv, boolean decrypt)
            throws NoSuchPaddingException, InvalidAlgorithmParameterException {
        try {
            SecretKeySpec spec = new SecretKeySpec(aes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int mode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            cipher.init(mode, spec, ivSpec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | java.security.InvalidKeyException | InvalidAlgorithmParameterException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Wrong key material, couldn't create cipher", ex);
        }
    }
}
