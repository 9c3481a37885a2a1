/*
 * Holder class that can be created only through create; it stores no state.
 */
package io.pelvilin.equation.groups;

import io.pelvilin.equation.net.*;

public final class ClientZkOperations {

    private ClientZkOperations() {
    }

    public static ClientZkOperations create(NetworkConfiguration configuration) {
        return new ClientZkOperations();
    }
}
