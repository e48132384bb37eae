/*
 * Answers conditional GETs for static resources. It maps the request to a path under a configured
 * root and reads that resource's modification time from the servlet context. It then sets
 * Last-Modified and replies 304 when If-Modified-Since matches; otherwise the chain continues.
 * init must run first, since the other methods use the root and context it stores.
 */
package org.torraro.ywt.filter;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LastModifiedFilter implements Filter {

	private String root;

	private ServletContext context;

	public void destroy() {
	}

	/**
	 * Example: with root /htdocs/public/ and context /app, /app/css/a.css becomes
	 * /htdocs/public/css/a.css. One leading slash is removed so it doesn't double the root's
	 * trailing slash.
	 */
	public String getURI(final HttpServletRequest request) {
		final String contextPath = request.getContextPath();
		String uri = request.getRequestURI();
		if (uri.startsWith(contextPath)) {
			uri = uri.substring(contextPath.length());
		}
		if (uri.startsWith("/")) {

			uri = uri.substring(1);
		}
		return this.root + uri;
	}

	public void doFilter(final ServletRequest srq, final ServletResponse srs,
			final FilterChain chain) throws IOException, ServletException {

		final HttpServletRequest request = (HttpServletRequest) srq;
		final HttpServletResponse response = (HttpServletResponse) srs;

		final long lastModified = this.getLastModified(this.getURI(request));

		// A value of -1 means missing or unreadable, so no header is set and the chain handles the
		// request.
		if (lastModified != -1) {
			response.setDateHeader("Last-Modified", lastModified);
			// The header holds whole seconds, so the file time is cut to seconds to compare.
			if (request.getDateHeader("If-Modified-Since") == lastModified / 1000 * 1000) {
				response
						.sendError(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
		}
		chain.doFilter(request, response);

	}

	/**
	 * Any failure yields -1. The finally block closes the connection's input stream so it is not
	 * left open.
	 */
	private long getLastModified(final String URI) {
		URLConnection conn = null;
		try {

			final URL resource = this.context.getResource(URI);
			if (null == resource) {
				return -1;
			}
			conn = resource.openConnection();
			return conn.getLastModified();
		} catch (final Throwable t) {
			return -1;
		} finally {
			try {
				if (conn != null) {
					conn.getInputStream().close();
				}
			} catch (final Throwable ignore) {

			}
		}

	}

	public void init(final FilterConfig config) throws ServletException {
		this.root = config.getInitParameter("root.dir");
		if ((this.root == null) || "".equals(this.root)) {
			// Used when root.dir is absent or empty; getURI relies on the trailing slash.
			this.root = "/htdocs/public/";
		}
		this.context = config.getServletContext();
	}

}
