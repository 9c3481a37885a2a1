// Stand-in for the Signal service: one service inside this JVM, shared by every FakeNetworkAPI,
// so that clients in the same JVM reach each other (accounts, mailboxes, keys, verification, CDN).
package io.pelvilin.equation.net;

import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import io.pelvilin.equation.NetworkMonitor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DeviceKeys;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

public class FakeNetworkAPI extends NetworkAPI {

    private static final Logger LOG = Logger.getLogger(FakeNetworkAPI.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    /** Devices by "aci.deviceId". */
    private static final Map<String, Device> DEVICES = new HashMap<>();
    private static final Map<String, String> ARCHIVES = new HashMap<>();
    private static final Map<String, byte[]> CDN = new HashMap<>();

    private static final class Session {

        String number;
        String code;
        boolean verified;
    }

    private static final class Device {

        final String password;
        final Deque<Envelope> mailbox = new ArrayDeque<>();
        DeviceKeys keys;

        Device(String password) {
            this.password = password;
        }
    }

    public FakeNetworkAPI(Optional<CredentialsProvider> credentials, NetworkConfiguration config,
            NetworkMonitor networkMonitor) {
        super(credentials, config, networkMonitor);
    }

    @Override
    protected NetworkClient createClient(String url, Optional<CredentialsProvider> credentials) {
        return new NetworkClient(URI.create(url), credentials) {
            @Override
            protected Response exchange(HttpRequest request, byte[] body) throws IOException {
                return handle(request, body);
            }
        };
    }

    private static synchronized Response handle(HttpRequest request, byte[] body) throws IOException {
        String method = request.method();
        String path = request.uri().getPath();
        String[] p = path.split("/");
        String json = body == null ? "" : new String(body, StandardCharsets.UTF_8);
        String me = requester(request);
        String account = me == null ? null : me.substring(0, me.lastIndexOf('.'));
        if (path.startsWith("/v1/verification/session")) {
            if (p.length == 4) {
                Session session = new Session();
                session.number = jsonValue(json, "number");
                String id = UUID.randomUUID().toString();
                SESSIONS.put(id, session);
                return ok(String.format("{\"id\":\"%s\"}", id));
            }
            Session session = SESSIONS.get(p[4]);
            if (session == null) {
                return status(404);
            }
            if (method.equals("POST")) {
                session.code = String.format("%06d", RANDOM.nextInt(1_000_000));
                LOG.info("Verification code for " + session.number + ": " + session.code);
                return ok("{}");
            }
            session.verified |= session.code != null && session.code.equals(jsonValue(json, "code"));
            return session.verified ? ok("{\"verified\":true}") : status(403);
        }
        if (path.equals("/v1/registration")) {
            String sessionId = jsonValue(json, "sessionId");
            Session session = SESSIONS.get(sessionId);
            String number;
            if ("nosession".equals(sessionId)) {
                number = String.format("+1555%07d", RANDOM.nextInt(10_000_000));
            } else if (session != null && session.verified) {
                number = session.number;
            } else {
                return status(403);
            }
            String aci = UUID.randomUUID().toString();
            DEVICES.put(aci + ".1", new Device(jsonValue(json, "password")));
            return ok(String.format("{\"uuid\":\"%s\",\"number\":\"%s\"}", aci, number));
        }
        if (path.equals("/v2/keys") && me != null) {
            DEVICES.get(me).keys = DeviceKeys.parseFrom(body);
            return status(200);
        }
        if (path.startsWith("/v2/keys/")) {
            String prefix = p[3] + ".";
            if (DEVICES.keySet().stream().noneMatch(k -> k.startsWith(prefix))) {
                return status(404);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<String, Device> e : DEVICES.entrySet()) {
                if (e.getKey().startsWith(prefix) && !e.getKey().equals(me) && e.getValue().keys != null) {
                    e.getValue().keys.writeDelimitedTo(out);
                }
            }
            return new Response(200, out.toByteArray());
        }
        if (path.startsWith("/v1/messages/") && method.equals("PUT")) {
            String prefix = p[3] + ".";
            Envelope envelope = Envelope.parseFrom(body).toBuilder().setServerTimestamp(System.currentTimeMillis()).build();
            boolean known = false;
            for (Map.Entry<String, Device> e : DEVICES.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    known = true;
                    if (!e.getKey().equals(me)) {
                        e.getValue().mailbox.add(envelope);
                    }
                }
            }
            return status(known ? 200 : 404);
        }
        if (path.equals("/v1/messages")) {
            Envelope envelope = me == null ? null : DEVICES.get(me).mailbox.poll();
            return envelope == null ? status(204) : new Response(200, envelope.toByteArray());
        }
        if (path.equals("/v1/devices/transfer_archive")) {
            if (method.equals("PUT")) {
                ARCHIVES.put(account, json);
                return status(200);
            }
            String url = ARCHIVES.get(account);
            return url == null ? status(204) : ok(url);
        }
        if (path.startsWith("/v1/devices/") && method.equals("DELETE")) {
            DEVICES.remove(account + "." + p[3]);
            return status(204);
        }
        if (method.equals("PUT")) {
            CDN.put(path, body);
            return status(200);
        }
        byte[] stored = CDN.get(path);
        return stored == null ? status(404) : new Response(200, stored);
    }

    /**
     * The "aci.deviceId" of the device that the Authorization header names, or null.
     */
    private static String requester(HttpRequest request) {
        Optional<String> auth = request.headers().firstValue("Authorization");
        if (auth.isEmpty()) {
            return null;
        }
        String[] user = new String(Base64.getDecoder().decode(auth.get().substring(6)), StandardCharsets.UTF_8)
                .split(":", 2);
        Device device = DEVICES.get(user[0]);
        return device != null && device.password.equals(user[1]) ? user[0] : null;
    }

    private static Response ok(String json) {
        return new Response(200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static Response status(int code) {
        return new Response(code, new byte[0]);
    }
}
