// Stand-in for the Signal service: one service inside this JVM, shared by every FakeNetworkAPI,
// so that clients in the same JVM reach each other (accounts, mailboxes, keys, verification, CDN).
package io.pelvilin.equation.net;

import com.gluonhq.snl.*;
import io.pelvilin.equation.*;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;
import java.util.logging.*;
import org.whispersystems.signalservice.api.util.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public class FakeNetworkAPI extends NetworkAPI {

    private static final Logger LOG = Logger.getLogger(FakeNetworkAPI.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Verification sessions keyed by a random UUID. They are created on the bare session path and
     * read back by registration through sessionId.
     */
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    // keyed by "aci.deviceId"
    private static final Map<String, Device> DEVICES = new HashMap<>();
    private static final Map<String, String> ARCHIVES = new HashMap<>();
    /**
     * Bodies of unmatched PUTs, keyed by full path, such as attachment uploads.
     */
    private static final Map<String, byte[]> CDN = new HashMap<>();

    /**
     * verified turns true once a submitted code matches and never reverts.
     */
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

    /**
     * Called by the base constructor before this subclass is initialized. Each client forwards to
     * the static handle, so only the path of each URL matters.
     */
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
        // me is aci.deviceId for an authenticated request, and account drops the device part, e.g.
        // abc.2 gives abc.
        String account = me == null ? null : me.substring(0, me.lastIndexOf('.'));
        if (path.startsWith("/v1/verification/session")) {
            if (p.length == 4) {
                var session = new Session();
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
                // Six digits, zero-padded, e.g. 42 becomes 000042. The code is only logged, and a
                // repeat POST replaces it.
                session.code = String.format("%06d", RANDOM.nextInt(1_000_000));
                LOG.info("Verification code for " + session.number + ": " + session.code);
                return ok("{}");
            }
            // Any other method submits a code. |= keeps a matched session verified, and a submit
            // before any code was issued never matches.
            session.verified |= session.code != null && session.code.equals(jsonValue(json, "code"));
            return session.verified ? ok("{\"verified\":true}") : status(403);
        }
        if (path.equals("/v1/registration")) {
            String sessionId = jsonValue(json, "sessionId");
            Session session = SESSIONS.get(sessionId);
            String number;
            // The session id nosession skips verification and gets a random number: +1555 followed
            // by seven digits.
            if ("nosession".equals(sessionId)) {
                number = String.format("+1555%07d", RANDOM.nextInt(10_000_000));
            } else if (session != null && session.verified) {
                number = session.number;
            } else {
                return status(403);
            }
            // Each registration is a new aci with only device 1.
            String aci = UUID.randomUUID().toString();
            DEVICES.put(aci + ".1", new Device(jsonValue(json, "password")));
            return ok(String.format("{\"uuid\":\"%s\",\"number\":\"%s\"}", aci, number));
        }
        if (path.equals("/v2/keys") && me != null) {
            DEVICES.get(me).keys = DeviceKeys.parseFrom(body);
            return status(200);
        }
        // && binds tighter than ||, so this matches every request under /v2/keys/ and only PUTs
        // under /v1/messages/. In both cases p[3] is the target aci.
        if (path.startsWith("/v2/keys/") || path.startsWith("/v1/messages/") && method.equals("PUT")) {
            String prefix = p[3] + ".";
            // When no device has that aci prefix the answer is 404, which SignalSender reads as an
            // unregistered recipient.
            if (DEVICES.keySet().stream().noneMatch(k -> k.startsWith(prefix))) {
                return status(404);
            }
            Envelope envelope = p[1].equals("v1") ? Envelope.parseFrom(body).toBuilder()
                    .setServerTimestamp(System.currentTimeMillis()).build() : null;
            var out = new ByteArrayOutputStream();
            // Fans out to every device of the target except the requester's own, so a message to
            // one's own aci reaches the other linked devices. For a key request each device's
            // bundle is appended length-delimited, skipping devices that never uploaded keys.
            for (Map.Entry<String, Device> e : DEVICES.entrySet()) {
                if (e.getKey().startsWith(prefix) && !e.getKey().equals(me)) {
                    if (envelope != null) {
                        e.getValue().mailbox.add(envelope);
                    } else if (e.getValue().keys != null) {
                        e.getValue().keys.writeDelimitedTo(out);
                    }
                }
            }
            return new Response(200, out.toByteArray());
        }
        if (path.equals("/v1/messages")) {
            // Pops the oldest envelope. Returns 204 when the mailbox is empty or the request is
            // unauthenticated.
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
            // Removes account.p[3], e.g. DELETE /v1/devices/2 by abc.1 removes abc.2, and answers
            // 204 whether or not it existed.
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
     * Drops the 6-character Basic prefix, Base64-decodes, and splits at the first colon into user
     * and password. Returns the user only when that device exists and the password matches, else
     * null.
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
