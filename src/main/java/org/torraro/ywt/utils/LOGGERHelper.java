/*
 * Hands out log4j Logger objects that wrap the real logger for a class and prefix messages with
 * the current request or context. getLogger returns an anonymous Logger subclass. Its debug, info,
 * warn, error, fatal and log methods pass the message through formatLogMessage before delegating,
 * while configuration and query methods delegate unchanged. formatLogMessage reads the
 * CEnvironment and CContext singletons on every call, so the prefix reflects their state at the
 * moment of logging. trace and l7dlog messages reach the wrapped logger without a prefix.
 */
package org.torraro.ywt.utils;

import java.util.Enumeration;
import java.util.ResourceBundle;

import org.torraro.ywt.adapter.web.CEnvironment;
import org.torraro.ywt.filter.CContext;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

public final class LOGGERHelper {

	/**
	 * When a CEnvironment instance exists, the result is "[remoteAddr:remotePort:(requestURI)]
	 * [contextName] message". When only CContext exists it is "[contextName] message", and with
	 * neither the message is returned as is.
	 */
	private static Object formatLogMessage(final Object in, final Class<?> clazz) {
		// A String already starting with "(" plus the current thread name plus ")" is left alone.
		// With thread "http-1", "(http-1) done" passes through unchanged.
		if ((in instanceof String)
				&& ((String) in).startsWith("("
						+ Thread.currentThread().getName() + ")")) {
			return in;
		}
		final CEnvironment env = CEnvironment.getInstance();
		if (env != null) {
			return "[" + env.getRequest().getRemoteAddr() + ":"
					+ env.getRequest().getRemotePort() + ":("
					+ env.getRequest().getRequestURI() + ")] [" + CContext.getInstance().getName() + "] "
					+ in;
		} else if (CContext.getInstance() != null) {
			return "[" + CContext.getInstance().getName() + "] " + in;
		} else {
			return in;
		}
	}

