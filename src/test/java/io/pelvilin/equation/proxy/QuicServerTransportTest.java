/*
 * Checks that turning on the proxy preference and creating a signal bridge leaves a QUIC listener
 * on a chosen UDP port that relays a stream to a TCP address. The client sends a host:port line
 * naming a local echo server, then a payload line, and expects that line back. The test can pass
 * only if the listener is still running after the bridge's shutdown call.
 */
package io.pelvilin.equation.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.pelvilin.equation.EquationManager;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tech.kwik.core.*;

class QuicServerTransportTest {

    @Test
    void bridgeStartsTheProxyThatRelaysToTcp(@TempDir Path dir) throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free UDP port, which is released at once so the
        // QUIC listener can bind it.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // Set before the manager and bridge are created, since the client below connects to this
        // same port.
        System.setProperty("proxyserver.port", Integer.toString(port));
        EquationManager manager = new EquationManager(dir);
        manager.getSqliteStorageBean().preference().putBoolean("proxyserver.enabled", true);
        // The bridge is shut down at once, so the relay has to keep running past this call for the
        // read below to get its echo.
        manager.createSignalBridge(Map.of("fakeNetworkApi", true)).shutdown();
        try (ServerSocket echo = new ServerSocket(0)) {
            Thread echoThread = new Thread(() -> {
                try (Socket socket = echo.accept()) {
                    // Echoes every byte back until the client side closes. Errors are dropped
                    // because the thread only serves this test.
                    socket.getInputStream().transferTo(socket.getOutputStream());
                } catch (Exception ex) {
                }
            });
            // As a daemon, the thread cannot keep the JVM alive if accept never returns.
            echoThread.setDaemon(true);
            echoThread.start();
            // noServerCertificateCheck lets the client accept whatever certificate the local
            // listener presents. The three-minute timeout leaves room for a slow first handshake.
            QuicClientConnection client = QuicClientConnection.newBuilder()
                    .uri(URI.create("https://localhost:" + port)).applicationProtocol("equation-proxy")
                    .connectTimeout(Duration.ofMinutes(3)).noServerCertificateCheck().build();
            client.connect();
            QuicStream stream = client.createStream(true);
            // The first line names the TCP target, e.g. localhost:54321. The rest is payload, so
            // the echo server returns "hello through quic\n" and readLine drops the newline.
            stream.getOutputStream().write(("localhost:" + echo.getLocalPort() + "\nhello through quic\n")
                    .getBytes(StandardCharsets.UTF_8));
            stream.getOutputStream().flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream.getInputStream(),
                    StandardCharsets.UTF_8));
            assertEquals("hello through quic", reader.readLine());
            client.close();
        }
    }
}
