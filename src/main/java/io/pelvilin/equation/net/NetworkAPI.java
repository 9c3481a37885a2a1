/*
 * Holds four HTTP clients built from one configuration: credentialed service and storage clients,
 * and unauthenticated service and CDN clients. Every client comes from the overridable
 * createClient, so a subclass can reroute all traffic. Most requests go through the credentialed
 * service client. check turns an unsuccessful response into an IOException, requestTransfer polls
 * for a transfer archive, and jsonValue pulls one field from JSON text with a regex.
 */
package io.pelvilin.equation.net;

import com.gluonhq.snl.*;
import io.pelvilin.equation.*;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import org.whispersystems.signalservice.api.util.*;

public class NetworkAPI {

    /**
     * Package-visible so SignalSender can build CDN upload URLs.
     */
    final NetworkConfiguration config;
    private final NetworkClient identified;
    private final NetworkClient unidentified;
    private final NetworkClient storage;
    private final NetworkClient cdn;

    public NetworkAPI(Optional<CredentialsProvider> credentials, NetworkConfiguration config,
            NetworkMonitor networkMonitor) {
        this.config = config;
        identified = createClient(config.serviceUrl(), credentials);
        unidentified = createClient(config.serviceUrl(), Optional.empty());
        storage = createClient(config.storageUrl(), credentials);
        cdn = createClient(config.cdnUrl(), Optional.empty());
    }

    /**
     * Runs from the constructor, so an override must not rely on its own subclass's fields.
     */
    protected NetworkClient createClient(String url, Optional<CredentialsProvider> credentials) {
        return new NetworkClient(URI.create(url), credentials);
    }

    public NetworkClient getIdentifiedClient() {
        return identified;
    }

    public NetworkClient getUnidentifiedClient() {
        return unidentified;
    }

    public NetworkClient getStorageClient() {
        return storage;
    }

    public String getServerAddress() {
        return config.serviceUrl();
    }

    public Response sendRequest(HttpRequest request, byte[] body) throws IOException {
        return identified.sendRequest(request, body);
    }

    public Response sendRequest(String method, String path, byte[] body) throws IOException {
        // path is appended to the service URL. The body bytes go to the client separately, since
        // the built request has no body publisher.
        return sendRequest(request(method, config.serviceUrl() + path), body);
    }

    public Response sendCdnRequest(HttpRequest request, byte[] body) throws IOException {
        return cdn.sendRequest(request, body);
    }

    public void retrieveProfileAvatar(String urlPath, File dest) throws IOException {
        Files.write(dest.toPath(), check(sendCdnRequest(request("GET", config.cdnUrl() + "/" + urlPath), null)).body());
    }

    public void unlink(int deviceId) throws IOException {
        check(sendRequest("DELETE", "/v1/devices/" + deviceId, null));
    }

    public String requestTransfer(Consumer<String> updates) throws IOException {
        updates.accept("Waiting for the transfer archive from the primary device");
        // Polls once a second, 300 times, about five minutes. Only a 200 ends the wait early; 204
        // or any other status keeps waiting.
        for (int i = 0; i < 300; i++) {
            Response response = sendRequest("GET", "/v1/devices/transfer_archive", null);
            if (response.statusCode() == 200) {
                return new String(response.body(), StandardCharsets.UTF_8);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        }
        throw new IOException("No transfer archive within 5 minutes");
    }

    public static String jsonValue(String json, String name) {
        // name goes into the regex unescaped. The value runs to the next quote, comma or brace,
        // and the leading quote is optional so bare numbers match. E.g. name code on {"code":
        // "123456"} gives 123456, and the result is null when the name is absent.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static HttpRequest request(String method, String url) {
        return HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody()).build();
    }

    public static Response check(Response response) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with status " + response.statusCode());
        }
        return response;
    }
}
