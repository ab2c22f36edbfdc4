/*
 * Checks what kind of network the device is on and runs simple GET requests over plain HTTP or
 * HTTPS. request picks a certificate name from the URL and hands off to requestHttp or
 * requestHttps. When cleartext traffic is blocked, requestHttp switches to HTTPS and stores that
 * choice in the USE_HTTP_OR_HTTPS global setting, which then makes requestHttps trust a
 * certificate bundled in assets. The network checks share the same SSID and hotspot tests.
 * openConnection and applyTrustSettings serve callers that open their own connections and share
 * one lazily created TLS context.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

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

public class NetworkHelper {
	public static final String logTag = "p";
	/**
	 * Created on first use by applyTrustSettings and reused by every later call that does not get
	 * a TlsSocketFactory.
	 */
	private static SSLContext sslContext = null;
	/**
	 * When true, openConnection logs the class of the default socket factory before replacing it.
	 */
	public static boolean debug = false;

	/**
	 * The certificate name is the four characters after the first dot, unless the URL contains
	 * "aishengji". For example, if the first dot is followed by "bcdefg", cert is "bcde". The
	 * scheme then selects requestHttps or requestHttp.
	 */
	public static PairHolder request(String url, Context ctx) {
		String cert;
		int pos = url.indexOf(".");
		if (url.contains("aishengji"))
			cert = "aishengji";
		else
			cert = url.substring(pos + 1, pos + 5);
		if (url.startsWith("https://"))
			return requestHttps(url, ctx, cert);
		else
			return requestHttp(url, ctx, cert);
	}

	/**
	 * Puts the status under "code" and the body under "response". The body is whatever the request
	 * left in stringValue, and the requests only set it on HTTP 200.
	 */
	public static HashMap<String, Object> requestAsMap(String url, Context ctx) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		PairHolder response = request(url, ctx);
		map.put("code", response.intValue);
		map.put("response", response.stringValue);
		return map;
	}

	/**
	 * Returns true only for a connected Wi-Fi or Ethernet network that is not detected as a
	 * hotspot and whose SSID is neither of the two listed names.
	 */
	public static boolean isUsableNetwork(Context ctx) {
		ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected())
			return false;
		// 通过获取的activenetworkinfo来判断不能检测出使用的是对人热点网络
		if ((networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_ETHERNET)
				|| isMobileHotspot(ctx))
			return false;
		// getSSID returns UTF-8 names wrapped in double quotes, so the compared constants include
		// the quotes.
		WifiInfo wifiInfo = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		String hideSsid = "\"ZMHiWiFi128\"";
		if (hideSsid.equals(wifiInfo.getSSID()))
			return false;
		hideSsid = "\"zmkjrd\"";
		if (hideSsid.equals(wifiInfo.getSSID()))
			return false;
		return true;
	}

	/**
	 * Tries the metered hint first and then the SSID suffix test. Any exception, including a
	 * missing Wi-Fi service, counts as not a hotspot.
	 */
	private static boolean isMobileHotspot(Context ctx) {
		boolean hotspot = false;
		try {
			WifiInfo wifiInfo = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			if (wifiInfo == null)
				return false;
			hotspot = isMeteredWifi(wifiInfo);
			if (hotspot)
				return hotspot;
			hotspot = isIphoneHotspot(wifiInfo);
			if (hotspot)
				return hotspot;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * getMeteredHint is looked up by reflection. The call is skipped below Jelly Bean, and any
	 * reflection failure returns false.
	 */
	private static boolean isMeteredWifi(WifiInfo wifiInfo) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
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

	private static boolean isIphoneHotspot(WifiInfo wifiInfo) {
		String ssid = wifiInfo.getSSID();
		if (ssid != null)
			return isIphoneSsid(ssid);
		return false;
	}

	/**
	 * Strips leading and trailing characters from the FILTRATION set, then compares the lowercased
	 * remainder against a fixed suffix. For example, "\"*Test*\"" trims to "Test". A name made
	 * only of filtered characters returns false.
	 */
	private static boolean isIphoneSsid(String ssid) {
		if (ssid == null || ssid.length() == 0)
			return false;
		final char FILTRATION[] = "*._ '\"".toCharArray();
		String substrLeftStar = null;
		String substrAll = null;

		for (int i = 0; i < ssid.length(); i++) {
			if (indexOf(FILTRATION, ssid.charAt(i)) == -1) {
				substrLeftStar = ssid.substring(i, ssid.length());
				break;
			}
		}
		if (TextUtils.isEmpty(substrLeftStar))
			return false;
		for (int i = substrLeftStar.length() - 1; i >= 0; i--) {
			if (indexOf(FILTRATION, substrLeftStar.charAt(i)) == -1) {
				substrAll = substrLeftStar.substring(0, i + 1);
				break;
			}
		}
		if (!TextUtils.isEmpty(substrAll))
			return (substrAll.toLowerCase().endsWith("iphone"));
		return false;
	}

	/**
	 * Linear search that returns the position of c in chars, or -1 if it is absent.
	 */
	private static int indexOf(char[] chars, char c) {
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == c)
				return i;
		}
		return -1;
	}

	//wifi是否为隐藏热点，隐藏热点则判定为流量模式
	public static String getNetworkTypeName(Context ctx) {
		String type = "";
		try {
			ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				// Concatenates type and subtype names; for example, "MOBILE" and "LTE" give
				// "MOBILELTE".
				type = networkInfo.getTypeName() + networkInfo.getSubtypeName();
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
					if (isMobileHotspot(ctx))
						type = "MOBILE_HOTSPOT";
				}
				// This SSID check runs for every network type, so it overrides both the type name
				// and MOBILE_HOTSPOT. If an exception occurs, the type built so far is returned.
				WifiInfo wifiInfo = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
				String hideSsid = "\"ZMHiWiFi128\"";
				if (hideSsid.equals(wifiInfo.getSSID()))
					return "THIS_WIFI_IS_MOBILE";
				hideSsid = "\"zmkjrd\"";
				if (hideSsid.equals(wifiInfo.getSSID()))
					return "THIS_WIFI_IS_MOBILE";
			}
		} catch (Exception e) {
		}
		return type;
	}

	//wifi是否为隐藏热点，隐藏热点则判定为流量模式
	public static int getNetworkTypeCode(Context ctx) {
		// -1 means no active network. Returning 0 for the listed SSIDs reports them with the value
		// of ConnectivityManager.TYPE_MOBILE.
		int type = -1;
		try {
			ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			if (networkInfo == null)
				return type;
			type = networkInfo.getType();
			WifiInfo wifiInfo = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			String hideSsid = "\"ZMHiWiFi128\"";
			if (hideSsid.equals(wifiInfo.getSSID()))
				return 0;
			hideSsid = "\"zmkjrd\"";
			if (hideSsid.equals(wifiInfo.getSSID()))
				return 0;
		} catch (Exception e) {
		}
		return type;
	}

	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		return (networkInfo != null) && networkInfo.isConnected();
	}

	/**
	 * intValue stays -1 if the request fails before a status arrives. The body is read only on
	 * HTTP 200 and decoded with the platform default charset. cert is only used if the request is
	 * retried over HTTPS.
	 */
	public static PairHolder requestHttp(String url, Context ctx, String cert) {
		PairHolder response = new PairHolder();
		response.intValue = -1;
		HttpURLConnection conn = null;
		try {
			URL requestUrl = new URL(url);
			conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			response.intValue = conn.getResponseCode();
			Logger.log(logTag, "responseCode=%d, url=%s", new Object[] {
					response.intValue, requestUrl });
			if (response.intValue == HttpURLConnection.HTTP_OK) {
				int len = -1;
				byte buff[] = new byte[1024];
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((len = is.read(buff)) != -1)
					baos.write(buff, 0, len);
				response.stringValue = new String(baos.toByteArray());
				Logger.log(logTag, "response=%s", new Object[] {
					response.stringValue
				});
				is.close();
				baos.close();
			}
		} catch (Exception e) {
			Logger.log(logTag, "url=%s", new Object[] {
					url
			});
			// cleartext HTTP is blocked: remember to use https from now on and retry
			if (e.toString().contains("Cleartext HTTP traffic")
					&& e.toString().contains("not permitted")) {
				// Switches the scheme and host suffix, and sets the global flag to 1 before
				// retrying. The retry in requestHttps therefore uses the bundled certificate, and
				// later HTTPS requests do too.
				String httpsUrl = url.replace("http://", "https://").replace(".loveota.com", ".lbota.com");
				GlobalSettingsHelper.setGlobalInt(ctx, "USE_HTTP_OR_HTTPS", 1);
				Logger.log(logTag, "reqHttp: change url to https");
				response = requestHttps(httpsUrl, ctx, cert);
			}
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return response;
	}

	/**
	 * With the flag not equal to 1, the platform's default trust is used. With the flag at 1, the
	 * socket factory comes from the bundled certificate. If that context cannot be built, the
	 * thrown exception is caught and the status stays -1.
	 */
	public static PairHolder requestHttps(String url, Context ctx, String cert) {
		PairHolder response = new PairHolder();
		response.intValue = -1;
		HttpsURLConnection conn = null;
		try {
			URL requestUrl;
			if (GlobalSettingsHelper.getGlobalInt(ctx, "USE_HTTP_OR_HTTPS", 0) != 1) {
				requestUrl = new URL(url);
				conn = (HttpsURLConnection) requestUrl.openConnection();
			} else {
				SSLContext certContext = createCertContext(ctx, cert);
				if (certContext != null) {
					requestUrl = new URL(url);
					conn = (HttpsURLConnection) requestUrl.openConnection();
					conn.setSSLSocketFactory(certContext.getSocketFactory());
					// The verifier is built from this request's own host.
					conn.setHostnameVerifier(hostnameVerifier(requestUrl.getHost()));
				} else {
					throw new RuntimeException("Self Certificate Error");
				}
			}
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			response.intValue = conn.getResponseCode();
			Logger.log(logTag, "responseCode=%d, url=%s", new Object[] { response.intValue, requestUrl });
			if (response.intValue == HttpURLConnection.HTTP_OK) {
				int len = -1;
				byte buf[] = new byte[1024];
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((len = is.read(buf)) != -1)
					baos.write(buf, 0, len);
				response.stringValue = new String(baos.toByteArray());
				Logger.log(logTag, "response=%s", new Object[] { response.stringValue });
				is.close();
				baos.close();
			}
		} catch (Exception e) {
			Logger.log(logTag, "url=%s", new Object[] { url });
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return response;
	}

	private static HostnameVerifier hostnameVerifier(final String host) {
		return new ExactHostnameVerifier(host);
	}

	/**
	 * Uses the AndroidOpenSSL provider with default key and trust managers. Returns null if the
	 * provider or init fails.
	 */
	private static SSLContext createDefaultContext() {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
			sslContext.init(null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sslContext;
	}

	/**
	 * A null KeyStore makes the factory use the platform's default trust store. The method returns
	 * the first X509 manager found, or null.
	 */
	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads lebian/crt/<cert>.crt from assets as the only entry, "ca", in an empty key store. The
	 * trust manager built from it therefore accepts only chains that lead to that certificate. Any
	 * failure, such as a missing asset, returns null.
	 */
	private static SSLContext createCertContext(Context ctx, String cert) {
		SSLContext certContext = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = ctx.getAssets().open("lebian/crt" + File.separator + cert + ".crt");
			Certificate ca;
			ca = cf.generateCertificate(caInput);
			caInput.close();

			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
			kmf.init(keyStore, null);
			KeyManager[] km = kmf.getKeyManagers();

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init(keyStore);
			TrustManager[] tm = tmf.getTrustManagers();

			certContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
			certContext.init(km, tm, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return certContext;
	}

	/**
	 * Leaves plain HTTP connections unchanged. For HTTPS, enableAllTls with an available default
	 * trust manager wraps it in a TlsSocketFactory; otherwise the shared cached context is used.
	 * In both cases the hostname verifier is reset to the platform default.
	 */
	public static HttpURLConnection applyTrustSettings(HttpURLConnection conn, boolean enableAllTls) {
		if (conn instanceof HttpsURLConnection) {
			if (sslContext == null)
				sslContext = createDefaultContext();
			X509TrustManager trustManager = enableAllTls ? defaultTrustManager() : null;
			if (trustManager != null) {
				((HttpsURLConnection) conn).setSSLSocketFactory(new TlsSocketFactory(trustManager));
			} else  {
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		}
			((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}
		return conn;
	}

	public static HttpURLConnection openConnection(URL url, Context ctx) throws IOException {
		String protocolHttps = "https://";
		String protocol = url.getProtocol();
		boolean useTlsSocketFactory = protocol.startsWith(protocolHttps.substring(0, protocolHttps
				.indexOf("://")));
		// Installs a process-wide TlsSocketFactory only below Lollipop, for hosts not containing
		// ".lbota.com". The instanceof check keeps it from being replaced on every call.
		if (useTlsSocketFactory //
				&& ! url.getHost().contains(".lbota.com") //
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP //
				&& ! (HttpsURLConnection.getDefaultSSLSocketFactory() instanceof TlsSocketFactory))
		{
			if (debug)
				Logger.log(logTag, HttpsURLConnection.getDefaultSSLSocketFactory().getClass().toString());
			HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
		}
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// The same scheme test is repeated; enableAllTls is true only below Lollipop.
		return protocol.startsWith(protocolHttps.substring(0, protocolHttps.indexOf("://"))) ?
		      (applyTrustSettings(conn, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? true : false)) : conn;
	}

}
