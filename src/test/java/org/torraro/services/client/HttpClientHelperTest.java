/*
 * Checks the client from HttpClientHelper.getClient against EchoServlet, which writes back its
 * Accept-Encoding, Authorization and Proxy-Authorization headers separated by spaces, printing
 * null for any header that is absent. Every expected answer begins with gzip: the client asks for
 * gzip, and the test still reads each body as plain text. The tests check three things:
 * credentials go only to the AuthScope host and port they were set for until clearCredentials, JVM
 * proxy properties route requests through a proxy with Proxy-Authorization, and a SOCKS proxy from
 * the default ProxySelector is not used as an HTTP proxy.
 */
package org.torraro.services.client;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.torraro.TestWebApp;

/** HttpClientHelper's client against the web app, whose CZipFilter gzips what asks for it. */
public class HttpClientHelperTest {

	/** Answers the Accept-Encoding, Authorization and Proxy-Authorization headers it got. */
	public static class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
			resp.setContentType("text/plain");
			resp.getWriter().print(req.getHeader("Accept-Encoding") + " " + req.getHeader("Authorization") + " " + req.getHeader("Proxy-Authorization"));
		}
	}

	@Test
	public void gzipIsDecodedAndCredentialsGoOnlyToTheirHostAndPortUntilCleared() throws Exception {
		try (TestWebApp app = new TestWebApp("/app", "/webapp/services-web.xml")) {
			final int port = new URL(app.base).getPort();
			final HttpClientHelper.Client client = new HttpClientHelper().getClient();
			final String ip = "http://127.0.0.1:" + port + "/app/echo";
			final String name = "http://localhost:" + port + "/app/echo";
			// No credentials are set yet, so both authorization fields are null.
			assertEquals("gzip null null", EntityUtils.toString(client.execute(new HttpGet(ip)).getEntity()));
			client.setCredentials(new AuthScope("127.0.0.1", port), new UsernamePasswordCredentials("joe", "secret"));
			// EchoServlet never answers 401, yet the Authorization header appears, so the
			// credentials are sent without waiting for a challenge.
			assertEquals("gzip Basic am9lOnNlY3JldA== null", EntityUtils.toString(client.execute(new HttpGet(ip)).getEntity()));
			assertEquals("gzip null null", EntityUtils.toString(client.execute(new HttpGet(name)).getEntity()));
			client.clearCredentials();
			assertEquals("gzip null null", EntityUtils.toString(client.execute(new HttpGet(ip)).getEntity()));
		}
	}

	@Test
	public void proxyCredentialsFromTheJvmSettingsGoToTheProxy() throws Exception {
		// Lists every proxy property a client might read, including ones this test never sets, so
		// that the finally block clears them all and later tests see no proxy.
		final String[] keys = { "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword", "proxySet", "http.proxySet",
				"deployment.proxy.http.host", "deployment.proxy.http.port", "deployment.proxy.http.user", "deployment.proxy.http.password" };
		try (TestWebApp app = new TestWebApp("/app", "/webapp/services-web.xml")) {
			// the web app stands in for the proxy: it answers the absolute URL sent to it
			System.setProperty("http.proxyHost", "127.0.0.1");
			// The proxy port is the app's own port, so the app receives the proxied request.
			System.setProperty("http.proxyPort", "" + new URL(app.base).getPort());
			System.setProperty("http.proxyUser", "proxy");
			System.setProperty("http.proxyPassword", "pw");
			final HttpClientHelper.Client client = new HttpClientHelper().getClient();
			// A request to another host goes to the proxy, which is the app. Proxy-Authorization
			// carries the proxy user and password, while Authorization stays null.
			assertEquals("gzip null Basic cHJveHk6cHc=", EntityUtils.toString(client.execute(new HttpGet("http://target.invalid/app/echo")).getEntity()));
		} finally {
			for (final String key : keys) {
				System.clearProperty(key);
			}
		}
	}

	@Test
	public void aSocksProxyFromTheSelectorIsNotUsedAsAnHttpProxy() throws Exception {
		// The JVM-wide selector is saved here and restored in finally, so other tests keep the
		// default selector.
		final ProxySelector selector = ProxySelector.getDefault();
		try (TestWebApp app = new TestWebApp("/app", "/webapp/services-web.xml")) {
			// SOCKS for the codebase only, so the JDK's own sockets still connect directly
			ProxySelector.setDefault(new ProxySelector() {
				// Only http URIs get the SOCKS proxy; every other scheme gets NO_PROXY.
				public List<Proxy> select(final URI uri) {
					return Collections.singletonList("http".equals(uri.getScheme())
							? new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
				}

				public void connectFailed(final URI uri, final SocketAddress sa, final IOException e) {
				}
			});
			final HttpClientHelper.Client client = new HttpClientHelper().getClient();
			// The echo arrives with no proxy header from the app's own address, so the client
			// connected directly instead of treating the SOCKS entry as an HTTP proxy.
			assertEquals("gzip null null", EntityUtils.toString(client.execute(new HttpGet(app.base + "echo")).getEntity()));
		} finally {
			ProxySelector.setDefault(selector);
		}
	}
}
