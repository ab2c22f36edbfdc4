/*
 * Accepts a TLS host only when it equals the configured host exactly and the platform's default
 * HTTPS hostname verifier also accepts it for the session.
 */
package com.galtenor.lebian.main;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class ExactHostnameVerifier implements HostnameVerifier {
    final String expectedHost;
    ExactHostnameVerifier(String host) {
        expectedHost = host;
    }
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return expectedHost.equals(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
