package io.pelvilin.equation;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Watches whether a non-loopback network interface is up and tells the listeners when that changes.
 */
public class NetworkMonitor {

    private static final Logger LOG = Logger.getLogger(NetworkMonitor.class.getName());

    public volatile boolean networkStatus = check();
    private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();

    public NetworkMonitor() {
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "NetworkMonitor");
            t.setDaemon(true);
            return t;
        });
        ses.scheduleWithFixedDelay(() -> {
            boolean now = check();
            if (now != networkStatus) {
                networkStatus = now;
                LOG.info("Network status changed to " + now);
                listeners.forEach(l -> l.accept(now));
            }
        }, 3, 3, TimeUnit.SECONDS);
    }

    public void addNetworkListener(Consumer<Boolean> listener) {
        listeners.add(listener);
    }

    public void removeNetworkListener(Consumer<Boolean> listener) {
        listeners.remove(listener);
    }

    private static boolean check() {
        try {
            return NetworkInterface.networkInterfaces().anyMatch(ni -> {
                try {
                    return ni.isUp() && !ni.isLoopback();
                } catch (SocketException ex) {
                    return false;
                }
            });
        } catch (SocketException ex) {
            return false;
        }
    }
}
