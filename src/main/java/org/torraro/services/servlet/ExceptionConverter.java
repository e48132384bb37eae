/*
 * Maps any throwable to the unchecked exception that a service call rethrows.
 */
package org.torraro.services.servlet;

public interface ExceptionConverter {
	public RuntimeException convertToRuntime(Throwable t);
}
