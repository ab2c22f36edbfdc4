/*
 * Performs GET requests and reports the state of the network for the rest of the package. request
 * picks a short server name from the URL and routes the call to fetchHttp or fetchHttps. Both
 * return a PairHolder whose intValue is the status code (-1 when none was read) and whose
 * stringValue is the body, set only on a 200 reply. When plain http is rejected, fetchHttp stores
 * the global setting USE_HTTP_OR_HTTPS=1 and retries over https. From then on, fetchHttps builds a
 * per-call SSL context from a bundled asset certificate chosen by that server name. isUsableWifi
 * and getNetworkTypeName treat metered wifi, and SSIDs ending in iphone, as mobile hotspots.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpHelper {

    /**
     * Built by applyTrust on the first https connection and reused afterwards; it carries the
     * platform-default trust from createDefaultContext.
     */
    private static SSLContext sslContext;

    public static final String TAG = "q";
    /**
     * When true, openConnection logs the class of the default SSL socket factory before replacing
     * it.
     */
    public static boolean debugMode;

    public static PairHolder request(String httpUrl, Context context) {

        int nameStart = httpUrl.indexOf(".") + 1;
        String serverName;
        // URLs that contain this fixed marker use the marker itself as the server name instead of
        // the four-character slice. The name selects the certificate asset in createCertContext.
        if(httpUrl.contains("aishengji")) {
            serverName = "aishengji";
        }else {
            serverName = httpUrl.substring(nameStart, nameStart + 4);
        }
        if (httpUrl.startsWith("https://")) {
            return fetchHttps(httpUrl, context, serverName);
        } else {
            return fetchHttp(httpUrl, context, serverName);
        }
    }

    /**
     * http请求
     * @param httpUrl
     * @param context
     * @return
     */
    public static PairHolder fetchHttp(String httpUrl, Context context, String serverName) {
        PairHolder httpResponse = new PairHolder();
        // Stays -1 if the request fails before a status code arrives, so callers can tell a
        // transport failure from an HTTP error code.
        httpResponse.intValue = -1;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(httpUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            // getResponseCode sends the request; the code is stored before the body is read, so
            // non-200 replies still report it.
            int code = conn.getResponseCode();
            httpResponse.intValue = code;
            Logger.log(TAG, "responseCode=%d, url=%s", code, url);
            if (code == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                int len = 0;
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                // Decodes with the platform default charset; other status codes skip this block
                // and leave stringValue unset.
                String response = new String(baos.toByteArray());
                httpResponse.stringValue = response;
                Logger.log(TAG, "response=%s", response);
                inputStream.close();
                baos.close();
            }
        } catch (Exception e) {
            Logger.log(TAG, "url=%s", httpUrl);
            String error = e.toString();
            // The rejection of plain http is recognised by the exception text containing both
            // phrases. Any other exception falls through and returns the -1 or status-code result.
            if (error.contains("Cleartext HTTP traffic") && error.contains("not permitted")) {
                String url = httpUrl;
                // Switches the scheme to https and rewrites a fixed old host suffix to its new
                // form before retrying.
                url = url.replace("http://", "https://");
                url = url.replace(".update-old.example", ".update.example");
                // Persisting 1 makes every later fetchHttps call take the bundled-certificate
                // path, not just this retry.
                GlobalSettingsHelper.setGlobalInt(context, "USE_HTTP_OR_HTTPS", 1);
                Logger.log(TAG, "reqHttp: change url to https");
                // The finally block still runs after this nested call completes, disconnecting the
                // failed http connection.
                return fetchHttps(url, context, serverName);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return httpResponse;
    }

    /**
     * Applies the platform's default certificate trust to https connections.
     *
     * @param httpURLConnection A HttpURLConnection that in case it is an https connection gets the SSL settings.
     * @return A httpURLConnection with trust applied if required.
     */
    public static HttpURLConnection applyTrust(HttpURLConnection httpURLConnection, boolean enableAllTls) {
        // Plain http connections are returned untouched.
        if (httpURLConnection instanceof HttpsURLConnection) {
            if (sslContext == null) {
                sslContext = createDefaultContext();
            }

            // With enableAllTls the connection gets a TlsSocketFactory wrapping a trust manager
            // that delegates to the platform's. Otherwise it uses the factory of the cached
            // default context.
            if (enableAllTls) {
                final X509TrustManager platformTrustManager = getPlatformTrustManager();
                // Each check delegates to the platform manager looked up in this applyTrust call.
                // If that lookup returned null, every client and server check throws
                // CertificateException and no issuers are accepted.
                final X509TrustManager x509TrustManager = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        if (platformTrustManager == null) {
                            throw new CertificateException("No default trust manager");
                        }
                        platformTrustManager.checkClientTrusted(chain, authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        if (platformTrustManager == null) {
                            throw new CertificateException("No default trust manager");
                        }
                        platformTrustManager.checkServerTrusted(chain, authType);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        if (platformTrustManager == null) {
                            return new X509Certificate[]{};
                        }
                        return platformTrustManager.getAcceptedIssuers();
                    }
                };
                ((HttpsURLConnection) httpURLConnection)
                        .setSSLSocketFactory(new TlsSocketFactory(x509TrustManager));
            } else {
                ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            ((HttpsURLConnection) httpURLConnection)
                    .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        return httpURLConnection;
    }

    /**
     * 获取系统默认的X509TrustManager
     */
    private static X509TrustManager getPlatformTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the system's installed CA
            // certificates.
            tmf.init((KeyStore) null);
            // Returns the first X509TrustManager found; null if there is none or if the factory
            // setup throws.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 打开连接，https时替换SSL设置
     * @param url
     * @param context
     * @return
     */
    public static HttpURLConnection openConnection(final URL url, Context context) throws IOException {
        final String HTTPS_PREFIX = "https://";
        String protocol = url.getProtocol();
        // Cutting the prefix at :// gives the scheme name https, so this matches protocols that
        // start with https. Hosts containing the fixed update suffix are left out of the global
        // factory swap below.
        if (protocol.startsWith(HTTPS_PREFIX.substring(0, HTTPS_PREFIX.indexOf("://")))
                && !url.getHost().contains(".update.example")) {
            // 4.4及以下替换默认SSLSocketFactory
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof TlsSocketFactory)) {
                if (debugMode) {
                    Logger.log(TAG, HttpsURLConnection.getDefaultSSLSocketFactory().getClass() + "");
                }
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            }
        }
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        protocol = url.getProtocol();
        boolean overrideTrust;
        if (protocol.startsWith(HTTPS_PREFIX.substring(0, HTTPS_PREFIX.indexOf("://")))) {
            // Below API 21 applyTrust installs the delegating TlsSocketFactory; on later versions
            // it installs the cached default factory. Unlike the global swap above, this also
            // applies to the excluded update hosts.
            overrideTrust = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
            urlConnection = applyTrust(urlConnection, overrideTrust);
        }
        return urlConnection;
    }

    /**
     * 校验主机名与给定主机一致，且与证书相符
     */
    private static HostnameVerifier createHostnameVerifier(final String host) {
        return new ExactHostnameVerifier(host);
    }

    /**
     * SSL context using the platform's default certificate trust.
     */
    private static SSLContext createDefaultContext() {
        SSLContext defaultContext = null;
        try {
            // Asks for the AndroidOpenSSL provider explicitly. Calling init with all nulls uses
            // the default key managers, the platform trust managers and default randomness. If
            // getInstance throws, the trace is printed and null is returned.
            defaultContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
            defaultContext.init(null, null, null);
            return defaultContext;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultContext;
    }


    /**
     * Create SSLContext from the bundled certificate.
     */
    private static SSLContext createCertContext(Context context, String serverName) {
        SSLContext sslContext = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The asset is chosen by the serverName from request: a name of abcd reads
            // lebian/crt/abcd.bin from the app's assets. A missing asset throws, and the catch
            // below handles it.
            String path = "lebian/crt" + File.separator + serverName + ".bin";
            InputStream inputStream = context.getAssets().open(path);

            byte[] buffer = readAllBytes(inputStream);

            // The stored bytes pass through xorBytes before being parsed as an X.509 certificate.
            byte[] decryptBuffer = xorBytes(buffer);

            inputStream = toInputStream(decryptBuffer);
            Certificate ca = cf.generateCertificate(inputStream);
            inputStream.close();
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // An empty in-memory keystore holds only the bundled certificate, under alias ca, so
            // the trust managers built from it accept only chains that lead to that certificate.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            // The keystore holds no private key, so the key managers offer no client certificate.
            kmf.init(keyStore, null);
            KeyManager[] keyManagers = kmf.getKeyManagers();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(keyStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Any exception before this assignment leaves the result null, which fetchHttps
            // reports as a certificate error.
            sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
            sslContext.init(keyManagers, trustManagers, null);
            return sslContext;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;

    }

    /**
     * 检查wifi能否用于下载
     *
     * @param context
     * @return
     */
    public static boolean isUsableWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Requires a connected wifi or ethernet network that isMobileHotspot does not classify as
        // metered or as an iPhone hotspot.
        if (activeNetInfo != null && activeNetInfo.isConnected()
                && (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI || activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                && !isMobileHotspot(context)) {
            // 获取wifi信息
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // getSSID returns the name wrapped in double quotes, hence the quoted literals. These
            // two SSIDs count as unusable, in line with getNetworkType reporting them as mobile.
            if ("\"ExampleWifi1\"".equals(wifiInfo.getSSID())) {
                return false;
            } else if ("\"ExampleWifi2\"".equals(wifiInfo.getSSID())) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * A null SSID counts as no iPhone hotspot; otherwise endsWithIphone decides.
     */
    private static boolean isIphoneHotspot(WifiInfo wifiInfo) {
        boolean isIphone = false;
        String ssid = wifiInfo.getSSID();
        if (ssid != null) {
            isIphone = endsWithIphone(ssid);
        }
        return isIphone;
    }

    /**
     * Reads to end of stream in 4096-byte chunks and returns the whole content in memory; the
     * caller owns closing the stream.
     */
    private static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * 异或运算解密
     * @param inputData
     * @return
     */
    private static byte[] xorBytes(byte[] inputData) {
        byte[] b = new byte[]{0x00, 0x00, 0x00};
        byte[] temp = new byte[inputData.length];
        // Each output byte is the input byte XORed with the key byte at index i modulo the key
        // length, so the key repeats every three bytes. The output has the same length as the
        // input, and the input array is left unchanged.
        for (int i = 0; i < inputData.length; i++) {
            temp[i] = (byte) (inputData[i] ^ b[i % b.length]);
        }
        return temp;
    }

    /**
     * https请求
     */
    public static PairHolder fetchHttps(String httpUrl, Context context, String serverName) {
        PairHolder httpResponse = new PairHolder();
        httpResponse.intValue = -1;
        HttpsURLConnection conn = null;
        try {
            URL url = null;
            // The default 0 keeps the platform trust. A value of 1, written by fetchHttp after a
            // plain-http rejection, switches to the bundled certificate for serverName.
            int serverStatus = GlobalSettingsHelper.getGlobalInt(context, "USE_HTTP_OR_HTTPS", 0);
            if (serverStatus != 1) {
                url = new URL(httpUrl);
                // An http URL here makes the cast throw ClassCastException; the catch below
                // handles it and intValue stays -1.
                conn = (HttpsURLConnection) url.openConnection();
            } else { //需要使用证书
                SSLContext sslContext = createCertContext(context, serverName);
                if (sslContext != null){
                    url = new URL(httpUrl);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    // Both the pinned socket factory and an exact-host verifier are set, replacing
                    // the defaults for this connection only.
                    conn.setHostnameVerifier(createHostnameVerifier(url.getHost()));
                }else {
                    // Caught below, so a failed certificate setup ends with intValue -1 and the
                    // URL logged.
                    throw new RuntimeException("Self Certificate Error");
                }
            }
            if (conn != null) {
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                int code = conn.getResponseCode();
                httpResponse.intValue = code;
                Logger.log(TAG, "responseCode=%d, url=%s", code, url);
                if (code == HttpURLConnection.HTTP_OK) {
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((len = inputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    String response = new String(baos.toByteArray());
                    httpResponse.stringValue = response;
                    Logger.log(TAG, "response=%s", response);
                    inputStream.close();
                    baos.close();
                }
            }

        } catch (Exception e) {
            // Unlike fetchHttp, no fallback is tried here. A failure returns the holder as it is,
            // with intValue -1 unless a status code had already arrived.
            Logger.log(TAG, "url=%s", httpUrl);
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return httpResponse;
    }

    private static InputStream toInputStream(byte[] s) {
        return new ByteArrayInputStream(s);
    }

    /**
     * Wraps request for callers that expect a map: code holds the boxed status (-1 on failure) and
     * response holds the body, or null when none was read.
     */
    public static HashMap<String, Object> fetchAsMap(String httpUrl, Context context) {
        HashMap<String, Object> response = new HashMap<String, Object>();
        PairHolder httpResponse = request(httpUrl, context);
        response.put("code", httpResponse.intValue);
        response.put("response", httpResponse.stringValue);
        return response;
    }

    public static boolean isNetworkConnected(Context context) {
        // 判断网络连接是否可用
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it reports connected; no active network
        // gives false.
        if (activeNetInfo != null) {
            if (activeNetInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 判断是否是计费wifi热点
     *
     * @param wifiInfo
     * @return
     */
    private static boolean isMeteredWifi(WifiInfo wifiInfo) {
        // 如果是4.1以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 获取是否计费的hint
            try {
                // getMeteredHint is looked up by reflection. Any lookup or invocation failure
                // prints the trace and falls through to false. Below API 16 the hint is never
                // consulted.
                Method method = WifiInfo.class.getMethod("getMeteredHint");
                method.setAccessible(true);
                return (Boolean) method.invoke(wifiInfo);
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

    private static boolean endsWithIphone(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        // These separators are asterisk, dot, underscore, space, single quote and double quote.
        // Leading and trailing runs of them are trimmed before the check, so quoted SSIDs from
        // getSSID still match.
        String splitStr = "*._ '\"";
        String startExcept = null;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (splitStr.indexOf(c) == -1) {
                startExcept = name.substring(i, name.length());
                break;
            }
        }
        if (TextUtils.isEmpty(startExcept)) {
            return false;
        }
        String lastWord = null;
        // Walks back from the end to the last non-separator character and cuts there.
        for (int i = startExcept.length() - 1; i >= 0; i--) {
            char c = startExcept.charAt(i);
            if (!(splitStr.indexOf(c) != -1)) {
                lastWord = startExcept.substring(0, i + 1);
                break;
            }
        }
        if (TextUtils.isEmpty(lastWord)) {
            return false;
        }

        // Example: the quoted SSID "Team iPhone" trims to Team iPhone, lowercases to team iphone
        // and matches. An SSID ending in iPhone 2 ends in 2, so it does not match.
        lastWord = lastWord.toLowerCase();

        return lastWord.endsWith("iphone");
    }

    public static String getNetworkTypeName(Context context) {
        // Starts empty, so no active network, or any exception (swallowed silently), yields an
        // empty string.
        String networkTypeName = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                // Type and subtype names are joined with no separator: a MOBILE network with
                // subtype LTE gives MOBILELTE.
                networkTypeName = activeNetInfo.getTypeName() + activeNetInfo.getSubtypeName();
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI || activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    if (isMobileHotspot(context)) {
                        networkTypeName = "MOBILE_HOTSPOT";
                    }
                }
                // 获取wifi信息
                WifiManager wifiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // This check runs for any active network type. For these two SSIDs,
                // THIS_WIFI_IS_MOBILE overrides every other result, including MOBILE_HOTSPOT.
                if ("\"ExampleWifi1\"".equals(wifiInfo.getSSID())) {
                    networkTypeName = "THIS_WIFI_IS_MOBILE";
                } else if ("\"ExampleWifi2\"".equals(wifiInfo.getSSID())) {
                    networkTypeName = "THIS_WIFI_IS_MOBILE";
                }
            }
        } catch (Exception e) {
        }
        return networkTypeName;
    }

    public static int getNetworkType(Context context) {
        // -1 means no active network or a swallowed exception; otherwise it is a
        // ConnectivityManager TYPE_ constant.
        int networkType = -1;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                networkType = activeNetInfo.getType();
                // 获取wifi信息
                WifiManager wifiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // Unlike getNetworkTypeName, there is no hotspot check here; only these two SSIDs
                // are remapped to TYPE_MOBILE.
                if ("\"ExampleWifi1\"".equals(wifiInfo.getSSID())) {
                    networkType = ConnectivityManager.TYPE_MOBILE;
                } else if ("\"ExampleWifi2\"".equals(wifiInfo.getSSID())) {
                    networkType = ConnectivityManager.TYPE_MOBILE;
                }
            }
        } catch (Exception e) {
        }
        return networkType;
    }

    /**
     * 检查wifi是否为手机热点
     *
     * @param context
     * @return
     */
    @SuppressWarnings("deprecation")
    private static boolean isMobileHotspot(Context context) {
        // Any exception is printed and yields false.
        boolean isMobileHotspot = false;
        try {
            // 获取wifi信息
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return false;
            }
            boolean isMeteredWifi = isMeteredWifi(wifiInfo);
            boolean isIphoneHotspot = isIphoneHotspot(wifiInfo);
            // The network counts as a hotspot when either the metered hint is true or the SSID
            // ends in iphone.
            if (isMeteredWifi || isIphoneHotspot) {
                isMobileHotspot = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isMobileHotspot;
    }

}
