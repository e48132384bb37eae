/*
 * Declares a callback that writes an error response for an HTTP status code and reports success as
 * a boolean.
 */
package org.torraro.ywt.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ResponseErrorHandler {
	public boolean handleError(HttpServletRequest request,
			HttpServletResponse response, String msg, int errorCode,
			Throwable t, String[] stacktrace);
}
