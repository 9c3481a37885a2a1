/*
 * Test harness that runs one client over the fake network API and records each MessagingClient
 * callback as an event in a blocking queue. Tests wait for events with poll or next, which match
 * events by class. Callbacks without a type of their own are wrapped in the small records.
 * Registration and listening happen in the constructor only when asked for, and close shuts the
 * bridge down.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;

public class Peer implements MessagingClient, AutoCloseable {

    /**
     * Event form of gotReceiptMessage; the trailing timestamp argument is not kept.
     */
    public record Receipt(UserKey user, RecipientKey recipient, int type, List<Long> timestamps) {
    }

    public record Typing(RecipientKey sender, RecipientKey channel, boolean started) {
    }

    public record Call(CallMessage message) {
    }

    public final EquationManager manager;
    public final SignalBridge bridge;
    /**
     * Filled by callbacks and drained by the test thread; a LinkedBlockingQueue lets both sides
     * use it at the same time.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    public Peer(Path dir, boolean register) throws Exception {
        manager = new EquationManager(dir);
        bridge = manager.createSignalBridge(Map.of("fakeNetworkApi", true));
        bridge.setMessagingClient(this);
        // Without register, the test drives registration itself, as AccountTest does with a phone
        // number.
        if (register) {
            bridge.registerAccount(manager.getAciStore());
            bridge.startListening();
        }
    }

    public SqliteStorageBean db() {
        return manager.getSqliteStorageBean();
    }

    public UserRecord me() {
        return manager.getAccount().getUser();
    }

    public UserRecord user(Peer other) {
        return manager.getUserService().getUserByServiceId(other.me().aci());
    }

    /** Collects what the source's logger logs from now on. */
    public static List<String> log(Class<?> source) {
        // A copy-on-write list lets the handler add lines while a test streams over them. Each
        // call adds another handler that stays on the logger for the rest of the run.
        List<String> logged = new CopyOnWriteArrayList<>();
        Logger.getLogger(source.getName()).addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return logged;
    }

    public void clear() {
        events.clear();
    }

    public <T> T poll(Class<T> type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Every wait is bounded by the one deadline, and a remaining time of zero or less returns
        // at once. Events of other classes are taken and dropped, so polling for one type loses
        // any interleaved events of another.
        for (Object e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        return null;
    }

    public <T> T next(Class<T> type) throws InterruptedException {
        // Fails with a NullPointerException named after the type when nothing arrives within 60
        // seconds.
        return Objects.requireNonNull(poll(type, 60_000), type.getSimpleName());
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
        events.add(new Call(callMessage));
    }

    @Override
    public void close() {
        bridge.shutdown();
    }
}
