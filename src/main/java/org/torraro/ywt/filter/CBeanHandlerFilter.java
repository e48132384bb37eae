/*
 * Used as a lifecycle hook. init builds a CBeanHandlerCollection from the servlet context and
 * publishes this instance through a static handle, destroy clears both, and doFilter just passes
 * each request on.
 */
package org.torraro.ywt.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.torraro.ywt.controller.CBeanHandlerCollection;

/**
 * Builds the bean handlers once, at init, and makes them reachable through getFilter(). Requests
 * pass through unchanged.
 */
public class CBeanHandlerFilter implements Filter {

	/**
	 * Volatile so that a thread calling getFilter sees the instance published at the end of init,
	 * after its handlers are built. It is null before init finishes and after destroy.
	 */
	private static volatile CBeanHandlerFilter handle = null;

	public static CBeanHandlerFilter getFilter() {
		return CBeanHandlerFilter.handle;
	}

	private CBeanHandlerCollection beanHandler = null;

	public void destroy() {
		this.beanHandler = null;
		CBeanHandlerFilter.handle = null;
	}

	public void doFilter(final ServletRequest request,
			final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		chain.doFilter(request, response);
	}

	public CBeanHandlerCollection getBeanHandler() {
		return this.beanHandler;
	}

	public void init(final FilterConfig config) throws ServletException {
		this.beanHandler = new CBeanHandlerCollection(config
				.getServletContext());
		this.beanHandler.createHandlers();
		CBeanHandlerFilter.handle = this;
	}

}
