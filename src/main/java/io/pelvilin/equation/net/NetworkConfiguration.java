/*
 * Immutable endpoint settings read from a map. Each URL falls back to its default when its key is
 * absent, and sender test mode is on only for a Boolean TRUE value.
 */
package io.pelvilin.equation.net;

import java.util.*;

public record NetworkConfiguration(String serviceUrl, String storageUrl, String cdnUrl, boolean isSenderTestMode) {

    public static NetworkConfiguration createNetworkConfiguration(Map<String, Object> config) {
        return new NetworkConfiguration((String) config.getOrDefault("serviceUrl", "https://chat.signal.org"),
                (String) config.getOrDefault("storageUrl", "https://storage.signal.org"),
                (String) config.getOrDefault("cdnUrl", "https://cdn.signal.org"),
                Boolean.TRUE.equals(config.get("senderTestMode")));
    }
}
