// Stand-in for the com.gluonhq.snl network library: only the members this library calls.
package com.gluonhq.snl;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;
import org.whispersystems.signalservice.api.messages.*;
import org.whispersystems.signalservice.api.util.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

public class NetworkClient {

    public enum WsStatus {
        OPEN, HALT
    }

    private final URI server;
    private final Optional<CredentialsProvider> credentials;
    private volatile WsStatus wsStatus = WsStatus.OPEN;
    private boolean queueEmptyReported;
    private HttpClient httpClient;

    public NetworkClient(URI server, Optional<CredentialsProvider> credentials) {
        this.server = server;
        this.credentials = credentials;
    }

    public Response sendRequest(HttpRequest request, byte[] body) throws IOException {
        if (wsStatus == WsStatus.HALT) {
            throw new IOException("NetworkClient halted");
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(request, (name, value) -> true).method(request.method(),
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        credentials.filter(c -> c.getAci() != null).ifPresent(c -> builder.header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((c.getAci().toServiceIdString() + "." + c.getDeviceId() + ":"
                        + c.getPassword()).getBytes(StandardCharsets.UTF_8))));
        return exchange(builder.build(), body);
    }

    protected Response exchange(HttpRequest request, byte[] body) throws IOException {
        try {
            synchronized (this) {
                if (httpClient == null) {
                    httpClient = HttpClient.newHttpClient();
                }
            }
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            return new Response(response.statusCode(), response.body());
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
    }

    public SignalServiceEnvelope read(long timeout, TimeUnit unit) throws IOException, TimeoutException {
        long end = System.currentTimeMillis() + unit.toMillis(timeout);
        while (true) {
            Response response = sendRequest(HttpRequest.newBuilder(server.resolve("/v1/messages")).GET().build(), null);
            if (response.statusCode() == 200) {
                queueEmptyReported = false;
                return new SignalServiceEnvelope(Envelope.parseFrom(response.body()));
            }
            if (!response.isSuccessful()) {
                throw new IOException("Reading messages failed with status " + response.statusCode());
            }
            if (!queueEmptyReported) {
                queueEmptyReported = true;
                return null;
            }
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException("No message within " + timeout + " " + unit);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        }
    }

    public void halt() {
        wsStatus = WsStatus.HALT;
    }

    public WsStatus getWsStatus() {
        return wsStatus;
    }
}
