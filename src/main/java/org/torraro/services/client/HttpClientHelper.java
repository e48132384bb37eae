/*
 * Builds Apache HttpClient instances for http and https and hands them out through the Client
 * interface, building each one lazily on the first request for its scheme. To build a client,
 * setProxy looks for a proxy in protocol-specific system properties (with deployment.proxy.*
 * fallbacks) and then in the default ProxySelector, writes the chosen proxy back into system
 * properties, and tries to obtain proxy credentials. Those credentials come from properties, or
 * from a probe URLConnection whose negotiated credentials are read by reflection. All credentials
 * live in credentialsMap, keyed by AuthScope and guarded by LOCK. PreemptiveAuthInterceptor reads
 * that map on every request to prime the target and proxy auth states, and each built client also
 * carries gzip request and response interceptors.
 */
package org.torraro.services.client;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.ChallengeState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class HttpClientHelper {

	private static final Logger LOG = Logger
			.getLogger(HttpClientHelper.class);

	/**
	 * The public entry point; getClient returns the one anonymous implementation stored in the
	 * client field.
	 */
	public interface Client {

		public org.apache.http.HttpResponse execute(HttpRequestBase m)
				throws KeyStoreException, KeyManagementException,
				NoSuchAlgorithmException, HttpException, IOException;

		public void setCredentials(AuthScope authScope,
				Credentials defaultcreds);

		public void clearCredentials();
	}

	/**
	 * Guards credentialsMap and the interceptor's read of localContext; setProxy, setCredentials
	 * and clearCredentials all write the map only while holding it.
	 */
	private final Object LOCK = new Object();

	/**
	 * Lookups build an AuthScope from host and port alone, so an entry is found only when it was
	 * stored under an equal scope.
	 */
	private final Map<AuthScope, Credentials> credentialsMap = new HashMap<AuthScope, Credentials>();

	/**
	 * Added first to every client builder, so it runs ahead of the gzip interceptor and fills the
	 * context's auth states before HttpClient decides whether to send credentials, without waiting
	 * for a 401 or 407 challenge.
	 */
	private class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

		@Override
		public void process(final HttpRequest request,
				final HttpContext context) throws HttpException, IOException {
			// The attribute names are the HttpClient context keys for the target auth state, the
			// target host and the route; with no target state there is nothing to prime.
			final AuthState authState = (AuthState) context
					.getAttribute("http.auth.target-scope");
			if (authState == null) {
				return;
			}
			synchronized (LOCK) {
				// The scheme comes from this helper's own localContext, not the request's context;
				// the constructor stores basicAuth there.
				final AuthScheme authScheme = (AuthScheme) HttpClientHelper.this.localContext
						.getAttribute("preemptive-auth");
				if (authScheme != null) {
					final HttpHost targetHost = (HttpHost) context
							.getAttribute("http.target_host");
					// Example: a request to example.com:8443 looks up AuthScope("example.com",
					// 8443); a host with no stored entry gets its auth state reset instead of
					// keeping an earlier scheme.
					final AuthScope scope = new AuthScope(
							targetHost.getHostName(), targetHost.getPort());
					final Credentials credentials = HttpClientHelper.this.credentialsMap
							.get(scope);
					if (credentials != null) {
						authState.update(authScheme, credentials);
					} else {
						authState.reset();
					}
				} else {
					authState.reset();
				}

				// Proxy credentials, stored under the proxy's host and port, go to the route's proxy.
				final HttpRoute route = (HttpRoute) context.getAttribute("http.route");
				final AuthState proxyState = (AuthState) context
						.getAttribute("http.auth.proxy-scope");
				// The proxy state is only updated, never reset, so a proxy with no stored
				// credentials keeps whatever state HttpClient already had.
				if (route != null && route.getProxyHost() != null && proxyState != null) {
					final Credentials proxyCredentials = HttpClientHelper.this.credentialsMap
							.get(new AuthScope(route.getProxyHost().getHostName(),
									route.getProxyHost().getPort()));
					if (proxyCredentials != null) {
						proxyState.update(HttpClientHelper.this.proxyBasicAuth, proxyCredentials);
					}
				}
			}
		}

	}

	/**
	 * Adds gzip only when the caller has not set Accept-Encoding, so a request can opt out by
	 * setting its own header.
	 */
	private class HttpGzipRequestInterceptor implements HttpRequestInterceptor {

		@Override
		public void process(final HttpRequest request,
				final HttpContext context) throws HttpException, IOException {
			if (!request.containsHeader("Accept-Encoding")) {
				request.addHeader("Accept-Encoding", "gzip");
			}

		}

	}

	private class HttpGzipResponseInterceptor
			implements
				HttpResponseInterceptor {

		@Override
		public void process(final HttpResponse response,
				final HttpContext context) throws HttpException, IOException {

			// Wraps the entity when any Content-Encoding element is gzip, case-insensitively, so
			// callers read decompressed bytes; the return after the first match ensures it is
			// wrapped only once, and other encodings are passed through untouched.
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				final Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					final HeaderElement[] codecs = ceheader.getElements();
					for (int i = 0; i < codecs.length; i++) {
						if (codecs[i].getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(
									response.getEntity()));
							return;
						}
					}
				}
			}
		}

	}

	/**
	 * Any failure while building the default context yields null, and that null is handed as-is to
	 * the socket factory.
	 */
	private static SSLContext returnSSLContext() {
		try {
			return new SSLContextBuilder().build();
		} catch (final Throwable t) {
			return null;
		}
	}

	/**
	 * Field initialisers run in declaration order, so this value exists before sslsf, the registry
	 * and both pools read it.
	 */
	private final SSLContext sslContext = HttpClientHelper.returnSSLContext();

	@SuppressWarnings("deprecation")
	private final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
			this.sslContext,
			SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	/**
	 * Maps the scheme names to socket factories; both connection managers share this one registry.
	 */
	private final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
			.<ConnectionSocketFactory>create().register("https", this.sslsf)
			.register("http", new PlainConnectionSocketFactory()).build();

	/**
	 * Used by setProxy for http URLs and for the no-codebase case; every other protocol gets
	 * _httpsConnectionManager.
	 */
	private HttpClientConnectionManager _httpConnectionManager = new PoolingHttpClientConnectionManager(
			this.socketFactoryRegistry);

	private HttpClientConnectionManager _httpsConnectionManager = new PoolingHttpClientConnectionManager(
			this.socketFactoryRegistry);

	/**
	 * Holds only the preemptive-auth scheme; it is never passed to execute and is read only by
	 * PreemptiveAuthInterceptor.
	 */
	private BasicHttpContext localContext = new BasicHttpContext();

	private BasicScheme basicAuth = new BasicScheme();

	@SuppressWarnings("deprecation")
	private BasicScheme proxyBasicAuth = new BasicScheme(ChallengeState.PROXY);

	public HttpClientHelper() {
		// Without this attribute the interceptor would reset every target auth state instead of
		// sending credentials preemptively.
		this.localContext.setAttribute("preemptive-auth", this.basicAuth);
	}



	public Client getClient() {
		return this.client;
	}

	/**
	 * Takes the first proxy the default selector offers, which may be DIRECT; an empty list or an
	 * IllegalArgumentException from select yields NO_PROXY. A null default selector throws
	 * NullPointerException, which setProxy's outer catch turns into a direct client.
	 */
	private Proxy findProxy(final URI uri) {
		try {
			final ProxySelector selector = ProxySelector.getDefault();
			final List<Proxy> proxyList = selector.select(uri);
			if (proxyList.size() > 0) {
				return proxyList.get(0);
			}
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		}
		return Proxy.NO_PROXY;
	}

	private String getProperty(final String key) {
		// Missing and whitespace-only properties both give null, but a non-blank value is returned
		// untrimmed: "  " gives null, while " host" is returned as " host".
		final String value = System.getProperty(key);
		if (value != null) {
			if (!"".equals(value.trim())) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Tries, in order, a proxy from system properties, an HTTP proxy from the ProxySelector, and
	 * finally a direct client. Each proxied path records the proxy in system properties and tries
	 * to store its credentials under the proxy's host and port.
	 */
	private CloseableHttpClient setProxy(final URL codebase) throws KeyStoreException,
			KeyManagementException, NoSuchAlgorithmException {
		try {
			// With no codebase there is no protocol to look up, so a direct client on the http
			// pool is returned.
			if (codebase == null) {
				return HttpClientBuilder.create()
						.setConnectionManager(this._httpConnectionManager)
						.addInterceptorFirst(new HttpGzipRequestInterceptor())
						.addInterceptorFirst(new HttpGzipResponseInterceptor())
						.addInterceptorFirst(new PreemptiveAuthInterceptor())
						.build();
			}
			// The standard JDK name is tried first, then the deployment name; for an https URL
			// that means https.proxyHost, then deployment.proxy.https.host.
			String systemProxyHost = this.getProperty(codebase.getProtocol() + ".proxyHost");
			if (systemProxyHost == null) {
				systemProxyHost = this.getProperty("deployment.proxy."
						+ codebase.getProtocol() + ".host");
			}

			String systemProxyPort = this.getProperty(codebase.getProtocol() + ".proxyPort");
			if (systemProxyPort == null) {
				systemProxyPort = this.getProperty("deployment.proxy."
						+ codebase.getProtocol() + ".port");
			}

			// Both host and port are required; a host alone falls through to the ProxySelector. A
			// non-numeric port throws NumberFormatException, which the outer catch turns into a
			// direct client.
			if (systemProxyHost != null && systemProxyPort != null) {
				final CloseableHttpClient client = HttpClientBuilder.create()
						.setConnectionManager(codebase.getProtocol().equals("http")
								? this._httpConnectionManager
										: this._httpsConnectionManager)
						.setProxy(new HttpHost(systemProxyHost,
								Integer.parseInt(systemProxyPort)))
						.addInterceptorFirst(new HttpGzipRequestInterceptor())
						.addInterceptorFirst(new HttpGzipResponseInterceptor())
						.addInterceptorFirst(new PreemptiveAuthInterceptor())
						.build();
				HttpClientHelper.LOG.info("Proxy set: " + systemProxyHost + ":"
						+ systemProxyPort + " for protocol: "
						+ codebase.getProtocol());
				// Writes the chosen proxy back under both naming schemes, so later lookups under
				// either name see the same values.
				System.setProperty("proxySet", "true");
				System.setProperty(codebase.getProtocol() + ".proxySet", "true");
				System.setProperty("deployment.proxy." + codebase.getProtocol()
						+ ".host", systemProxyHost);
				System.setProperty("deployment.proxy." + codebase.getProtocol()
						+ ".port", systemProxyPort);
				System.setProperty(codebase.getProtocol() + ".proxyHost",
						systemProxyHost);
				System.setProperty(codebase.getProtocol() + ".proxyPort",
						systemProxyPort);
				String systemProxyUsername = this.getProperty(codebase.getProtocol()
						+ ".proxyUser");
				if (systemProxyUsername == null) {
					systemProxyUsername = this.getProperty("deployment.proxy."
							+ codebase.getProtocol() + ".user");
				}
				String systemProxyPassword = this.getProperty(codebase.getProtocol()
						+ ".proxyPassword");
				if (systemProxyPassword == null) {
					systemProxyPassword = this.getProperty("deployment.proxy."
							+ codebase.getProtocol() + ".password");
				}
				// Credentials from properties take priority and are stored under the proxy's host
				// and port, the scope the interceptor looks up for the route's proxy.
				if (systemProxyUsername != null && systemProxyPassword != null) {
					final Credentials defaultcreds = new UsernamePasswordCredentials(
							systemProxyUsername, systemProxyPassword);
					synchronized (this.LOCK) {
						this.credentialsMap.put(new AuthScope(systemProxyHost,
								Integer.parseInt(systemProxyPort)), defaultcreds);
					}
					HttpClientHelper.LOG.info("Proxy auth set for username: "
							+ systemProxyUsername + " for protocol: " + codebase.getProtocol());
					System.setProperty(codebase.getProtocol() + ".proxyUser",
							systemProxyUsername);
					System.setProperty(codebase.getProtocol() + ".proxyPassword",
							systemProxyPassword);
					System.setProperty("deployment.proxy." + codebase.getProtocol()
							+ ".user", systemProxyUsername);
					System.setProperty("deployment.proxy." + codebase.getProtocol()
							+ ".password", systemProxyPassword);
					// With property credentials in hand, no probe connection is opened.
					return client;
				}

				// Without configured credentials, opens a real connection to the codebase with a
				// 5000 ms connect timeout and reads back whatever proxy credentials the JDK
				// negotiated. Any failure is logged, and the proxied client is still returned.
				URLConnection oUrlConnection = null;
				try {
					oUrlConnection = codebase.openConnection();
					oUrlConnection.setConnectTimeout(5000);
					// Opening the input stream forces the connection, and any proxy
					// authentication, to happen before the credentials are read.
					oUrlConnection.getInputStream().close();
					final PasswordAuthentication proxyAuthentication = this
							.extractCredentials(oUrlConnection);
					if (proxyAuthentication != null) {
						final Credentials defaultcreds = new UsernamePasswordCredentials(
								proxyAuthentication.getUserName(),
								new String(proxyAuthentication.getPassword()));
						synchronized (this.LOCK) {
							this.credentialsMap.put(new AuthScope(systemProxyHost,
									Integer.parseInt(systemProxyPort)), defaultcreds);
						}
						HttpClientHelper.LOG.info("Proxy auth set for username: "
								+ proxyAuthentication.getUserName()
								+ " for protocol: " + codebase.getProtocol());
						System.setProperty(codebase.getProtocol() + ".proxyUser",
								proxyAuthentication.getUserName());
						System.setProperty(codebase.getProtocol() + ".proxyPassword",
								new String(proxyAuthentication.getPassword()));
						System.setProperty("deployment.proxy." + codebase.getProtocol()
								+ ".user", proxyAuthentication.getUserName());
						System.setProperty("deployment.proxy." + codebase.getProtocol()
								+ ".password",
								new String(proxyAuthentication.getPassword()));
					}
					return client;
				} catch (final Throwable ignore) {
					HttpClientHelper.LOG.error("Problem getting PROXY credentials.");
					return client;
				}
			}

			// Reached when host or port properties are missing; the default ProxySelector decides
			// instead.
			final Proxy proxy = this.findProxy(codebase.toURI());
			// Only an HTTP proxy is set on the client; a SOCKS one is left to the JDK's sockets.
			if (proxy.type() == Proxy.Type.HTTP) {

				// An HTTP proxy carries an InetSocketAddress; its port is turned
				// into a string to match the property branch.
				final String proxyHost = ((InetSocketAddress) proxy.address())
						.getHostName();
				final String proxyPort = ((InetSocketAddress) proxy.address())
						.getPort() + "";

				final CloseableHttpClient client = HttpClientBuilder.create()
						.setConnectionManager(codebase.getProtocol().equals("http")
								? this._httpConnectionManager
										: this._httpsConnectionManager)
						.setProxy(new HttpHost(proxyHost,
								Integer.parseInt(proxyPort)))
						.addInterceptorFirst(new HttpGzipRequestInterceptor())
						.addInterceptorFirst(new HttpGzipResponseInterceptor())
						.addInterceptorFirst(new PreemptiveAuthInterceptor())
						.build();
				HttpClientHelper.LOG.info("Proxy set: " + proxyHost + ":"
						+ proxyPort + " for protocol: " + codebase.getProtocol());
				System.setProperty("proxySet", "true");
				System.setProperty(codebase.getProtocol() + ".proxySet", "true");
				System.setProperty("deployment.proxy." + codebase.getProtocol()
						+ ".host", proxyHost);
				System.setProperty("deployment.proxy." + codebase.getProtocol()
						+ ".port", proxyPort);
				System.setProperty(codebase.getProtocol() + ".proxyHost",
						proxyHost);
				System.setProperty(codebase.getProtocol() + ".proxyPort",
						proxyPort);
				// Same probe as the property path, but here it always runs, because this branch
				// reads no credential properties.
				URLConnection oUrlConnection = null;
				try {
					oUrlConnection = codebase.openConnection();
					oUrlConnection.setConnectTimeout(5000);
					oUrlConnection.getInputStream().close();
					final PasswordAuthentication proxyAuthentication = this
							.extractCredentials(oUrlConnection);
					if (proxyAuthentication != null) {
						final Credentials defaultcreds = new UsernamePasswordCredentials(
								proxyAuthentication.getUserName(),
								new String(proxyAuthentication.getPassword()));
						synchronized (this.LOCK) {
							this.credentialsMap.put(new AuthScope(proxyHost,
									Integer.parseInt(proxyPort)), defaultcreds);
						}
						HttpClientHelper.LOG.info("Proxy auth set for username: "
								+ proxyAuthentication.getUserName()
								+ " for protocol: " + codebase.getProtocol());
						System.setProperty(codebase.getProtocol() + ".proxyUser",
								proxyAuthentication.getUserName());
						System.setProperty(codebase.getProtocol() + ".proxyPassword",
								new String(proxyAuthentication.getPassword()));
						System.setProperty("deployment.proxy." + codebase.getProtocol()
								+ ".user", proxyAuthentication.getUserName());
						System.setProperty("deployment.proxy." + codebase.getProtocol()
								+ ".password",
								new String(proxyAuthentication.getPassword()));
					}
				} catch (final Throwable ignore) {
					HttpClientHelper.LOG.error("Problem getting PROXY credentials.");
				}
				return client;

			}
		} catch (final Throwable t) {
			HttpClientHelper.LOG.error("Problem setting PROXY.", t);
		}
		// Direct client, used for DIRECT or SOCKS selections and after any exception caught above.
		return HttpClientBuilder.create()
				.setConnectionManager(codebase.getProtocol().equals("http")
						? this._httpConnectionManager
								: this._httpsConnectionManager)
				.addInterceptorFirst(new HttpGzipRequestInterceptor())
				.addInterceptorFirst(new HttpGzipResponseInterceptor())
				.addInterceptorFirst(new PreemptiveAuthInterceptor()).build();
	}

	// Reads the proxy credentials negotiated by the JDK connection through
	// reflection on its internal fields.
	@SuppressWarnings({"unchecked", "rawtypes"})
	private PasswordAuthentication extractCredentials(
			final URLConnection oUrlConnection) throws Exception {
		// Only the two JDK connection classes named below are handled; any other class, or a
		// connection with no negotiated proxy credentials, yields null. Reflection errors
		// propagate to the caller's catch.
		final Class cUrlConnection = oUrlConnection.getClass();

		if (cUrlConnection.getName()
				.equals("sun.net.www.protocol.https.HttpsURLConnectionImpl")) {

			// The HTTPS class wraps an inner connection, and the credentials field is declared two
			// superclasses above that delegate's runtime class.
			final Field delegate = cUrlConnection.getDeclaredField("delegate");
			delegate.setAccessible(true);
			final Object odelegate = delegate.get(oUrlConnection);

			final Class superClass = odelegate.getClass().getSuperclass()
					.getSuperclass();

			final Field fCurrentProxyCredentials = superClass
					.getDeclaredField("currentProxyCredentials");
			fCurrentProxyCredentials.setAccessible(true);
			final Object oAuthentificationInfo = fCurrentProxyCredentials
					.get(odelegate);
			if (oAuthentificationInfo != null) {
				final Class cAuthentificationInfo = oAuthentificationInfo
						.getClass();
				// The method is looked up on the runtime class and made accessible before it is
				// invoked; a failed lookup or cast surfaces in setProxy's catch.
				final Method mCredentials = cAuthentificationInfo
						.getMethod("credentials");
				mCredentials.setAccessible(true);
				final Object oPasswordAuthentication = mCredentials
						.invoke(oAuthentificationInfo);
				return (PasswordAuthentication) oPasswordAuthentication;
			}

		} else if (cUrlConnection.getName()
				.equals("sun.net.www.protocol.http.HttpURLConnection")) {

			final Field fCurrentProxyCredentials = cUrlConnection
					.getDeclaredField("currentProxyCredentials");
			fCurrentProxyCredentials.setAccessible(true);
			final Object oAuthentificationInfo = fCurrentProxyCredentials
					.get(oUrlConnection);
			if (oAuthentificationInfo != null) {
				final Class cAuthentificationInfo = oAuthentificationInfo
						.getClass();
				final Method mCredentials = cAuthentificationInfo
						.getMethod("credentials");
				mCredentials.setAccessible(true);
				final Object oPasswordAuthentication = mCredentials
						.invoke(oAuthentificationInfo);
				return (PasswordAuthentication) oPasswordAuthentication;
			}
		}
		return null;
	}

	/**
	 * Builds one HttpClient per scheme on first use and reuses it afterwards; the flags let
	 * clearCredentials force the http client to be rebuilt.
	 */
	private final Client client = new Client() {

		private volatile boolean httpProxySet = false;

		private volatile boolean httpsProxySet = false;

		// Built from the first http request's URL, so later http requests reuse the proxy chosen
		// for that first URL.
		private CloseableHttpClient httpClient = null;

		private CloseableHttpClient httpsClient = null;

		@Override
		public HttpResponse execute(final HttpRequestBase m)
				throws KeyStoreException, KeyManagementException,
				NoSuchAlgorithmException, HttpException, IOException {
			// The comparison is exact and case-sensitive, and any other scheme returns null; a
			// relative URI has a null scheme, so this line throws NullPointerException for it.
			if (m.getURI().getScheme().equals("http")) {

				// Rebuilds when no client exists yet or after clearCredentials has reset the flag.
				if (!this.httpProxySet || this.httpClient == null) {
					this.httpClient = HttpClientHelper.this.setProxy(new URL(m.getURI()
							.toString()));
					this.httpProxySet = true;
				}

				return this.httpClient.execute(m);

			} else if (m.getURI().getScheme().equals("https")) {

				// clearCredentials resets only httpProxySet, so the https client built here stays
				// in use after a clear and then reads the emptied map through its interceptor.
				if (!this.httpsProxySet || this.httpsClient == null) {
					this.httpsClient = HttpClientHelper.this.setProxy(new URL(m.getURI()
							.toString()));
					this.httpsProxySet = true;
				}

				return this.httpsClient.execute(m);
			}
			return null;
		}

		@Override
		public void setCredentials(final AuthScope authScope,
				final Credentials credentials) {
			synchronized (HttpClientHelper.this.LOCK) {
				HttpClientHelper.this.credentialsMap.put(authScope, credentials);
			}

		}

		@Override
		public void clearCredentials() {
			synchronized (HttpClientHelper.this.LOCK) {
				HttpClientHelper.this.credentialsMap.clear();
				this.httpProxySet = false;
			}

		}

	};
}
