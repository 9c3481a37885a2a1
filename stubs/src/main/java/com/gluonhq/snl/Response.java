// Stand-in for the com.gluonhq.snl network library: an HTTP client for one server, with only the members this library calls.
package com.gluonhq.snl;

public record Response(int statusCode, byte[] body) {

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}
