/*
 * Renders HTTP error pages through the application's view pipeline. Code 200 only flushes the
 * output, and 304 resets the response to a bare status. Any other code stores the message,
 * exception message and stack-trace strings in the CEnvironment instance, forwards to a per-code
 * view and writes its output into the reset response.
 */
package org.torraro.ywt.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torraro.ywt.adapter.web.CEnvironment;
import org.torraro.ywt.pipe.CPipe;

public class YwtResponseErrorHandler implements ResponseErrorHandler {
	private static final String[] ZERO_LENGTH = new String[] {};

	/**
	 * Returns the shared empty array for a null throwable or empty trace, so callers test length
	 * rather than null.
	 */
	private String[] getStackTrace(final Throwable e) {
		final StackTraceElement[] array = e == null ? null : e.getStackTrace();
		if (array == null || array.length == 0) {
			return YwtResponseErrorHandler.ZERO_LENGTH;
		}
		final String[] result = new String[array.length];
		int index = 0;
		for (final StackTraceElement elem : array) {
			result[index] = elem.toString();
			index++;
		}
		return result;
	}

	public boolean handleError(final HttpServletRequest request,
			final HttpServletResponse response, final String message,
			final int code, final Throwable e, final String[] stackTraces) {
		if (code == HttpServletResponse.SC_OK) {
			try {
				response.getOutputStream().flush();
			} catch (final Exception ignore) {

			}
			return true;
		} else if (code == HttpServletResponse.SC_NOT_MODIFIED) {
			response.reset();
			response.setStatus(code);
			try {
				response.getOutputStream().flush();
			} catch (final Exception ignore) {

			}
			return true;
		}
		final CEnvironment env = CEnvironment.getInstance();
		env.set("YwtResponseErrorHandler.message", message);
		if (e != null) {
			env.set("YwtResponseErrorHandler.exception.message", e
					.getLocalizedMessage());
		}
		// Caller-supplied traces take priority; otherwise the exception's own trace is used, and
		// the key stays unset when both are empty.
		if (stackTraces != null && stackTraces.length > 0) {
			env.set("YwtResponseErrorHandler.stacktraces", stackTraces);
		} else {
			final String[] tStackTraces = this.getStackTrace(e);
			if (tStackTraces.length > 0) {
				env.set("YwtResponseErrorHandler.stacktraces", tStackTraces);
			}
		}
		// For example, code 404 selects /WEB-INF/view/default/http_error/error404.view.
		final CPipe pipe = env.forwardAndPipe("/WEB-INF/view/default/http_error/error"
				+ code + ".view");

		// Discards headers and buffered output written before the error, so only the error page is
		// sent.
		response.reset();
		response.setStatus(code);
		response.setContentType("text/html");
		response.setCharacterEncoding("utf-8");
		final boolean result = env.writePipe(pipe, response);
		try {
			response.flushBuffer();
		} catch (final Exception ignore) {

		}
		return result;
	}
}
