/*
 * Registers a phone number with the server in two steps and then sets up the new account locally.
 * registerAccount opens a verification session and asks for a code, keeping the number and session
 * id in fields. submitCode sends the code back. Once the server answers verified, createAccount
 * registers with a random password, stores the returned ACI and credentials, uploads one signed
 * and one Kyber pre-key, and installs a fresh profile key and the Account. Both public steps turn
 * a caught exception into a failed RegistrationResponse that carries the exception message.
 */
package io.pelvilin.equation.registration;

import com.google.protobuf.*;
import io.pelvilin.clientdata.*;
import io.pelvilin.equation.*;
import io.pelvilin.equation.model.*;
import io.pelvilin.equation.net.*;
import io.pelvilin.equation.user.*;
import java.io.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;
import org.signal.libsignal.protocol.ServiceId.*;
import org.signal.libsignal.protocol.ecc.*;
import org.signal.libsignal.protocol.kem.*;
import org.signal.libsignal.protocol.state.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public class AccountRegistration {

    private final EquationManager equation;
    private final SqliteStorageBean storage;
    private final WaveStore waveStore;
    /**
     * Set by registerAccount and read later by createAccount, so registration has to start on the
     * same instance.
     */
    private String number;
    /**
     * Session id from the first request; submitCode and createAccount send it back, so they depend
     * on an earlier registerAccount.
     */
    private String sessionId;

    public AccountRegistration(EquationManager equation, SqliteStorageBean storage, WaveStore waveStore) {
        this.equation = equation;
        this.storage = storage;
        this.waveStore = waveStore;
    }

    public RegistrationResponse registerAccount(String number, String token, String transport) {
        this.number = number;
        try {
            // The session id is the "id" field of the reply, and the second request asks for the
            // code over the given transport.
            sessionId = NetworkAPI.jsonValue(call("POST", "/v1/verification/session",
                    String.format("{\"number\":\"%s\",\"pushToken\":\"%s\"}", number, token)), "id");
            call("POST", "/v1/verification/session/" + sessionId + "/code",
                    String.format("{\"transport\":\"%s\"}", transport));
            return new RegistrationResponse(true, sessionId);
        } catch (IOException ex) {
            return new RegistrationResponse(false, ex.getMessage());
        }
    }

    public RegistrationResponse submitCode(String code) {
        try {
            String answer = call("PUT", "/v1/verification/session/" + sessionId + "/code",
                    String.format("{\"code\":\"%s\"}", code));
            // The value is compared with the string "true", so a missing field counts as not
            // verified and no account is created.
            if (!"true".equals(NetworkAPI.jsonValue(answer, "verified"))) {
                return new RegistrationResponse(false, "Code not verified");
            }
            createAccount(sessionId);
            return new RegistrationResponse(true, sessionId);
        } catch (Exception ex) {
            return new RegistrationResponse(false, ex.getMessage());
        }
    }

    public void createAccount(String sessionId) throws Exception {
        // Random UUID text becomes the account password, sent here and kept with the credentials
        // below.
        String password = UUID.randomUUID().toString();
        String answer = call("POST", "/v1/registration", String.format(
                "{\"sessionId\":\"%s\",\"number\":\"%s\",\"password\":\"%s\",\"registrationId\":%d}",
                sessionId, number, password, waveStore.getLocalRegistrationId()));
        Aci aci = Aci.parseFromString(NetworkAPI.jsonValue(answer, "uuid"));
        // Device id 1 is stored with the credentials, the same id used in the key upload.
        waveStore.setCredentials(aci, NetworkAPI.jsonValue(answer, "number"), 1, password);

        ECPrivateKey identity = waveStore.getIdentityKeyPair().getPrivateKey();
        long now = System.currentTimeMillis();
        ECKeyPair signed = ECKeyPair.generate();
        // Pre-key id 1 is used for both keys, and each signature covers the serialized public key
        // and is made with the identity private key.
        var signedPreKey = new SignedPreKeyRecord(1, now, signed,
                identity.calculateSignature(signed.getPublicKey().serialize()));
        KEMKeyPair kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        var kyberPreKey = new KyberPreKeyRecord(1, now, kyber,
                identity.calculateSignature(kyber.getPublicKey().serialize()));
        waveStore.storeSignedPreKey(1, signedPreKey);
        waveStore.storeKyberPreKey(1, kyberPreKey);
        DeviceKeys keys = DeviceKeys.newBuilder().setDeviceId(1).setRegistrationId(waveStore.getLocalRegistrationId())
                .setIdentityKey(ByteString.copyFrom(waveStore.getIdentityKeyPair().getPublicKey().serialize()))
                .setSignedPreKeyId(1).setSignedPreKey(ByteString.copyFrom(signed.getPublicKey().serialize()))
                .setSignedPreKeySignature(ByteString.copyFrom(signedPreKey.getSignature())).setKyberPreKeyId(1)
                .setKyberPreKey(ByteString.copyFrom(kyber.getPublicKey().serialize()))
                .setKyberPreKeySignature(ByteString.copyFrom(kyberPreKey.getSignature())).build();
        // Keys go up as protobuf bytes rather than JSON, through the same network API as the other
        // requests.
        NetworkAPI.check(api().sendRequest("PUT", "/v2/keys", keys.toByteArray()));

        UserService userService = equation.getUserService();
        byte[] profileKey = new byte[32];
        // 32 random bytes form the profile key; getUserByServiceId creates the user row for the
        // ACI if none is stored yet.
        new SecureRandom().nextBytes(profileKey);
        storage.getUserData().updateProfileKey(userService.getUserByServiceId(aci).key(), profileKey);
        equation.setAccount(new Account(userService.getUserByServiceId(aci), new Account.Preferences(true, true)));
    }

    private NetworkAPI api() {
        return equation.getSignalBridge().getNetworkAPI();
    }

    private String call(String method, String path, String json) throws IOException {
        // Request and response bodies are both UTF-8, and the body is read only from the response
        // that check returns.
        return new String(NetworkAPI.check(api().sendRequest(method, path, json.getBytes(StandardCharsets.UTF_8)))
                .body(), StandardCharsets.UTF_8);
    }
}
