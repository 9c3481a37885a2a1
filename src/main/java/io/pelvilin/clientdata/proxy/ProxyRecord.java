/*
 * Proxy row values; key is nullable so that a new row can get an assigned id.
 */
package io.pelvilin.clientdata.proxy;

public record ProxyRecord(Long key, String host, int port, String identifier, String remoteId) {
}
