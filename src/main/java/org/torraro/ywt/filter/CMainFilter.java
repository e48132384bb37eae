/*
 * Front filter that prepares a per-request environment for the application and keeps log4j
 * configured from an external or bundled properties file. init records the context, the web
 * application's class loader and the static handle, locates the log4j file and applies it. Each
 * top-level request rechecks the file's timestamp, reconfigures on change, creates the
 * CEnvironment, and stores the computed base URL, bundle list and helper objects in it. The
 * matching finally block logs the elapsed time, notifies an optional request-scoped cleaner and
 * removes the environment. destroy clears state and then delegates to CContext for thread-local
 * cleanup and log4j shutdown.
 */
package org.torraro.ywt.filter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torraro.ywt.adapter.web.CEnvironment;
import org.torraro.ywt.html.CPadawan;
import org.torraro.ywt.i18n.CBundlesList;
import org.torraro.ywt.utils.LOGGERHelper;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class CMainFilter implements Filter {

	/**
	 * Set in init and cleared in destroy.
	 */
	private static volatile CMainFilter handle = null;

	private static final Logger LOG = LOGGERHelper
			.getLogger(CMainFilter.class);

	public static CMainFilter getInstance() {
		return CMainFilter.handle;
	}

	private ServletContext context = null;

	/**
	 * Captured from the init thread's context class loader.
	 */
	private volatile ClassLoader webappLoader = null;

	/**
	 * Constructor
	 */
	public CMainFilter() {
	}

	/**
	 * The finally block makes the CContext sweep and the log4j shutdown run after the fields are
	 * cleared, even if clearing throws.
	 */
	public void destroy() {
		try {
			this.webappLoader = null;
			CMainFilter.handle = null;
			this.context = null;
		} finally {
			CContext.getInstance().destroy();
		}
	}

	/**
	 * Uses only the first occurrence of the header and, for a comma list, its first element
	 * trimmed: "https, http" gives "https". A value without a comma is returned untrimmed; a
	 * missing header gives null.
	 */
	private final String getHeader(final HttpServletRequest request,
			final String name) {
		final Enumeration<String> headerEnum = request.getHeaders(name);
		if (headerEnum.hasMoreElements()) {
			final String value = headerEnum.nextElement();
			if (value.indexOf(',') != -1) {
				return value.substring(0, value.indexOf(',')).trim();
			}
			return value;
		}
		return null;
	}

	/**
	 * Letters, digits, '-', '.', '_', ':' and brackets, so "example.org:8443" and "[::1]:8080"
	 * pass, while '@', '/' or spaces fail.
	 */
	private static final String HOST_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._:[]";

	private static boolean isValidHost(final String host) {
		if ((host == null) || (host.length() == 0)) {
			return false;
		}
		for (final char c : host.toCharArray()) {
			if (CMainFilter.HOST_CHARS.indexOf(c) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts one to five ASCII digits, e.g. "8080"; signs, spaces and empty values are rejected.
	 */
	private static boolean isValidPort(final String port) {
		if ((port == null) || (port.length() == 0) || (port.length() > 5)) {
			return false;
		}
		for (final char c : port.toCharArray()) {
			if ((c < '0') || (c > '9')) {
				return false;
			}
		}
		return true;
	}

	private static boolean isValidBaseUrl(final String url) {
		if ((url.indexOf('\'') != -1) || (url.indexOf('\\') != -1)) {
			return false;
		}
		try {
			final URI uri = new URI(url);
			final String uriScheme = uri.getScheme();
			return ("http".equalsIgnoreCase(uriScheme) || "https".equalsIgnoreCase(uriScheme))
					&& (uri.getHost() != null)
					&& CMainFilter.isValidHost(uri.getRawAuthority());
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Falls back to the connector's local name and port, e.g. "localhost:8080", when Host is
	 * missing or contains other characters.
	 */
	private static String requestHost(final HttpServletRequest request) {
		final String host = request.getHeader("Host");
		if (CMainFilter.isValidHost(host)) {
			return host;
		}
		return request.getLocalName() + ":" + request.getLocalPort();
	}

	/**
	 * Precedence: a valid X-Original-Base-Url is returned as is. Otherwise X-Forwarded-Proto, with
	 * optional X-Forwarded-Host and X-Forwarded-Port, drives the result. Otherwise the request's
	 * own scheme and host are used. Forwarded host and port are ignored unless a forwarded proto
	 * is present.
	 */
	private String determineCallingURL(final HttpServletRequest request) {
		// --------------------------
		// X-Original-Base-Url
		final String xOriginalBaseUrl = this.getHeader(request, "X-Original-Base-Url");
		if ((xOriginalBaseUrl != null) && !"".equals(xOriginalBaseUrl.trim())
				&& CMainFilter.isValidBaseUrl(xOriginalBaseUrl)) {
			return xOriginalBaseUrl;
		}
		// --------------------------
		// X-Forwarded
		final String xForwardedProto = this.getHeader(request, "X-Forwarded-Proto");
		final String xForwardedHost = this.getHeader(request, "X-Forwarded-Host");
		final String xForwardedPort = this.getHeader(request, "X-Forwarded-Port");

		// --------------------------
		// Classic

		final String host = CMainFilter.requestHost(request);

		// The trailing slash makes the root context "" become "/" and "/shop" become "/shop/".
		final String contextPath = request.getContextPath() + "/";

		final String scheme = request.getScheme();

		if ((xForwardedProto != null) && !"".equals(xForwardedProto.trim())) {
			// forwarded by a proxy
			if ("http".equals(xForwardedProto) || "https".equals(xForwardedProto)) {
				if ((xForwardedHost != null) && !"".equals(xForwardedHost.trim())
						&& CMainFilter.isValidHost(xForwardedHost)) {
					// if there is host
					if ((xForwardedPort != null) && !"".equals(xForwardedPort.trim())
							&& CMainFilter.isValidPort(xForwardedPort)) {
						// if there is port, omit the default ones
						if ("80".equals(xForwardedPort) || "443".equals(xForwardedPort)) {
							return xForwardedProto + "://" + xForwardedHost + contextPath;
						}
						return xForwardedProto + "://" + xForwardedHost + ":" + xForwardedPort + contextPath;
					}
					return xForwardedProto + "://" + xForwardedHost + contextPath;
				}
				return xForwardedProto + "://" + host + contextPath;
			}
			return scheme + "://" + host + contextPath;
		}

		// no forwarded substitute
		// host:port construction done by browser
		return scheme + "://" + host + contextPath;
	}

	/**
	 * Lowercase only, so callers lowercase first; every other character becomes '_'.
	 */
	private static final String VALID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789-_";

	/**
	 * Keeps the length and maps each disallowed character to '_', e.g. "my.app" becomes "my_app".
	 */
	private String validateName(final String in) {
		final StringBuilder b = new StringBuilder();
		final char[] array = in.toCharArray();
		for (final char c : array) {
			if (CMainFilter.VALID_CHARS.indexOf(c) != -1) {
				b.append(c);
			} else {
				b.append('_');
			}
		}
		return b.toString();
	}

	/**
	 * Tried in order; the first property that is set names the server.
	 */
	private static final String[] SERVER_NAME_PROPS_NAME = {
			"x.server.name", // custom property
			"catalina.server.name", // for tomcat
			"jboss.server.name", // for jboss, wildfly
			"com.sun.aas.instanceName", // for glassfish
	};

	/**
	 * Roots searched for a log4j file, in the order of the array below; the custom property lets
	 * an operator override the others.
	 */
	private static final String CUSTOM_CONFIG_DIR = "x.config.dir"; // custom
																	// config
																	// directory
	private static final String[] CONFIG_DIR_PROPS_NAME = {
			CMainFilter.CUSTOM_CONFIG_DIR, // custom property
			"catalina.home", // tomcat and generic
			"jboss.server.home.dir", // for jboss, wildfly
			"jboss.home.dir", // for jboss, wildfly
			"com.sun.aas.instanceRoot", // for glassfish
			"com.sun.aas.installRoot", // for glassfish
			"user.home", // for all java
						 // systems
			"java.home", // for all java
						 // systems
			"etc.java.home", // for
								// operating
								// system
			"etc.home", // for
						// operating
						// system
			"windows.home", // for
							// operating
							// system
	};

	/**
	 * Subdirectories tried under each root, in this order, before the root itself.
	 */
	private static final String[] DIRECTORY_PREFIX = {
			".etc",
			"etc",
			".config",
			"config",
			".conf",
			"conf",
			".local",
			"local",
			".Local",
			"Local",
			"AppData/Local",
	};

	/**
	 * Only fills in properties that are absent, so values given on the command line win. It must
	 * run before getLog4jFileLocation reads these names, and it changes JVM-wide system
	 * properties.
	 */
	private void setCustomDirProperties() {
		if (System.getProperty("etc.java.home") == null) {
			System.setProperty("etc.java.home", "/etc/java/");
		}
		if (System.getProperty("etc.home") == null) {
			System.setProperty("etc.home", "/etc/");
		}
		if (System.getProperty("windows.home") == null) {
			System.setProperty("windows.home", "C:/Windows/");
		}
	}

	/**
	 * Example: "/Shop/V2" becomes "shop_v2"; the root context "" becomes "_root_".
	 */
	private String getContextName(final ServletContext context) {
		String contextPath = context.getContextPath();
		if (contextPath.startsWith("/")) {
			contextPath = contextPath.substring(1);
		}
		if (contextPath.trim().length() == 0) {
			contextPath = "_root_";
		}
		contextPath = contextPath.toLowerCase();
		return this.validateName(contextPath);
	}

	/**
	 * "default" when none of the server-name properties is set.
	 */
	private String getServerName() {
		for (final String prop : CMainFilter.SERVER_NAME_PROPS_NAME) {
			final String value = System.getProperty(prop);
			if (value != null) {
				return this.validateName(value.toLowerCase());
			}
		}
		return "default";
	}

	/**
	 * Tries the most specific directory first. For root "/opt/tomcat", prefix "conf" and server
	 * "main" it checks /opt/tomcat/conf/webapps/main, /opt/tomcat/conf/main,
	 * /opt/tomcat/conf/webapps, /opt/tomcat/conf and then /opt/tomcat. An existing root therefore
	 * yields a directory for every prefix.
	 */
	private File getConfigDirectory(final String dirPath,
			final String dirPrefix,
			final String serverName) {
		if ((dirPath == null) || (dirPrefix == null) || (serverName == null)) {
			return null;
		}
		File dir = new File(new File(new File(new File(
				dirPath), dirPrefix), "webapps"), serverName);
		if (dir.exists()) {
			return dir;
		}
		dir = new File(new File(
				new File(dirPath), dirPrefix), serverName);
		if (dir.exists()) {
			return dir;
		}
		dir = new File(new File(
				new File(dirPath), dirPrefix), "webapps");
		if (dir.exists()) {
			return dir;
		}
		dir = new File(new File(dirPath), dirPrefix);
		if (dir.exists()) {
			return dir;
		}
		dir = new File(dirPath);
		if (dir.exists()) {
			return dir;
		}
		return null;
	}

	/**
	 * The server-specific name comes before the shared one, e.g. "shop-main-log4j.properties"
	 * before "shop-log4j.properties".
	 */
	private File getPropertyFile(final File dir,
			final String contextName,
			final String serverName) {
		if ((dir == null) || (contextName == null) || (serverName == null)) {
			return null;
		}
		File propertyFile = new File(dir, contextName + "-" + serverName + "-log4j.properties");
		if (propertyFile.exists()) {
			return propertyFile;
		}
		propertyFile = new File(dir, contextName + "-log4j.properties");
		if (propertyFile.exists()) {
			return propertyFile;
		}
		return null;
	}

	/**
	 * Root-major, prefix-minor search; a found directory without a matching file does not stop the
	 * search, and the first file found wins.
	 */
	private URL getLog4jFileLocation(final String contextName,
			final String serverName) {
		for (final String prop : CMainFilter.CONFIG_DIR_PROPS_NAME) {
			final String value = System.getProperty(prop);
			if (value != null) {
				for (final String dirPrefix : CMainFilter.DIRECTORY_PREFIX) {
					// check dir
					final File dir = this.getConfigDirectory(value, dirPrefix, serverName);
					if ((dir != null) && dir.exists()) {
						// check log file
						final File propertyFile = this.getPropertyFile(dir, contextName, serverName);
						if ((propertyFile != null) && propertyFile.exists()) {
							try {
								return propertyFile.toURI().toURL();
							} catch (final Throwable e) {
							}

						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fallback chain: an external file, then /WEB-INF/config, then /WEB-INF/classes, then the
	 * class loader root, then a path relative to this class's package. Naming uses the argument,
	 * while resource lookups use the field set in init.
	 */
	private URL getLog4jLocation(final ServletContext context) {
		URL log4jURL;
		// find log4j.properties
		this.setCustomDirProperties();

		final String contextName = this.getContextName(context);
		final String serverName = this.getServerName();

		// get custom log4j.properties
		log4jURL = this.getLog4jFileLocation(contextName, serverName);
		if (log4jURL == null) {
			try {
				log4jURL = this.context
						.getResource("/WEB-INF/config/log4j.properties");
			} catch (final Throwable t) {
				log4jURL = null;
			}
		}
		if (log4jURL == null) {
			try {
				log4jURL = this.context
						.getResource("/WEB-INF/classes/log4j.properties");
			} catch (final Throwable t) {
				log4jURL = null;
			}
		}
		if (log4jURL == null) {
			try {
				log4jURL = this.getClass().getClassLoader().getResource("log4j.properties");
			} catch (final Throwable t) {
				log4jURL = null;
			}
		}
		if (log4jURL == null) {

			try {
				log4jURL = this.getClass().getResource("log4j.properties");
			} catch (final Throwable t) {
				log4jURL = null;
			}
		}
		// Null when no location matched.
		return log4jURL;
	}

	public static void main(final String[] args) {

	}

	/**
	 * Sets up the environment only on the first pass of a request through this filter; nested
	 * dispatches just continue the chain.
	 */
	public void doFilter(final ServletRequest req,
			final ServletResponse resp,
			final FilterChain chain) throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest) req;
		final HttpServletResponse response = (HttpServletResponse) resp;

		final long start = System.currentTimeMillis();
		boolean firstCall = false;
		try {
			// -----------------------------------------------
			// Support dispatcher, so prevent to execute the setup
			// twice.
			if (request.getAttribute(CMainFilter.class.getName() + "$/KEY/$") == null) {
				request.setAttribute(CMainFilter.class.getName() + "$/KEY/$", new Object());
				firstCall = true;

				// -----------------------------------------------

				// check log properties file changed
					{
						// Any failure here, including a null URL, leaves the current configuration
						// as it was.
						try {
							final URL log4jURL = this.getLog4jLocation(this.context);
							final URLConnection conn = log4jURL.openConnection();
							final long log4jLastModified = conn
									.getLastModified();
							// The stream is opened and closed only to release the connection used
							// to read the timestamp.
							conn.getInputStream().close();
							// check if changed
							if (this.log4jLastModified != log4jLastModified) {
								PropertyConfigurator.configure(log4jURL);
								this.log4jLastModified = log4jLastModified;
							}
						} catch (final Throwable e) {
						}

					}
				// -----------------------------------------------

				// instantiate environment :
				CEnvironment.createInstance(request, response);

				CMainFilter.LOG.info("Received request for " + CContext.getInstance().getName()
						+ " " + request.getRequestURI());

				// -----------------------------------------------

				final CEnvironment env = CEnvironment.getInstance();

				// Computed after the environment exists and stored under two keys with the same
				// value.
				final String urlForBase = this.determineCallingURL(request);

				// add environment
				env.set("env", env);
				// add base.url
				env.set("site.base.url", urlForBase);
				env.set("base.url", urlForBase);

				// add available res list
				env.set("res", CBundlesList.getBundles(request));

				env.set("pad", CPadawan.getInstance());
				chain.doFilter(request, response);
			} else {
				chain.doFilter(request, response);
			}
		} finally {
			// Only the pass that did the setup logs the timing and tears the request down.
			if (firstCall) {
				CMainFilter.LOG.info("End request for " + CContext.getInstance().getName()
						+ " " + request.getRequestURI() + " - "
						+ (System.currentTimeMillis() - start) + " ms.");
				// Any ServletRequestListener placed under this attribute during the request gets
				// requestDestroyed before the environment is removed.
				final Object cleaner = request.getAttribute("$$_threadlocalcleaner_$$");
				if (cleaner instanceof ServletRequestListener) {
					((ServletRequestListener) cleaner).requestDestroyed(new ServletRequestEvent(this.context, request));
				}
				// Removed last, so the cleaner above can still see the environment.
				CEnvironment.removeInstance();
			}
		}
	}

	public ServletContext getContext() {
		return this.context;
	}

	public ClassLoader getWebappLoader() {
		return this.webappLoader;
	}

	/**
	 * -1 until init reads a real timestamp; if init failed, the first request sees a different
	 * value and configures log4j.
	 */
	private long log4jLastModified = -1;

	/**
	 * The handle and context are set before the log4j lookup, because getLog4jLocation reads
	 * this.context.
	 */
	public void init(final FilterConfig filterConfig) throws ServletException {
		CMainFilter.handle = this;
		this.context = filterConfig.getServletContext();
		this.webappLoader = Thread.currentThread().getContextClassLoader();

		URL log4jURL = this.getLog4jLocation(this.context);
		try {
			final URLConnection conn = log4jURL.openConnection();
			this.log4jLastModified = conn.getLastModified();
			conn.getInputStream().close();
			PropertyConfigurator.configure(log4jURL);
		} catch (final Throwable e) {
		}

	}

}
