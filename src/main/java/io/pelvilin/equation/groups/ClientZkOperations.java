package io.pelvilin.equation.groups;

import io.pelvilin.equation.net.NetworkConfiguration;

public final class ClientZkOperations {

    private ClientZkOperations() {
    }

    public static ClientZkOperations create(NetworkConfiguration configuration) {
        return new ClientZkOperations();
    }
}
