package ru.tellevan.android.mttphone.json;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * HTTP client for the JSON-RPC server. The server's certificate is checked against the system's
 * trusted certificates and the host name, except that of the testing server: that one is reached by
 * its IP address and has a self-signed certificate, so it is accepted as it is.
 */
public class MttHttpClient {
	private static final String TAG = "MttHttpClient";

	// timeout, in milliseconds
	private static final int TIMEOUT = 30 * 1000;

	private final String url;
	private HttpClient httpClient;

	/**
	 * Posts to the JSON-RPC URL of the current settings (MTTJSON.getJsonURL).
	 */
	public MttHttpClient(Context context) {
		this(MTTJSON.getJsonURL(context));
	}

	/**
	 * Posts to the given URL as it is.
	 */
	public MttHttpClient(String url) {
		this.url = url;
	}

	/**
	 * A new JSON POST request to this client's URL.
	 */
	public HttpPost getHttpPost() {
		HttpPost request = new HttpPost(url);
		request.addHeader("Content-Type", "application/json");
		return request;
	}

	public HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = getNewHttpClient();
		}
		return httpClient;
	}

	/**
	 * A new client for http and https that checks the server certificate as told above. If that
	 * can't be built, a plain DefaultHttpClient is returned.
	 */
	public static HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			SSLSocketFactory sf = new AcceptingSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			Log.e(TAG, "can't make the https client", e);
			return new DefaultHttpClient();
		}
	}

	/**
	 * SSL sockets that trust every certificate chain of a server reached by its IP address (the
	 * testing server); any other server goes through the system's checking factory.
	 */
	private static class AcceptingSSLSocketFactory extends SSLSocketFactory {
		private final SSLContext sslContext = SSLContext.getInstance("TLS");
		private final SSLSocketFactory checking = SSLSocketFactory.getSocketFactory();

		public AcceptingSSLSocketFactory(KeyStore truststore) throws Exception {
			super(truststore);
			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		/** The testing server's address setting holds an IP address (v4, or v6 with its colons). */
		private static boolean isTestingServer(String host) {
			return host.matches("[0-9.]+") || host.indexOf(':') >= 0;
		}

		@Override
		public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
				HttpParams params) throws IOException {
			if (isTestingServer(host)) {
				return super.connectSocket(sock, host, port, localAddress, localPort, params);
			}
			sock.close();
			return checking.connectSocket(null, host, port, localAddress, localPort, params);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException, UnknownHostException {
			if (!isTestingServer(host)) {
				return checking.createSocket(socket, host, port, autoClose);
			}
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
