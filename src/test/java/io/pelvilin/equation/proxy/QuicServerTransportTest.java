package io.pelvilin.equation.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import tech.kwik.core.QuicClientConnection;
import tech.kwik.core.QuicStream;

class QuicServerTransportTest {

    @Test
    void relaysLineToTcpEchoServer() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        System.setProperty("proxyserver.port", Integer.toString(port));
        new QuicServerTransport().startProcessing();
        try (ServerSocket echo = new ServerSocket(0)) {
            Thread echoThread = new Thread(() -> {
                try (Socket socket = echo.accept()) {
                    socket.getInputStream().transferTo(socket.getOutputStream());
                } catch (Exception ex) {
                }
            });
            echoThread.setDaemon(true);
            echoThread.start();
            QuicClientConnection client = QuicClientConnection.newBuilder()
                    .uri(URI.create("https://localhost:" + port)).applicationProtocol("equation-proxy")
                    .noServerCertificateCheck().build();
            client.connect();
            QuicStream stream = client.createStream(true);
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
