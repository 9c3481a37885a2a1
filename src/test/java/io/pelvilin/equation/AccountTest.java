/*
 * Tests registration against the fake network. A wrong code is refused before the logged code
 * succeeds. Unlinking halts one peer's websocket, so messages to it get no receipt and its own
 * sends return -1.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.gluonhq.snl.NetworkClient.WsStatus;
import com.gluonhq.snl.Response;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.net.FakeNetworkAPI;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DeviceKeys;

class AccountTest {

    @TempDir
    Path dir;

    @Test
    void registersWithTheLoggedCodeAndRefusesAWrongOne() throws Exception {
        // Capture starts before the Peer exists, so the fake network's verification line is
        // caught.
        List<String> logged = Peer.log(FakeNetworkAPI.class);
        try (Peer peer = new Peer(dir, false)) {
            assertTrue(peer.bridge.registerAccount("+15550123", "token", "sms", peer.manager.getAciStore()).success());
            // 33 is the length of the prefix, leaving only the code.
            String code = logged.stream().filter(m -> m.startsWith("Verification code for +15550123: "))
                    .findFirst().orElseThrow().substring(33);
            // Picks a code that surely differs from the real one.
            assertFalse(peer.bridge.confirmRegistrationCode(code.equals("000000") ? "111111" : "000000").success());
            assertNull(peer.manager.getAccount());
            assertTrue(peer.bridge.confirmRegistrationCode(code).success());
            assertEquals("+15550123", peer.manager.getAciStore().getCredentialsProvider().getE164());
            assertNotNull(peer.me().profileKey());
        }
    }

    @Test
    void unlinkStopsDeliveryAndShutsTheBridgeDown() throws Exception {
        try (Peer a = new Peer(dir.resolve("a"), true); Peer b = new Peer(dir.resolve("b"), true)) {
            // Fetches a's published keys from the fake server; the body is one length-delimited
            // DeviceKeys message.
            Response keys = b.bridge.sendRequest(HttpRequest.newBuilder(URI.create(b.bridge.getServerAddress()
                    + "/v2/keys/" + a.me().aci().toServiceIdString() + "/*")).GET().build(), null);
            assertArrayEquals(a.manager.getAciStore().getIdentityKeyPair().getPublicKey().serialize(),
                    DeviceKeys.parseDelimitedFrom(new ByteArrayInputStream(keys.body())).getIdentityKey().toByteArray());

            a.bridge.unlink();
            assertEquals(WsStatus.HALT, a.bridge.getNetworkAPI().getIdentifiedClient().getWsStatus());
            // b's send still completes, but its stored copy stays at receipt status 0 because no
            // receipt comes back.
            b.bridge.sendMessage(b.user(a).recipient().key(), new Message().content("still there?")).get();
            MessageKey key = b.next(MessageRecord.class).message().key();
            assertEquals(0, b.db().getMessageData().findByKey(key).receiptStatus());
            // sendMessage yields -1 once the bridge is unlinked.
            assertEquals(-1L, a.bridge.sendMessage(a.user(b).recipient().key(), new Message().content("late")).get());
        }
    }
}
