/*
 * Runs a QUIC server that relays each incoming stream to a TCP host and port named on the stream's
 * first line. startProcessing builds the connector on a daemon thread, with a fresh self-signed EC
 * certificate, then registers the equation-proxy protocol and starts listening. Each peer-opened
 * stream is handled in relay, which opens the socket and copies bytes both ways with pipe. Each
 * direction runs on its own thread and closes its side when its input ends.
 */
package io.pelvilin.equation.proxy;

import java.io.*;
import java.net.Socket;
import java.security.*;
import java.security.cert.*;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.logging.*;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import tech.kwik.core.QuicStream;
import tech.kwik.core.log.NullLogger;
import tech.kwik.core.server.*;

public class QuicServerTransport {

    private static final Logger LOG = Logger.getLogger(QuicServerTransport.class.getName());
    /**
     * Protects the key entry inside the in-memory keystore, which is never saved.
     */
    private static final char[] PASSWORD = "proxy".toCharArray();

    public void startProcessing() throws Exception {
        // kwik's receive loop inherits the daemon status of the thread that builds the connector
        FutureTask<ServerConnector> build = new FutureTask<>(QuicServerTransport::createConnector);
        daemon(build);
        ServerConnector connector = build.get();
        connector.registerApplicationProtocol("equation-proxy", (protocol, connection) ->
                new ApplicationProtocolConnection() {
            @Override
            public void acceptPeerInitiatedStream(QuicStream stream) {
                // Each stream is relayed on its own daemon thread, so this callback returns at
                // once.
                daemon(() -> relay(stream));
            }
        });
        connector.start();
        LOG.info("QUIC proxy started");
    }

    private static ServerConnector createConnector() throws Exception {
        var generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keyPair = generator.generateKeyPair();
        var algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        var name = new X500Name("CN=equation-proxy");
        long now = System.currentTimeMillis();
        var gen = new V3TBSCertificateGenerator();
        gen.setSerialNumber(new ASN1Integer(now));
        gen.setSignature(algorithm);
        gen.setIssuer(name);
        gen.setSubject(name);
        // Valid from one day before now to 3650 days after.
        gen.setStartDate(new Time(new Date(now - 86_400_000L)));
        gen.setEndDate(new Time(new Date(now + 3650 * 86_400_000L)));
        gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        TBSCertificate tbs = gen.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbs.getEncoded());
        // An X.509 certificate is the TBS part, the algorithm and the signature over the TBS DER
        // encoding, in that order.
        byte[] der = new DERSequence(new ASN1Encodable[]{tbs, algorithm, new DERBitString(signature.sign())})
                .getEncoded();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("proxy", keyPair.getPrivate(), PASSWORD, new Certificate[]{
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der))});
        return ServerConnector.builder().withPort(Integer.getInteger("proxyserver.port", 7443))
                .withKeyStore(keyStore, "proxy", PASSWORD).withLogger(new NullLogger()).build();
    }

    private static void relay(QuicStream stream) {
        try {
            InputStream in = stream.getInputStream();
            var target = new StringBuilder();
            // The target is read byte by byte up to the first newline, so no payload after it is
            // consumed. Each byte becomes one char.
            for (int c; (c = in.read()) >= 0 && c != '\n';) {
                target.append((char) c);
            }
            // lastIndexOf keeps any colons inside the host, and trim drops a trailing carriage
            // return. A line without a colon throws, which resets the stream below.
            int colon = target.lastIndexOf(":");
            var socket = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1).trim()));
            InputStream socketIn = socket.getInputStream();
            OutputStream out = stream.getOutputStream();
            // Copies socket to stream on a helper thread. When the socket's input ends, the QUIC
            // output and the socket are closed.
            daemon(() -> pipe(socketIn, out, () -> {
                out.close();
                socket.close();
            }));
            // Copies stream to socket on this thread. When the stream ends the socket is only
            // half-closed, so replies keep flowing back.
            pipe(in, socket.getOutputStream(), socket::shutdownOutput);
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, null, ex);
            stream.resetStream(1);
        }
    }

    private static void pipe(InputStream in, OutputStream out, Closeable end) {
        // end is closed in every case, whether input ends normally or an IOException occurs (that
        // exception is logged at FINE). Flushing each chunk keeps relayed data from being held
        // back.
        try (end) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0;) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ex) {
            LOG.log(Level.FINE, null, ex);
        }
    }

    private static void daemon(Runnable task) {
        var thread = new Thread(task, "quic-proxy");
        thread.setDaemon(true);
        thread.start();
    }
}
