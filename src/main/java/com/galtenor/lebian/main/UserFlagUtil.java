/*
 * Provides network helpers: connectivity state and type from ConnectivityManager, metered Wi-Fi
 * detection through a reflective getMeteredHint call, and GET/POST requests that return a
 * PairHolder. In the PairHolder, intValue is the status, or -1 if no response arrived, and
 * stringValue is the body, set only on 200. requestGet and requestPost take a short hostname tag
 * from the URL and route to the HTTP or HTTPS variant by scheme. If the HTTP variants hit a
 * cleartext-not-permitted error, they rewrite the URL to https, store 1 in the global
 * USE_HTTP_OR_HTTPS setting and retry over HTTPS. The HTTPS variants read that setting. At 1 they
 * trust only a certificate asset chosen by the hostname tag.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class UserFlagUtil {
    /**
     * This is the log tag for every Logger call here.
     */
    public static final String TAG = "fa";
    /**
     * When true, openConnection logs the class of the default HTTPS socket factory before
     * replacing it.
     */
    public static boolean DEBUG = false;

    /**
     * Returns the ConnectivityManager type constant of the active network. It returns -1 when
     * there is no active network or when any exception is thrown.
     */
    public static int getNetworkType(Context context) {
        int type = -1;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                type = networkInfo.getType();
            }
        } catch (Exception ex) {

        }
        return type;
    }

    /**
     * Returns false when there is no active network or it is not connected. Unlike getNetworkType,
     * exceptions are not caught here.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Gates the error commit report; true when a network connection is up, as isConnected.
     */
    public static boolean isFlagEnabled(Context context) {
        return isConnected(context);
    }

    /**
     * Returns true only for a connected Wi-Fi or Ethernet network that isConnected and
     * isMeteredWifi do not flag as metered. For example, Wi-Fi to a phone hotspot that reports a
     * metered hint gives false.
     */
    public static boolean isUnmeteredWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) && !isMeteredWifi(context)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the type name joined directly to the subtype name, for example "MOBILE" plus "LTE"
     * gives "MOBILELTE". Metered Wi-Fi or Ethernet is reported as "MOBILE_HOTSPOT". The result is
     * an empty string when there is no active network or an exception is thrown.
     */
    public static String getNetworkTypeName(Context context) {
        String typename = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                typename = networkInfo.getTypeName() + networkInfo.getSubtypeName();
                if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) && isMeteredWifi(context)) {
                    typename = "MOBILE_HOTSPOT";
                }
            }
        } catch (Exception ex) {

        }
        return typename;
    }

    /**
     * 当前连接的wifi是否按流量计费（如手机热点）
     */
    private static boolean isMeteredWifi(Context context) {
        try {
            // The hint is read from the Wi-Fi connection info even when the active network is
            // Ethernet. A null connection info or any exception gives false.
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo == null) {
                return false;
            }
            return readMeteredHint(connectionInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * getMeteredHint is looked up by reflection and only on Jelly Bean or later. A missing method
     * or a failed invoke is logged and gives false. The boxed result is unboxed, so a null return
     * would throw.
     */
    private static boolean readMeteredHint(WifiInfo connectionInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method method = WifiInfo.class.getMethod("getMeteredHint");
                method.setAccessible(true);
                return (Boolean) method.invoke(connectionInfo);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static PairHolder requestGet(String url, Context context) {
        PairHolder response = null;
        int pos = url.indexOf(".") + 1;
        String hostname = "aishengji";
        // Any URL that contains "aishengji" anywhere uses that fixed tag instead.
        if (!url.contains("aishengji")) {
            hostname = url.substring(pos, pos + 4);
        }
        if (url.startsWith("https://")) {
            response = requestGetHttps(url, context, hostname);
        } else {
            response = requestGetHttp(url, context, hostname);
        }
        return response;
    }

    /**
     * Returns a new ExactHostnameVerifier built with the given host.
     */
    private static HostnameVerifier createHostnameVerifier(String hostname) {
        return new ExactHostnameVerifier(hostname);
    }

    /**
     * Only HttpsURLConnection instances are changed: TlsSocketFactory is set when enableAllTls is
     * true, and a verifier is always bound to the connection's own host. Plain HTTP connections
     * are returned untouched.
     */
    public static HttpURLConnection applySocketFactory(HttpURLConnection connection, boolean enableAllTls) {
        if (connection instanceof HttpsURLConnection) {
            if (enableAllTls) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory());
            }
            ((HttpsURLConnection) connection).setHostnameVerifier(createHostnameVerifier(connection.getURL().getHost()));
        }
        return connection;
    }

    /**
     * Opens a connection for the given URL. For https it first may install TlsSocketFactory as the
     * process-wide default and then applies per-connection settings.
     */
    public static HttpURLConnection openConnection(URL url, Context context) throws IOException {
        String protocol = url.getProtocol();
        String https = "https://";
        // Cutting at "://" leaves "https", which the protocol is tested against.
        String httpsProtocol = https.substring(0, https.indexOf("://"));

        if (protocol.startsWith(httpsProtocol)) {
            // The default is replaced only below Lollipop, only for hosts not containing
            // ".update-https.example", and only if it is not already a TlsSocketFactory. The
            // instanceof test keeps the replacement to once per process.
            if (!url.getHost().contains(".update-https.example")
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    && !(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof TlsSocketFactory)) {
                if (DEBUG) {
                    Logger.log(TAG, HttpsURLConnection.getDefaultSSLSocketFactory().getClass().toString());
                }
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            }
        }

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        if (protocol.startsWith(httpsProtocol)) {
            // TlsSocketFactory is set on the connection only below Lollipop. The host-bound
            // verifier is set on every HTTPS connection.
            applySocketFactory(conn, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
        }
        return conn;
    }

    /**
     * Sends the JSON as a POST body over a connection opened directly by URL.openConnection. The
     * status stays -1 if the request fails before a response code is read. The body is read only
     * on 200.
     */
    public static PairHolder requestPostHttp(String url, Context context, JSONObject jsonParam, String hostname) {
        HttpURLConnection connection = null;
        PairHolder response = new PairHolder();
        response.intValue = -1;
        try {
            URL mURL = new URL(url);
            connection = (HttpURLConnection) mURL.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Charset", "UTF-8");
            byte[] data = jsonParam.toString().getBytes();
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("accept", "application/json");

            OutputStream os = connection.getOutputStream();
            os.write(data, 0, data.length);
            os.flush();

            response.intValue = connection.getResponseCode();
            Logger.log(TAG, "responseCode=%d, url=%s", response.intValue, mURL);
            if (response.intValue == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                int n;
                while ((n = is.read(buffer)) != -1) {
                    bytestream.write(buffer, 0, n);
                }
                response.stringValue = new String(bytestream.toByteArray());
                Logger.log(TAG, "response=%s", response.stringValue);
                is.close();
                bytestream.close();
                os.close();
            }
        } catch (Exception e) {
            Logger.log(TAG, "url=%s", url);
            // The cleartext restriction is recognised only by its message text, so both phrases
            // must appear in the exception string.
            if (e.toString().contains("Cleartext HTTP traffic") && e.toString().contains("not permitted")) {
                url = url.replace("http://", "https://").replace(".update-http.example", ".update-https.example");
                // The flag persists in global settings, so every later HTTPS request through this
                // class uses the bundled certificate path.
                GlobalSettingsHelper.setGlobalInt(context, "USE_HTTP_OR_HTTPS", 1);
                Logger.log(TAG, "reqHttp: change url to https");
                // The HTTPS result is returned directly. The finally block still runs first and
                // disconnects the failed HTTP connection.
                return requestPostHttps(url, context, jsonParam, hostname);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }


    /**
     * Uses the same tag derivation and scheme dispatch as requestGet, and logs the URL first.
     */
    public static PairHolder requestPost(String url, JSONObject jsonParam, Context context) {
        int pos = url.indexOf(".") + 1;
        String hostname = "aishengji";
        if (!url.contains("aishengji")) {
            hostname = url.substring(pos, pos + 4);
        }

        Logger.log(TAG, "reqPost ，url=%s", url);
        PairHolder response = null;
        if (url.startsWith("https://")) {
            response = requestPostHttps(url, context, jsonParam, hostname);
        } else {
            response = requestPostHttp(url, context, jsonParam, hostname);
        }

        return response;
    }

    /**
     * The GET counterpart of requestPostHttp. Here the HTTPS retry result is assigned to response
     * rather than returned, and is then returned after the finally block disconnects.
     */
    public static PairHolder requestGetHttp(String url, Context context, String hostname) {
        HttpURLConnection connection = null;
        PairHolder response = new PairHolder();
        response.intValue = -1;
        try {
            URL mURL = new URL(url);
            connection = (HttpURLConnection) mURL.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            // getResponseCode makes the request. If it throws, intValue stays -1 and stringValue
            // stays unset.
            response.intValue = connection.getResponseCode();
            Logger.log(TAG, "responseCode=%d, url=%s", response.intValue, mURL);
            if (response.intValue == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                int n;
                while ((n = is.read(buffer)) != -1) {
                    bytestream.write(buffer, 0, n);
                }
                response.stringValue = new String(bytestream.toByteArray());
                Logger.log(TAG, "response=%s", response.stringValue);
                is.close();
                bytestream.close();
            }
        } catch (Exception e) {
            Logger.log(TAG, "url=%s", url);
            if (e.toString().contains("Cleartext HTTP traffic") && e.toString().contains("not permitted")) {
                url = url.replace("http://", "https://").replace(".update-http.example", ".update-https.example");
                GlobalSettingsHelper.setGlobalInt(context, "USE_HTTP_OR_HTTPS", 1);
                Logger.log(TAG, "reqHttp: change url to https");
                response = requestGetHttps(url, context, hostname);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    // 内置证书按字节与密钥循环异或
    private static byte[] xorBytes(byte[] in) {
        byte[] keybytes = "XOR_KEY_PLACEHOLDER".getBytes();
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte) (in[i] ^ keybytes[i % keybytes.length]);
        }
        return out;
    }

    /**
     * Builds a TLS context whose trust managers come from a key store holding only the certificate
     * from the asset. Validation then rests on that certificate rather than the system store. Any
     * failure, including a missing asset or provider, is logged and returns null. The HTTPS
     * methods turn null into a "Self Certificate Error" exception.
     */
    private static SSLContext createSslContext(Context context, String hostname) {
        SSLContext ctx = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The asset is chosen by the hostname tag. For example, the tag "abcd" gives
            // "lebian/crt/abcd.bin".
            String ioPath = "lebian/crt" + File.separator + hostname + ".bin";
            InputStream unxored = context.getAssets().open(ioPath);

            // The whole asset is read into memory and XOR-decoded before parsing as an X.509
            // certificate.
            InputStream is = toInputStream(xorBytes(readAllBytes(unxored)));

            Certificate ca = cf.generateCertificate(is);
            is.close();

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty in-memory key store. Without it,
            // setCertificateEntry would throw because the store is uninitialised.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String kmfAlgorithm = "X509";
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmfAlgorithm);
            // The key store holds no private key, so these key managers present no client
            // certificate.
            kmf.init(keyStore, null);
            KeyManager[] keyManagers = kmf.getKeyManagers();

            String tmfAlgorithm = "X509";
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            TrustManager[] trustManagers = tmf.getTrustManagers();

            // 创建并初始化SSLContext实例
            ctx = SSLContext.getInstance("TLS", "AndroidOpenSSL");
            ctx.init(keyManagers, trustManagers, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ctx;
    }

    private static InputStream toInputStream(byte[] in) {
        return new ByteArrayInputStream(in);
    }

    /**
     * Reads in 4096-byte chunks until read returns -1 and returns the collected bytes. The stream
     * is not closed here.
     */
    private static byte[] readAllBytes(InputStream ioStream) throws IOException {
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (true) {
            int read = ioStream.read(buf);
            if (-1 == read) {
                break;
            }
            byteOutStream.write(buf, 0, read);
        }
        return byteOutStream.toByteArray();
    }

    /**
     * Performs an HTTPS GET. A USE_HTTP_OR_HTTPS value of 1 selects the bundled-certificate
     * context and a host-bound verifier. Any other value keeps the platform defaults, adding
     * TlsSocketFactory below Lollipop. Failures are logged and leave intValue at -1.
     */
    public static PairHolder requestGetHttps(String url, Context context, String hostname) {
        PairHolder response = null;
        HttpsURLConnection connection = null;
        URL mURL = null;
        response = new PairHolder();
        response.intValue = -1;
        try {
            int flag = GlobalSettingsHelper.getGlobalInt(context, "USE_HTTP_OR_HTTPS", 0);
            if (flag == 1) {
                SSLContext ctx = createSslContext(context, hostname);
                if (ctx == null) {
                    // This exception is caught below, so the caller sees status -1 rather than an
                    // exception.
                    throw new RuntimeException("Self Certificate Error");
                }
                mURL = new URL(url);
                connection = (HttpsURLConnection) mURL.openConnection();
                connection.setSSLSocketFactory(ctx.getSocketFactory());
                connection.setHostnameVerifier(createHostnameVerifier(mURL.getHost()));
            } else {
                mURL = new URL(url);
                connection = (HttpsURLConnection) mURL.openConnection();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    connection.setSSLSocketFactory(new TlsSocketFactory());
                }
            }
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            response.intValue = connection.getResponseCode();
            Logger.log(TAG, "responseCode=%d, url=%s", response.intValue, mURL);
            if (response.intValue == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                int n;
                while ((n = is.read(buffer)) != -1) {
                    bytestream.write(buffer, 0, n);
                }
                response.stringValue = new String(bytestream.toByteArray());
                Logger.log(TAG, "response=%s", response.stringValue);
                is.close();
                bytestream.close();
            }
        } catch (Exception e) {
            Logger.log(TAG, "url=%s", url);
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    /**
     * Performs an HTTPS POST of the JSON body, choosing the socket factory from USE_HTTP_OR_HTTPS
     * just as requestGetHttps does. In the default branch no TlsSocketFactory is set, whatever the
     * API level. Content-Length is set from the byte count of the body.
     */
    public static PairHolder requestPostHttps(String url, Context context, JSONObject body, String hostname) {
        PairHolder response = null;
        HttpsURLConnection connection = null;
        URL mURL = null;
        response = new PairHolder();
        response.intValue = -1;
        try {
            int flag = GlobalSettingsHelper.getGlobalInt(context, "USE_HTTP_OR_HTTPS", 0);
            if (flag == 1) {
                SSLContext ctx = createSslContext(context, hostname);
                if (ctx == null) {
                    throw new RuntimeException("Self Certificate Error");
                }
                mURL = new URL(url);
                connection = (HttpsURLConnection) mURL.openConnection();
                connection.setSSLSocketFactory(ctx.getSocketFactory());
                connection.setHostnameVerifier(createHostnameVerifier(mURL.getHost()));
            } else {
                mURL = new URL(url);
                connection = (HttpsURLConnection) mURL.openConnection();
            }

            connection.setRequestMethod("POST");
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Charset", "UTF-8");
            byte[] data = body.toString().getBytes();
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            connection.setRequestProperty("Content-Type", "application/json");

            OutputStream os = connection.getOutputStream();
            os.write(data, 0, data.length);
            os.flush();
            // The output stream is flushed and closed before getResponseCode, so the full body is
            // sent before the status is read.
            os.close();
            response.intValue = connection.getResponseCode();

            Logger.log(TAG, "responseCode=%d, url=%s", response.intValue, mURL);
            if (response.intValue == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                int n;
                while ((n = is.read(buffer)) != -1) {
                    bytestream.write(buffer, 0, n);
                }
                response.stringValue = new String(bytestream.toByteArray());
                Logger.log(TAG, "response=%s", response.stringValue);
                is.close();
                bytestream.close();
            }
        } catch (Exception e) {
            Logger.log(TAG, "url=%s", url);
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    /**
     * Runs requestGet and copies its status into "code" and its body into "response". "response"
     * is null unless the status was 200.
     */
    public static HashMap<String, Object> requestGetAsMap(String url, Context context) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        PairHolder httpResponse = requestGet(url, context);
        map.put("code", httpResponse.intValue);
        map.put("response", httpResponse.stringValue);
        return map;
    }
}
