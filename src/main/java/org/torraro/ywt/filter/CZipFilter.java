/*
 * Gzip-compresses responses for clients that accept it, wrapping the response once per request. A
 * request attribute marks the first pass so nested dispatches are not compressed again. Jar
 * requests that advertise pack200-gzip are passed through unchanged. A second attribute records
 * that compression is on.
 */
package org.torraro.ywt.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torraro.ywt.utils.LOGGERHelper;
import org.apache.log4j.Logger;

public class CZipFilter implements Filter {

	private static final Logger LOG = LOGGERHelper
			.getLogger(CZipFilter.class);

	public void destroy() {
	}

	public void doFilter(final ServletRequest req,
			final ServletResponse resp,
			final FilterChain chain) throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest) req;
		final HttpServletResponse response = (HttpServletResponse) resp;

		// The attribute is set on the first pass, so later passes of the same request go straight
		// down the chain.
		if (request.getAttribute("" + this.getClass().getName()) != null) {
			// don't gzip twice
			chain.doFilter(request, response);
		} else {
			request.setAttribute("" + this.getClass().getName(), "");

			final String encoding = request.getHeader("Accept-Encoding");

			// should refuse to gzip pack200-gzip encoding to preserve
			// integrity.
			// note that some intermediate proxies could cause pack200-gzip
			// encoding to be used when it's not expected.
			if ((encoding != null) && (encoding.indexOf("pack200-gzip") != -1) && request.getRequestURI().endsWith(".jar")) {
				CZipFilter.LOG.debug("Jar requested with pack200-gzip algorithm, GZIP off.");
				chain.doFilter(request, response);
			} else if ((encoding != null) && (encoding.indexOf("gzip") != -1)) {
				CZipFilter.LOG.debug("GZIP compression on.");
				// Lets downstream code see that output is being compressed.
				request.setAttribute("" + this.getClass().getName()
						+ ".gzipon", "true");
				final GZIPResponseWrapper wrap = new GZIPResponseWrapper(response);
				try {
					chain.doFilter(request, wrap);
				} finally {
					wrap.flushBuffer();
					wrap.finishResponse();
				}
			} else {
				CZipFilter.LOG.debug("GZIP compression off.");
				chain.doFilter(request, response);
			}
		}
	}

	public void init(final FilterConfig config) throws ServletException {

	}

}
