package org.torraro.services.client;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.torraro.TestWebApp;

/** Job 6: HttpClientHelper's client against the web app, whose CZipFilter gzips what asks for it. */
public class HttpClientHelperTest {

	/** Answers the Accept-Encoding and Authorization headers it got. */
	public static class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
			resp.setContentType("text/plain");
			resp.getWriter().print(req.getHeader("Accept-Encoding") + " " + req.getHeader("Authorization"));
		}
	}

	@Test
	public void gzipIsDecodedAndCredentialsGoOnlyToTheirHostAndPortUntilCleared() throws Exception {
		try (TestWebApp app = new TestWebApp("/app", "/webapp/services-web.xml")) {
			final int port = new URL(app.base).getPort();
			final HttpClientHelper.Client client = new HttpClientHelper().getClient();
			final String ip = "http://127.0.0.1:" + port + "/app/echo";
			final String name = "http://localhost:" + port + "/app/echo";
			assertEquals("gzip null", EntityUtils.toString(client.execute(new HttpGet(ip)).getEntity()));
			client.setCredentials(new AuthScope("127.0.0.1", port), new UsernamePasswordCredentials("joe", "secret"));
			assertEquals("gzip Basic am9lOnNlY3JldA==", EntityUtils.toString(client.execute(new HttpGet(ip)).getEntity()));
			assertEquals("gzip null", EntityUtils.toString(client.execute(new HttpGet(name)).getEntity()));
			client.clearCredentials();
			assertEquals("gzip null", EntityUtils.toString(client.execute(new HttpGet(ip)).getEntity()));
		}
	}
}
