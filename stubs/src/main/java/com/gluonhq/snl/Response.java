// Stand-in for the com.gluonhq.snl network library: only the members this library calls.
package com.gluonhq.snl;

public record Response(int statusCode, byte[] body) {

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}
