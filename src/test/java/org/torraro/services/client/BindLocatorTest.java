/*
 * Drives the Items interface from ServiceServletTest through a client proxy that
 * ServiceLocator.getLocator builds, against one web app shared by the whole class. start builds
 * the app before any test runs and stop closes it after all of them. locator builds each proxy on
 * the app's services/ URL with a fresh HTTP client. The tests check three things: each HTTP verb
 * reaches its bound bean method, thread-local headers ride on one request only, and an
 * authenticator supplies credentials after a 401 challenge.
 */
package org.torraro.services.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.torraro.TestWebApp;
import org.torraro.services.servlet.ServiceServletTest.Item;
import org.torraro.services.servlet.ServiceServletTest.Items;

/** A @Bind interface called through ServiceLocator.getLocator, against the bean of ServiceServletTest. */
public class BindLocatorTest {

	/**
	 * Adds setAuthenticator to the Items methods, so a test can hand the proxy an authenticator
	 * before calling secured.
	 */
	public interface SecuredItems extends Items {
		void setAuthenticator(ServiceLocator.Authenticator authenticator);
	}

	/** Wants Basic joe:secret. */
	public static class BasicFilter implements Filter {
		public void init(final FilterConfig config) {
		}

		public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain) throws IOException, ServletException {
			// The expected header value is rebuilt on each request. Any other Authorization value,
			// including none, gets a Basic challenge and status 401 instead of reaching the chain.
			final String expected = "Basic " + Base64.getEncoder().encodeToString("joe:secret".getBytes("utf-8"));
			if (expected.equals(((HttpServletRequest) req).getHeader("Authorization"))) {
				chain.doFilter(req, resp);
			} else {
				((HttpServletResponse) resp).setHeader("WWW-Authenticate", "Basic realm=\"test\"");
				((HttpServletResponse) resp).sendError(401);
			}
		}

		public void destroy() {
		}
	}

	private static TestWebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new TestWebApp("/app", "/webapp/services-web.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.close();
	}

	/**
	 * Each call builds a new proxy and a new HTTP client, so tests share no client state.
	 */
	private static <T> T locator(final Class<T> iface) throws Exception {
		return ServiceLocator.getLocator(iface, new URL(app.base + "services/"), ServiceLocator.newHttpClient());
	}

	@Test
	public void eachVerbWithResourceParameterInThePath() throws Exception {
		final Items items = locator(Items.class);
		// post adds one to qty, so 2 sent comes back as 3, and the name is prefixed.
		final Item posted = items.post(new Item("cup", 2));
		assertEquals("posted cup", posted.name);
		assertEquals(3, posted.qty);
		assertEquals("got pen", items.get(new Item("pen", 0)).name);
		assertEquals("new pen", items.getNew(new Item("pen", 0)).name);
		final Item put = items.put(new Item("ink", 6));
		assertEquals("put ink", put.name);
		assertEquals(6, put.qty);
		assertEquals("deleted pen", items.delete(new Item("pen", 0)));
	}

	@Test
	public void localHeadersGoWithTheNextRequestOnly() throws Exception {
		final Items items = locator(Items.class);
		// The headers are set before the header call and travel with it. The next call carries no
		// X-Who, so the bean reads null.
		ServiceLocator.setLocalHttpHeaders(Collections.singletonMap("X-Who", "joe"));
		assertEquals("joe", items.header(null));
		assertNull(items.header(null));
	}

	@Test
	public void authenticatorAnswersA401AndTheCallIsRetried() throws Exception {
		final SecuredItems items = locator(SecuredItems.class);
		final List<AuthScope> asked = new ArrayList<AuthScope>();
		// The authenticator records every scope it is asked for, so the test can count how many
		// times a 401 led to a request for credentials.
		items.setAuthenticator(scope -> {
			asked.add(scope);
			return new UsernamePasswordCredentials("joe", "secret");
		});
		assertEquals("welcome", items.secured(null));
		assertEquals(new AuthScope("127.0.0.1", new URL(app.base).getPort()), asked.get(0));
		assertEquals("welcome", items.secured(null));
		// The second secured call did not ask again, so the credentials from the first answer were
		// kept for later requests.
		assertEquals(1, asked.size());
	}
}
