package io.pelvilin.equation.registration;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserService;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId.Aci;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DeviceKeys;

/**
 * Registers a new account: verification session, code, account creation and key upload.
 */
public class AccountRegistration {

    private final EquationManager equation;
    private final SqliteStorageBean storage;
    private final WaveStore waveStore;
    private String number;
    private String sessionId;

    public AccountRegistration(EquationManager equation, SqliteStorageBean storage, WaveStore waveStore) {
        this.equation = equation;
        this.storage = storage;
        this.waveStore = waveStore;
    }

    public RegistrationResponse registerAccount(String number, String token, String transport) {
        this.number = number;
        try {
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
        String password = UUID.randomUUID().toString();
        String answer = call("POST", "/v1/registration", String.format(
                "{\"sessionId\":\"%s\",\"number\":\"%s\",\"password\":\"%s\",\"registrationId\":%d}",
                sessionId, number, password, waveStore.getLocalRegistrationId()));
        Aci aci = Aci.parseFromString(NetworkAPI.jsonValue(answer, "uuid"));
        waveStore.setCredentials(aci, NetworkAPI.jsonValue(answer, "number"), 1, password);

        ECPrivateKey identity = waveStore.getIdentityKeyPair().getPrivateKey();
        long now = System.currentTimeMillis();
        ECKeyPair signed = ECKeyPair.generate();
        SignedPreKeyRecord signedPreKey = new SignedPreKeyRecord(1, now, signed,
                identity.calculateSignature(signed.getPublicKey().serialize()));
        KEMKeyPair kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        KyberPreKeyRecord kyberPreKey = new KyberPreKeyRecord(1, now, kyber,
                identity.calculateSignature(kyber.getPublicKey().serialize()));
        waveStore.storeSignedPreKey(1, signedPreKey);
        waveStore.storeKyberPreKey(1, kyberPreKey);
        DeviceKeys keys = DeviceKeys.newBuilder()
                .setDeviceId(1)
                .setRegistrationId(waveStore.getLocalRegistrationId())
                .setIdentityKey(ByteString.copyFrom(waveStore.getIdentityKeyPair().getPublicKey().serialize()))
                .setSignedPreKeyId(1)
                .setSignedPreKey(ByteString.copyFrom(signed.getPublicKey().serialize()))
                .setSignedPreKeySignature(ByteString.copyFrom(signedPreKey.getSignature()))
                .setKyberPreKeyId(1)
                .setKyberPreKey(ByteString.copyFrom(kyber.getPublicKey().serialize()))
                .setKyberPreKeySignature(ByteString.copyFrom(kyberPreKey.getSignature()))
                .build();
        NetworkAPI.check(api().sendRequest("PUT", "/v2/keys", keys.toByteArray()));

        UserService userService = equation.getUserService();
        byte[] profileKey = new byte[32];
        new SecureRandom().nextBytes(profileKey);
        storage.getUserData().updateProfileKey(userService.getUserByServiceId(aci).key(), profileKey);
        equation.setAccount(new Account(userService.getUserByServiceId(aci), new Account.Preferences(true, true)));
    }

    private NetworkAPI api() {
        return equation.getSignalBridge().getNetworkAPI();
    }

    private String call(String method, String path, String json) throws IOException {
        return new String(NetworkAPI.check(api().sendRequest(method, path, json.getBytes(StandardCharsets.UTF_8)))
                .body(), StandardCharsets.UTF_8);
    }
}
