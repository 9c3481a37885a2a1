/*
 * Polls the local network interfaces on a daemon thread and notifies registered listeners whenever
 * the status flips between up and down. The network counts as up when any interface is up and is
 * not a loopback interface.
 */
package io.pelvilin.equation;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.logging.*;

public class NetworkMonitor {

    private static final Logger LOG = Logger.getLogger(NetworkMonitor.class.getName());

    /**
     * Set by a check at construction, so listeners hear only later changes.
     */
    public volatile boolean networkStatus = check();
    /**
     * Copy-on-write, so listeners can be added or removed while the poller iterates over them.
     */
    private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();

    public NetworkMonitor() {
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "NetworkMonitor");
            t.setDaemon(true);
            return t;
        });
        // The first poll runs 3 s after construction, and each later poll runs 3 s after the
        // previous one finishes.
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

    /**
     * A SocketException is logged and reported as down.
     */
    private static boolean check() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return false;
    }
}
