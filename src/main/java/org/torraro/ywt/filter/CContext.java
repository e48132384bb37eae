/*
 * Keeps the web application's ServletContext reachable through a static handle and, on shutdown,
 * strips thread-local values belonging to the web application from every live thread. The
 * container calls contextInitialized, which sets both the context and the handle, and
 * contextDestroyed, which clears them. destroy() is driven from outside (the main filter's
 * destroy) and runs the cross-thread sweep before releasing the context and shutting down log4j.
 * The sweep reads JVM-internal ThreadLocal structures by reflection and gives up silently on any
 * failure.
 */
package org.torraro.ywt.filter;

import java.lang.ref.Reference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CContext implements ServletContextListener {

	/**
	 * Logs under the ServletContextListener category, not under this class's name.
	 */
	private static final Logger LOG = Logger
			.getLogger(ServletContextListener.class);

	/**
	 * Set only by contextInitialized and cleared by contextDestroyed or destroy, so getInstance
	 * returns null before startup and after shutdown.
	 */
	private static volatile CContext handle = null;

	public static synchronized CContext getInstance() {
		return CContext.handle;
	}

	private volatile ServletContext context = null;

	/**
	 * The sweep runs first, while the context is still set, and log4j is shut down last so the
	 * info lines above are still written.
	 */
	public void destroy() {
		CContext.LOG.info("Destroying context.");
		CContext.cleanupAllThreadLocal();
		this.context = null;
		CContext.handle = null;
		try {
			CContext.LOG.info("Stopping log manager, destroy done.");
			LogManager.shutdown();
		} catch (final Exception ignore) {
		}
	}

	/**
	 * Walks the raw entry table of the thread's ThreadLocalMap, finds each live key, looks its
	 * entry up again through getEntry, and removes it only when the value's class loader is the
	 * caller's context class loader. Any reflective failure ends the sweep for this thread without
	 * a trace.
	 */
	public static final void cleanupAllThreadLocal(final Thread thread) {
		try {
			final Field threadLocalsField = Thread.class
					.getDeclaredField("threadLocals");
			threadLocalsField.setAccessible(true);
			final Class<?> threadLocalMapClass = Class
					.forName("java.lang.ThreadLocal$ThreadLocalMap");
			final Field tableField = threadLocalMapClass
					.getDeclaredField("table");
			tableField.setAccessible(true);
			final Field referentField = Reference.class
					.getDeclaredField("referent");
			referentField.setAccessible(true);
			final Method getMap = ThreadLocal.class.getDeclaredMethod(
					"getMap", Thread.class);
			getMap.setAccessible(true);
			// Null when the thread has never used a ThreadLocal, so there is nothing to scan.
			final Object threadLocalTable = threadLocalsField.get(thread);
			if (threadLocalTable == null) {
				return;
			}
			final Object table = tableField.get(threadLocalTable);
			for (int i = 0; i < Array.getLength(table); i++) {
				final Object entry = Array.get(table, i);
				if (entry != null) {
					// Entries are weak references keyed on the ThreadLocal; a null referent means
					// the key was already collected and the slot is skipped.
					final ThreadLocal<?> threadLocal = (ThreadLocal<?>) referentField
							.get(entry);
					if (threadLocal != null) {
						final Object threadLocalMap = getMap.invoke(
								threadLocal, thread);
						if (threadLocalMap != null) {
							final Method getEntry = threadLocalMap.getClass()
									.getDeclaredMethod("getEntry",
											ThreadLocal.class);
							getEntry.setAccessible(true);
							final Object oentry = getEntry.invoke(
									threadLocalMap, threadLocal);
							if (oentry != null) {
								final Field value = oentry.getClass()
										.getDeclaredField("value");
								value.setAccessible(true);
								final Object ovalue = value.get(oentry);
								// Only values of the web app's classes: its loader is the context loader
								// of a request or of the stopping context, which the container's classes
								// do not share even when this class comes from the container's loader.
								if ((ovalue != null)
										&& (ovalue.getClass().getClassLoader() != null)
										&& ovalue
												.getClass()
												.getClassLoader()
												.equals(Thread.currentThread()
														.getContextClassLoader())) {
									CContext.LOG.info("Removing "
											+ ovalue.getClass() + " from thread "
											+ thread.getName());
									final Method remove = threadLocalMap
											.getClass().getDeclaredMethod(
													"remove",
													ThreadLocal.class);
									remove.setAccessible(true);
									remove.invoke(threadLocalMap, threadLocal);
								}
							}
						}
					}
				}
			}
		} catch (final Throwable ignore) {
		}
	}

	/**
	 * Snapshots every live thread via getAllStackTraces and sweeps each one; setup failures are
	 * printed to standard error, since the logger may already be gone.
	 */
	private static void cleanupAllThreadLocal() {
		try {
			final Field threadLocalsField = Thread.class
					.getDeclaredField("threadLocals");
			threadLocalsField.setAccessible(true);
			final Class<?> threadLocalMapClass = Class
					.forName("java.lang.ThreadLocal$ThreadLocalMap");
			final Field tableField = threadLocalMapClass
					.getDeclaredField("table");
			tableField.setAccessible(true);
			final Field referentField = Reference.class
					.getDeclaredField("referent");
			referentField.setAccessible(true);
			final Method getMap = ThreadLocal.class.getDeclaredMethod(
					"getMap", Thread.class);
			getMap.setAccessible(true);
			final Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
			// Copying to an array fixes the set of threads before any cleanup starts.
			final Thread[] threadArray = threadSet.toArray(new Thread[threadSet
					.size()]);
			for (final Thread thread : threadArray) {
				CContext.cleanupAllThreadLocal(thread);
			}
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	private static ThreadLocal<CContext> t = new ThreadLocal<>();

	/**
	 * Stores a value in a ThreadLocal on the current thread and then runs the sweep over all
	 * threads, including this one.
	 */
	public static void main(final String[] args) {
		CContext.t.set(new CContext());
		CContext.cleanupAllThreadLocal();
	}

	public ServletContext getContext() {
		return this.context;
	}

	/**
	 * Empty string rather than null when no context is set, so callers can concatenate it.
	 */
	public String getName() {
		if (this.context != null) {
			return this.context.getServletContextName();
		}
		return "";
	}

	public ServletContext getServletContext() {
		return this.context;
	}

	public void contextDestroyed(final ServletContextEvent event) {
		this.context = null;
		CContext.handle = null;
	}

	public void contextInitialized(final ServletContextEvent event) {
		this.context = event.getServletContext();
		CContext.handle = this;
	}

}
