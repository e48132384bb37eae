package org.torraro;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp in embedded Jetty on a free loopback port.
 * A test adds its own beans, servlets and filters through an override descriptor
 * (a web.xml read after WEB-INF/web.xml) found on the test class path.
 */
public final class TestWebApp implements AutoCloseable {
	private final Server server;
	private final WebAppContext context;
	public final String base;

	public TestWebApp(final String contextPath, final String overrideDescriptor) throws Exception {
		this.server = new Server(new InetSocketAddress("127.0.0.1", 0));
		this.context = new WebAppContext("src/main/webapp", contextPath);
		this.context.setParentLoaderPriority(true);
		if (overrideDescriptor != null) {
			this.context.setOverrideDescriptor(TestWebApp.class.getResource(overrideDescriptor).toString());
		}
		this.server.setHandler(this.context);
		this.server.start();
		final int port = ((ServerConnector) this.server.getConnectors()[0]).getLocalPort();
		this.base = "http://127.0.0.1:" + port + ("/".equals(contextPath) ? "" : contextPath) + "/";
	}

	public WebAppContext getContext() {
		return this.context;
	}

	@Override
	public void close() throws Exception {
		this.server.stop();
	}
}
