/*
 * Encrypts outgoing Content with the Signal protocol and delivers each ciphertext as an Envelope
 * PUT to the recipient's message path. Pairwise sends go through sendContent, which fetches key
 * bundles when no usable session exists, builds sessions, encrypts once per device and then
 * delivers in order. Group sends encrypt once with a sender key and first give the sender-key
 * distribution to recipients that lack it. Protocol state is the WaveStore from the data store,
 * and session building and encryption hold the LockImpl and then the store's monitor. After halt,
 * sends fail with IOException.
 */
package io.pelvilin.equation.net;

import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.attachment.*;
import io.pelvilin.equation.internal.LockImpl;
import java.io.*;
import java.security.*;
import java.util.*;
import java.util.logging.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import org.signal.libsignal.protocol.*;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.groups.*;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.*;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public class SignalSender {

    private static final Logger LOG = Logger.getLogger(SignalSender.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();

    private final NetworkAPI networkAPI;
    private final CredentialsProvider credentials;
    private final WaveStore store;
    private final LockImpl lock;
    /**
     * volatile so a halt from another thread is seen by the next check.
     */
    private volatile boolean halted;

    public SignalSender(NetworkAPI networkAPI, CredentialsProvider credentials, SignalServiceDataStore dataStore,
            LockImpl lock) {
        this.networkAPI = networkAPI;
        this.credentials = credentials;
        // Requires the data store's aci store to be a WaveStore, otherwise the cast throws.
        this.store = (WaveStore) dataStore.aci();
        this.lock = lock;
    }

    public SendMessageResult sendDataMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access,
            ContentHint hint, DataMessage.Builder message, boolean urgent, boolean story, EditMessage edit)
            throws IOException, UntrustedIdentityException {
        // A non-null edit replaces the data message in the Content (see content). An untrusted
        // identity is thrown here, not returned as a result.
        return sendContent(address, content(edit, message.build(), null));
    }

    public SendMessageResult sendSyncMessage(SyncMessage message) throws IOException {
        // Addressed to this account's own aci. An untrusted identity becomes an identityFailure
        // result instead of an exception.
        return sendOrIdentityFailure(new SignalServiceAddress(credentials.getAci()),
                Content.newBuilder().setSyncMessage(message).build());
    }

    public void sendReceipt(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access,
            ReceiptMessage receipt, SyncMessage readSync, boolean story) throws IOException {
        // The receipt's result is not inspected: the read sync follows whether or not the receipt
        // was delivered, and only an IOException stops it.
        sendOrIdentityFailure(address, Content.newBuilder().setReceiptMessage(receipt).build());
        sendSyncMessage(readSync);
    }

    public SendMessageResult sendCallMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access,
            CallMessage message) throws IOException, UntrustedIdentityException {
        return sendContent(address, content(null, null, message));
    }

    /**
     * Never throws: a failed result or an exception, including one from a halted sender, is only
     * logged.
     */
    public void sendNullMessage(SignalServiceAddress address) {
        try {
            SendMessageResult result = sendContent(address,
                    Content.newBuilder().setNullMessage(NullMessage.getDefaultInstance()).build());
            if (!result.isSuccess()) {
                LOG.warning("Null message not sent: " + result);
            }
        } catch (IOException | UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public List<SendMessageResult> sendGroupMessage(UUID distributionId, Optional<byte[]> groupId,
            List<SignalServiceAddress> recipients, List<UnidentifiedAccess> access, boolean onlineOnly,
            ContentHint hint, DataMessage message, boolean urgent, boolean story, EditMessage edit,
            CallMessage callMessage) throws NoSessionException, IOException, UntrustedIdentityException,
            InvalidKeyException, InvalidRegistrationIdException {
        // Fails before any sender-key state is created or advanced.
        checkHalted();
        Content content = content(edit, message, callMessage);
        var me = new SignalProtocolAddress(credentials.getAci().toServiceIdString(), credentials.getDeviceId());
        // Devices already holding this sender key. The loop below adds to it as distributions
        // succeed.
        Set<SignalProtocolAddress> shared = store.getSenderKeySharedWith(distributionId);
        Content distribution;
        CiphertextMessage groupMessage;
        lock.lock();
        try {
            synchronized (store) {
                // Returns the distribution message for this sender key, creating the key for (me,
                // distributionId) if it is absent. The message is wrapped as Content so it can
                // travel on the pairwise path.
                distribution = Content.newBuilder().setSenderKeyDistributionMessage(ByteString.copyFrom(
                        new GroupSessionBuilder(store).create(me, distributionId).serialize())).build();
                groupMessage = new GroupCipher(store, me).encrypt(distributionId, content.toByteArray());
            }
        } finally {
            lock.unlock();
        }
        List<SendMessageResult> results = new ArrayList<>();
        for (SignalServiceAddress address : recipients) {
            String sid = address.getServiceId().toServiceIdString();
            List<SignalProtocolAddress> devices = devices(sid);
            SendMessageResult result = SendMessageResult.success(address);
            // Distribution goes out when the recipient has no usable session or any device missing
            // from shared. Sending it can build new sessions, so devices is read again before
            // recording. E.g. for a first-time recipient the list is empty, the distribution is
            // sent, and its fresh devices are then added.
            if (devices.isEmpty() || !shared.containsAll(devices)) {
                result = sendOrIdentityFailure(address, distribution);
                if (result.isSuccess()) {
                    shared.addAll(devices(sid));
                }
            }
            // A failed distribution becomes that recipient's result, and the group message is
            // skipped for it.
            results.add(result.isSuccess()
                    ? deliver(address, Envelope.Type.SENDERKEY_MESSAGE, groupMessage.serialize(), content) : result);
        }
        return results;
    }

    public List<SendMessageResult> sendGroupDataMessage(Optional<byte[]> groupId, List<SignalServiceAddress> recipients,
            List<Optional<UnidentifiedAccessPair>> access, boolean resendable, ContentHint hint, DataMessage message,
            EditMessage edit, CallMessage callMessage, boolean urgent) throws IOException {
        // Pairwise fan-out of one Content, with results in recipient order. An IOException thrown
        // by sendContent, such as after halt, aborts the remaining recipients.
        Content content = content(edit, message, callMessage);
        List<SendMessageResult> results = new ArrayList<>();
        for (SignalServiceAddress address : recipients) {
            results.add(sendOrIdentityFailure(address, content));
        }
        return results;
    }

    public SignalServiceAttachmentPointer uploadAttachment(SignalServiceAttachmentStream attachment) throws IOException {
        checkHalted();
        // 64 random bytes: the first 32 key AES-256-CBC and the last 32 key HMAC-SHA256.
        byte[] key = new byte[64];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(iv);
        try (InputStream in = attachment.getInputStream()) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
            var out = new ByteArrayOutputStream();
            out.write(iv);
            out.write(cipher.doFinal(in.readAllBytes()));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, 32, 32, "HmacSHA256"));
            // Body layout is the IV, the ciphertext, then a 32-byte MAC over both. E.g. a 100-byte
            // file pads to 112 bytes, giving a 16 + 112 + 32 = 160-byte body.
            out.write(mac.doFinal(out.toByteArray()));
            byte[] body = out.toByteArray();
            // The random id is the CDN key, so a receiver fetches /attachments/ plus this id.
            String id = UUID.randomUUID().toString();
            NetworkAPI.check(networkAPI.sendCdnRequest(
                    NetworkAPI.request("PUT", networkAPI.config.cdnUrl() + "/attachments/" + id), body));
            // Size is the stream's plaintext length. The digest is taken over the uploaded body,
            // not the plaintext.
            return new SignalServiceAttachmentPointer(AttachmentPointer.newBuilder().setCdnKey(id)
                    .setContentType(attachment.getContentType()).setKey(ByteString.copyFrom(key))
                    .setSize((int) attachment.getLength())
                    .setDigest(ByteString.copyFrom(MessageDigest.getInstance("SHA-256").digest(body)))
                    .setFileName(attachment.getFileName()).build());
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    public void halt() {
        halted = true;
    }

    protected SendMessageResult sendContent(SignalServiceAddress address, Content content)
            throws IOException, UntrustedIdentityException {
        checkHalted();
        String sid = address.getServiceId().toServiceIdString();
        try {
            byte[] keys = null;
            // Keys are fetched only when no device has a usable session. A 200 body is a sequence
            // of length-delimited DeviceKeys, one per device, and a 404 means the aci is
            // unregistered.
            if (devices(sid).isEmpty()) {
                Response response = request("GET", "/v2/keys/" + sid + "/*", null);
                if (response.statusCode() == 404) {
                    return SendMessageResult.unregisteredFailure(address);
                }
                keys = response.body();
            }
            List<CiphertextMessage> messages = new ArrayList<>();
            lock.lock();
            try {
                synchronized (store) {
                    if (keys != null) {
                        InputStream in = new ByteArrayInputStream(keys);
                        for (DeviceKeys k; (k = DeviceKeys.parseDelimitedFrom(in)) != null;) {
                            // Builds a session from each bundle without a one-time prekey, using
                            // the signed and Kyber prekeys. An untrusted identity key throws here.
                            new SessionBuilder(store, new SignalProtocolAddress(sid, k.getDeviceId())).process(
                                    new PreKeyBundle(k.getRegistrationId(), k.getDeviceId(),
                                            PreKeyBundle.NULL_PRE_KEY_ID, null,
                                            k.getSignedPreKeyId(), new ECPublicKey(k.getSignedPreKey().toByteArray()),
                                            k.getSignedPreKeySignature().toByteArray(),
                                            new IdentityKey(k.getIdentityKey().toByteArray()),
                                            k.getKyberPreKeyId(), new KEMPublicKey(k.getKyberPreKey().toByteArray()),
                                            k.getKyberPreKeySignature().toByteArray()));
                        }
                    }
                    // Re-read after processing so new sessions count. Each device gets its own
                    // encryption of the same bytes.
                    for (SignalProtocolAddress device : devices(sid)) {
                        messages.add(new SessionCipher(store, device).encrypt(content.toByteArray()));
                    }
                }
            } finally {
                lock.unlock();
            }
            // Delivery runs after the locks are released. It stops at the first failed device and
            // returns that device's result.
            for (CiphertextMessage message : messages) {
                // Until the recipient replies, messages on a new session are prekey messages, sent
                // as PREKEY_BUNDLE; otherwise the type is CIPHERTEXT.
                SendMessageResult result = deliver(address, message.getType() == CiphertextMessage.PREKEY_TYPE
                        ? Envelope.Type.PREKEY_BUNDLE : Envelope.Type.CIPHERTEXT, message.serialize(), content);
                if (!result.isSuccess()) {
                    return result;
                }
            }
            // Also reached with nothing delivered when no device has a session, e.g. after a key
            // response with no bundles.
            return SendMessageResult.success(address);
        } catch (IOException ex) {
            // Request failures other than 404 arrive as IOException and become a network failure
            // result.
            return SendMessageResult.networkFailure(address);
        } catch (org.signal.libsignal.protocol.UntrustedIdentityException ex) {
            // Rewrapped with the sid so sendOrIdentityFailure can turn it into an identityFailure.
            throw new UntrustedIdentityException(sid, ex.getUntrustedIdentity());
        } catch (InvalidKeyException | NoSessionException ex) {
            // Protocol errors escape as IOException instead of becoming a result.
            throw new IOException(ex);
        }
    }

    private SendMessageResult sendOrIdentityFailure(SignalServiceAddress address, Content content) throws IOException {
        try {
            return sendContent(address, content);
        } catch (UntrustedIdentityException ex) {
            return SendMessageResult.identityFailure(address, ex.getIdentityKey());
        }
    }

    /**
     * Includes device 1 if it has a session, plus every sub-device session. Any device whose
     * session has no sender chain is dropped, so it is neither encrypted to nor counted as usable.
     */
    private List<SignalProtocolAddress> devices(String sid) {
        synchronized (store) {
            List<SignalProtocolAddress> devices = new ArrayList<>();
            if (store.containsSession(new SignalProtocolAddress(sid, 1))) {
                devices.add(new SignalProtocolAddress(sid, 1));
            }
            store.getSubDeviceSessions(sid).forEach(d -> devices.add(new SignalProtocolAddress(sid, d)));
            devices.removeIf(d -> !store.loadSession(d).hasSenderChain());
            return devices;
        }
    }

    private SendMessageResult deliver(SignalServiceAddress address, Envelope.Type type, byte[] ciphertext,
            Content content) {
        String sid = address.getServiceId().toServiceIdString();
        Envelope envelope = Envelope.newBuilder().setType(type)
                .setSourceServiceId(credentials.getAci().toServiceIdString()).setSourceDevice(credentials.getDeviceId())
                .setDestinationServiceId(sid).setTimestamp(timestamp(content))
                .setContent(ByteString.copyFrom(ciphertext)).build();
        try {
            // A 404 maps to unregistered. Other non-success statuses throw inside request and
            // become a network failure.
            return request("PUT", "/v1/messages/" + sid, envelope.toByteArray()).statusCode() == 404
                    ? SendMessageResult.unregisteredFailure(address) : SendMessageResult.success(address);
        } catch (IOException ex) {
            return SendMessageResult.networkFailure(address);
        }
    }

    private Response request(String method, String path, byte[] body) throws IOException {
        Response response = networkAPI.sendRequest(method, path, body);
        // 404 passes through as a response so callers can report unregistered recipients.
        if (!response.isSuccessful() && response.statusCode() != 404) {
            throw new IOException(method + " " + path + " failed with status " + response.statusCode());
        }
        return response;
    }

    private void checkHalted() throws IOException {
        if (halted) {
            throw new IOException("SignalSender halted");
        }
    }

    private static Content content(EditMessage edit, DataMessage message, CallMessage call) {
        var builder = Content.newBuilder();
        // An edit takes precedence and drops both message and call. Otherwise data and call may
        // both be set, or neither.
        if (edit != null) {
            return builder.setEditMessage(edit).build();
        }
        if (message != null) {
            builder.setDataMessage(message);
        }
        if (call != null) {
            builder.setCallMessage(call);
        }
        return builder.build();
    }

    private static long timestamp(Content content) {
        // Zero or unset falls back to now. For call-only content the protobuf default data message
        // has timestamp 0, so the current time is used.
        long timestamp = content.hasEditMessage() ? content.getEditMessage().getDataMessage().getTimestamp()
                : content.getDataMessage().getTimestamp();
        return timestamp > 0 ? timestamp : System.currentTimeMillis();
    }
}
