package io.pelvilin.equation;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;

/** One account on the fake service, with a client that records what it is told. */
public class Peer implements MessagingClient, AutoCloseable {

    public record Receipt(UserKey user, RecipientKey recipient, int type, List<Long> timestamps) {
    }

    public record Typing(RecipientKey sender, RecipientKey channel, boolean started) {
    }

    public record Call(UserRecord sender, CallMessage message) {
    }

    public final EquationManager manager;
    public final SignalBridge bridge;
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    public Peer(Path dir, boolean register) throws Exception {
        manager = new EquationManager(dir);
        bridge = manager.createSignalBridge(Map.of("fakeNetworkApi", true));
        bridge.setMessagingClient(this);
        if (register) {
            bridge.registerAccount(manager.getAciStore());
            bridge.startListening();
        }
    }

    public UserRecord me() {
        return manager.getAccount().getUser();
    }

    /** The other account as this one knows it. */
    public UserRecord user(Peer other) {
        return manager.getUserService().getUserByServiceId(other.me().aci());
    }

    @SuppressWarnings("unchecked")
    public <T> T next(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        Object event;
        while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type.isInstance(event)) {
                return (T) event;
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " arrived");
    }

    public void none(Class<?> type) throws InterruptedException {
        Object event;
        while ((event = events.poll(3, TimeUnit.SECONDS)) != null) {
            if (type.isInstance(event)) {
                throw new AssertionError("Unexpected " + event);
            }
        }
    }

    @Override
    public void gotMessageRecord(MessageRecord record) {
        events.add(record);
    }

    @Override
    public void gotReceiptMessage(UserKey user, RecipientKey recipient, int type, List<Long> timestamps, long ts) {
        events.add(new Receipt(user, recipient, type, timestamps));
    }

    @Override
    public void gotContactRecord(ContactRecord contactRecord) {
        events.add(contactRecord);
    }

    @Override
    public void gotCanvasUpdate(CanvasDbRecord canvas) {
        events.add(canvas);
    }

    @Override
    public void updateUser(UserRecord user) {
        events.add(user);
    }

    @Override
    public void gotTypingMessage(RecipientKey sender, RecipientKey channel, boolean started) {
        events.add(new Typing(sender, channel, started));
    }

    @Override
    public void gotCallMessage(UserRecord sender, int deviceId, CallMessage callMessage) {
        events.add(new Call(sender, callMessage));
    }

    @Override
    public void close() {
        bridge.shutdown();
    }
}