	public static Logger getLogger(final Class<?> clazz) {
		// The Logger constructor creates an unregistered instance named after the class. Levels,
		// appenders and additivity actually live on the repository logger held in LOG, which every
		// method forwards to.
		return new Logger(clazz.getName()) {
			// Repository logger for clazz that does the real output.
			private final Logger LOG = Logger.getLogger(clazz);

			@Override
			public void addAppender(final Appender newAppender) {
				this.LOG.addAppender(newAppender);
			}

			@Override
			public void assertLog(final boolean assertion, final String msg) {
				this.LOG.assertLog(assertion, msg);
			}

			@Override
			public void callAppenders(final LoggingEvent event) {
				this.LOG.callAppenders(event);
			}

			@Override
			public void debug(final Object message) {
				// The level is checked first so the prefix string is only built when debug output
				// is enabled.
				if (this.LOG.isDebugEnabled()) {
					this.LOG.debug(LOGGERHelper.formatLogMessage(message, clazz));
				}
			}

			@Override
			public void debug(final Object message, final Throwable t) {
				if (this.LOG.isDebugEnabled()) {
					this.LOG.debug(LOGGERHelper.formatLogMessage(message, clazz), t);
				}
			}

			// Equality and hash code are answered by the wrapped logger, not by this wrapper
			// object.
			@Override
			public boolean equals(final Object obj) {
				return this.LOG.equals(obj);
			}

			@Override
			public void error(final Object message) {
				// Unlike debug, these levels build the prefix unconditionally and leave the level
				// check to the wrapped logger.
				this.LOG.error(LOGGERHelper.formatLogMessage(message, clazz));
			}

			@Override
			public void error(final Object message, final Throwable t) {
				this.LOG.error(LOGGERHelper.formatLogMessage(message, clazz), t);
			}

			@Override
			public void fatal(final Object message) {
				this.LOG.fatal(LOGGERHelper.formatLogMessage(message, clazz));
			}

			@Override
			public void fatal(final Object message, final Throwable t) {
				this.LOG.fatal(LOGGERHelper.formatLogMessage(message, clazz), t);
			}

			@Override
			public boolean getAdditivity() {
				return this.LOG.getAdditivity();
			}

			@Override
			public Enumeration<?> getAllAppenders() {
				return this.LOG.getAllAppenders();
			}

			@Override
			public Appender getAppender(final String name) {
				return this.LOG.getAppender(name);
			}

			@Override
			public Priority getChainedPriority() {
				return this.LOG.getChainedPriority();
			}

			@Override
			public Level getEffectiveLevel() {
				return this.LOG.getEffectiveLevel();
			}

			@Override
			public LoggerRepository getHierarchy() {
				return this.LOG.getHierarchy();
			}

			@Override
			public LoggerRepository getLoggerRepository() {
				return this.LOG.getLoggerRepository();
			}

			@Override
			public ResourceBundle getResourceBundle() {
				return this.LOG.getResourceBundle();
			}

			@Override
			public int hashCode() {
				return this.LOG.hashCode();
			}

			@Override
			public void info(final Object message) {
				this.LOG.info(LOGGERHelper.formatLogMessage(message, clazz));
			}

			@Override
			public void info(final Object message, final Throwable t) {
				this.LOG.info(LOGGERHelper.formatLogMessage(message, clazz), t);
			}

			@Override
			public boolean isAttached(final Appender appender) {
				return this.LOG.isAttached(appender);
			}

			@Override
			public boolean isDebugEnabled() {
				return this.LOG.isDebugEnabled();
			}

			@Override
			public boolean isEnabledFor(final Priority level) {
				return this.LOG.isEnabledFor(level);
			}

			@Override
			public boolean isInfoEnabled() {
				return this.LOG.isInfoEnabled();
			}

			@Override
			public boolean isTraceEnabled() {
				return this.LOG.isTraceEnabled();
			}

			@Override
			public void l7dlog(final Priority priority, final String key,
					final Object[] params, final Throwable t) {
				this.LOG.l7dlog(priority, key, params, t);
			}

			@Override
			public void l7dlog(final Priority priority, final String key,
					final Throwable t) {
				this.LOG.l7dlog(priority, key, t);
			}

			@Override
			public void log(final Priority priority, final Object message) {
				this.LOG.log(priority, LOGGERHelper.formatLogMessage(message, clazz));
			}

			@Override
			public void log(final Priority priority, final Object message,
					final Throwable t) {
				this.LOG.log(priority, LOGGERHelper.formatLogMessage(message, clazz), t);
			}

			// The caller class name is passed through unchanged, so log4j's location information
			// is computed from it.
			@Override
			public void log(final String callerFQCN, final Priority level,
					final Object message, final Throwable t) {
				this.LOG.log(callerFQCN, level, LOGGERHelper.formatLogMessage(message, clazz), t);
			}

			@Override
			public void removeAllAppenders() {
				this.LOG.removeAllAppenders();
			}

			@Override
			public void removeAppender(final Appender appender) {
				this.LOG.removeAppender(appender);
			}

			@Override
			public void removeAppender(final String name) {
				this.LOG.removeAppender(name);
			}

			@Override
			public void setAdditivity(final boolean additive) {
				this.LOG.setAdditivity(additive);
			}

			@Override
			public void setLevel(final Level level) {
				this.LOG.setLevel(level);
			}

			@Override
			public void setPriority(final Priority priority) {
				this.LOG.setPriority(priority);
			}

			@Override
			public void setResourceBundle(final ResourceBundle bundle) {
				this.LOG.setResourceBundle(bundle);
			}

			@Override
			public String toString() {
				return this.LOG.toString();
			}

			// Trace messages are forwarded without formatLogMessage, so they carry no prefix.
			@Override
			public void trace(final Object message) {
				this.LOG.trace(message);
			}

			@Override
			public void trace(final Object message, final Throwable t) {
				this.LOG.trace(message, t);
			}

			@Override
			public void warn(final Object message) {
				this.LOG.warn(LOGGERHelper.formatLogMessage(message, clazz));
			}

			@Override
			public void warn(final Object message, final Throwable t) {
				this.LOG.warn(LOGGERHelper.formatLogMessage(message, clazz), t);
			}

		};
	}

}
