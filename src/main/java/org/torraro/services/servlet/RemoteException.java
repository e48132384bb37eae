/*
 * Unchecked exception for remote call failures, carrying an integer errorCode. Every public
 * constructor funnels into one private constructor, which picks the message, filters the cause
 * and, for plain causes, takes over their stack trace.
 */
package org.torraro.services.servlet;

import java.util.ArrayList;
import java.util.List;

public class RemoteException extends RuntimeException {
	private static final long serialVersionUID = -2931235264435909119L;
	private int errorCode;

	public RemoteException(String message) {
		this((Throwable) null, message);
	}

	public RemoteException(String message, int errorCode) {
		this(message, errorCode, null);
	}

	public RemoteException(String message, int errorCode, Throwable t) {
		this(t, message);
		this.errorCode = errorCode;
	}

	public RemoteException(String message, Throwable cause) {
		this(cause, message);
	}

	public RemoteException(Throwable cause) {
		this(cause, null);
	}
	
	
	/**
	 * Walks up the class hierarchy looking for a declared field named RETHROW; getDeclaredField
	 * throws when it is absent, which triggers the superclass step.
	 */
	private static boolean hasFieldRethrow(final Class<?> c) {
		if (c == null) return false;
		
		try {
			return c.getDeclaredField("RETHROW") != null;
		} catch (Throwable ignore) {
			return hasFieldRethrow(c.getSuperclass());
		}
	}


	/**
	 * Keeps a RemoteException or a RETHROW-marked cause as it is; otherwise only the cause's own
	 * cause survives, wrapped, so an IOException without a cause leaves this exception with no
	 * cause at all.
	 */
	private static Throwable getCause(Throwable cause) {
		if (cause instanceof RemoteException) return cause;
		
		if (cause != null && hasFieldRethrow(cause.getClass())) return cause;
		
		if (cause != null && cause.getCause() != null) return new RemoteException(cause.getCause());
		
		return null;
	}


	private RemoteException(Throwable cause, String message) {
		super(message != null ? message : (cause != null ? cause.getMessage() : "No Message"), getCause(cause));
		// errorCode comes from a wrapped RemoteException, else from the message's hashCode, else
		// 0; the three-argument constructor then overwrites it.
		this.errorCode = (cause instanceof RemoteException ? 
			((RemoteException) cause).getErrorCode() : 
			(message != null ? message.hashCode() : 0));
		
		// Any other cause lends its stack trace, minus null entries, in place of this exception's
		// own, so the trace points at where the cause was thrown.
		if (cause != null && !(cause instanceof RemoteException) && !hasFieldRethrow(cause.getClass())) {
			final StackTraceElement[] array = cause.getStackTrace();
			if (array != null) {
				final List<StackTraceElement> stack = new ArrayList<StackTraceElement>();
				for (StackTraceElement s : array) {
					if (s != null) stack.add(s);
				}
				this.setStackTrace(stack.toArray(new StackTraceElement[stack.size()]));
			}
		}
	}

	final public int getErrorCode() {
		return errorCode;
	}
}
