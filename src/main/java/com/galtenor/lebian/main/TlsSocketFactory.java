/*
 * SSLSocketFactory that hands every request to a delegate and then adjusts the protocols of the
 * socket it gets back. The no-argument constructor uses the HttpsURLConnection default factory,
 * and the other constructor builds a fresh TLS context. Cipher-suite queries pass straight through
 * unchanged.
 */
package com.galtenor.lebian.main;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Wraps the platform default factory and enables every TLS protocol the socket supports, which on
 * older Android turns on TLS versions that are supported but off by default; SSL versions stay off.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Chosen at construction and never replaced; every createSocket overload goes through it.
     */
    final SSLSocketFactory delegate;

    public TlsSocketFactory() {
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /**
     * Sockets come from a TLS context that checks servers with the given trust manager.
     */
    public TlsSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the provider pick its default source.
            sslContext.init(null, new TrustManager[] { trustManager }, null);
            this.delegate = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A missing TLS algorithm or a failed init becomes an unchecked exception, so this
            // constructor never throws a checked one.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket, such as one opened through a
        // proxy; autoClose decides whether closing the TLS socket also closes s.
        return this.enableAllTlsProtocols(this.delegate.createSocket(s,host,port,autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return this.enableAllTlsProtocols(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return this.enableAllTlsProtocols(this.delegate.createSocket(host, port,localHost,localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return this.enableAllTlsProtocols(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return this.enableAllTlsProtocols(this.delegate.createSocket(address, port,localAddress,localPort));
    }

    /**
     * Filters by name prefix: supported {SSLv3, TLSv1, TLSv1.1, TLSv1.2} becomes enabled {TLSv1,
     * TLSv1.1, TLSv1.2}. A socket that is not an SSLSocket is returned untouched.
     */
    private Socket enableAllTlsProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            List<String> tls = new ArrayList<String>();
            for (String protocol : ((SSLSocket)socket).getSupportedProtocols()) {
                if (protocol.startsWith("TLS")) {
                    tls.add(protocol);
                }
            }
            ((SSLSocket)socket).setEnabledProtocols(tls.toArray(new String[0]));
        }
        return socket;
    }
}
