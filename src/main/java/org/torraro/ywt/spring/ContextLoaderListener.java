/*
 * Extends Spring's context loader listener so that, before the web application context starts, it
 * finds a properties file for this deployment and publishes its URL as the servlet context init
 * parameter "startup.property.file". initWebApplicationContext first seeds fallback directory
 * properties, then derives a context name from the context path and a server name from system
 * properties. getConfigFileLocation then tries each directory property with each folder prefix,
 * using getConfigDirectory to pick a folder and getPropertyFile to find a file in it. The array
 * orders set the search priority, and the classpath default is used when nothing matches.
 */
package org.torraro.ywt.spring;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

public class ContextLoaderListener
	extends org.springframework.web.context.ContextLoaderListener {
	private final static Logger LOG = Logger
		.getLogger(ContextLoaderListener.class);
	private final static String VALID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789-_";

	/*
	 * convert name in context or server name
	 */
	private String validateName(final String in) {
		final StringBuilder result = new StringBuilder();
		final char[] array = in.toCharArray();
		for (final char c : array) {
			if (ContextLoaderListener.VALID_CHARS.indexOf(c) == -1) {
				result.append('_');
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	private final static String[] SERVER_NAME_PROPS_NAME = { "x.server.name",
			"catalina.server.name", "jboss.server.name",
			"com.sun.aas.instanceName" };
	private final static String CUSTOM_CONFIG_DIR = "x.config.dir";
	private final static String PROPERTY_FILE_PROPERTY_NAME = "startup.property.file";
	private final static String DEFAULT_PROPERTY_FILE_URL = "classpath*:deploy.properties";
	/**
	 * System properties read in this order as base folders; the last three are guaranteed by
	 * setCustomDirProperties.
	 */
	private final static String[] CONFIG_DIR_PROPS_NAME = {
			ContextLoaderListener.CUSTOM_CONFIG_DIR, "catalina.home",
			"jboss.server.home.dir", "jboss.home.dir",
			"com.sun.aas.instanceRoot", "com.sun.aas.installRoot", "user.home",
			"java.home", "etc.java.home", "etc.home", "windows.home" };
	private final static String[] DIRECTORY_PREFIX = { ".etc", "etc",
			".config", "config", ".conf", "conf", ".local", "local", ".Local",
			"Local", "AppData/Local" };

	/**
	 * Must run before getConfigFileLocation so the last three CONFIG_DIR_PROPS_NAME entries
	 * resolve; a value already given on the command line is left untouched.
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
	 * "/Shop" gives "shop", while "" or "/" (the root context) gives "_root_".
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
	 * The first server property that is set wins, in SERVER_NAME_PROPS_NAME order; with none set
	 * the name is "default".
	 */
	private String getServerName() {
		for (final String prop : ContextLoaderListener.SERVER_NAME_PROPS_NAME) {
			final String value = System.getProperty(prop);
			if (value != null) {
				return this.validateName(value.toLowerCase());
			}

		}
		return "default";

	}

	/**
	 * Returns the first existing folder, from most to least specific. For dirPath "/home/u",
	 * prefix ".config" and server "default" it tries /home/u/.config/webapps/default,
	 * /home/u/.config/default, /home/u/.config/webapps, /home/u/.config and finally /home/u.
	 */
	private File getConfigDirectory(final String dirPath,
			final String dirPrefix, final String serverName) {
		if (dirPath == null) {
			return null;
		}
		if (dirPrefix == null) {
			return null;
		}
		if (serverName == null) {
			return null;
		}

		File dir = new File((new File(
				(new File(new File(dirPath), dirPrefix)), "webapps")),
				serverName);
		ContextLoaderListener.LOG.info("Search for config dir " + dir);
		if (dir.exists()) {
			return dir;
		}
		dir = new File((new File((new File(dirPath)), dirPrefix)), serverName);
		ContextLoaderListener.LOG.info("Search for config dir " + dir);
		if (dir.exists()) {
			return dir;
		}
		dir = new File((new File((new File(dirPath)), dirPrefix)), "webapps");
		ContextLoaderListener.LOG.info("Search for config dir " + dir);
		if (dir.exists()) {
			return dir;
		}
		dir = new File((new File(dirPath)), dirPrefix);
		ContextLoaderListener.LOG.info("Search for config dir " + dir);
		if (dir.exists()) {
			return dir;
		}
		dir = new File(dirPath);
		ContextLoaderListener.LOG.info("Search for config dir " + dir);
		if (dir.exists()) {
			return dir;
		}
		return null;

	}

	/**
	 * Prefers the server-specific name, then the plain one: for "shop" on "default" it tries
	 * "shop-default.properties", then "shop.properties".
	 */
	private File getPropertyFile(final File dir, final String contextName,
			final String serverName) {
		if (dir == null) {
			return null;
		}
		if (contextName == null) {
			return null;
		}
		if (serverName == null) {
			return null;
		}
		File propertyFile = new File(dir, contextName + "-" + serverName
				+ ".properties");
		ContextLoaderListener.LOG.info("Search for property file "
				+ propertyFile);
		if (propertyFile.exists()) {
			ContextLoaderListener.LOG.info("Found property file "
					+ propertyFile);
			return propertyFile;
		}
		propertyFile = new File(dir, contextName + ".properties");
		ContextLoaderListener.LOG.info("Search for property file "
				+ propertyFile);
		if (propertyFile.exists()) {
			ContextLoaderListener.LOG.info("Found property file "
					+ propertyFile);
			return propertyFile;
		}
		return null;
	}

	/**
	 * Only the single folder chosen for each property and prefix pair is searched. If that folder
	 * has no matching file, the loop moves on to the next prefix rather than to a less specific
	 * folder.
	 */
	private String getConfigFileLocation(final String contextName,
			final String serverName) {
		for (final String prop : ContextLoaderListener.CONFIG_DIR_PROPS_NAME) {
			final String value = System.getProperty(prop);
			if (value != null) {
				for (final String dirPrefix : ContextLoaderListener.DIRECTORY_PREFIX) {
					final File dir = this.getConfigDirectory(value, dirPrefix,
							serverName);
					if (dir != null) {
						if (dir.exists()) {
							ContextLoaderListener.LOG.info("Found config dir "
									+ dir);
							final File propertyFile = this.getPropertyFile(
									dir, contextName, serverName);
							if ((propertyFile != null)
									&& propertyFile.exists()) {
								// A failure to turn the file into a URL is swallowed and the
								// search continues.
								try {
									return propertyFile.toURI().toURL()
											.toString();
								} catch (final Throwable ignore) {
								}
							}
						}
					}
				}
			}
		}
		return ContextLoaderListener.DEFAULT_PROPERTY_FILE_URL;
	}

	@Override
	public WebApplicationContext initWebApplicationContext(
			final ServletContext servletContext) {
		this.setCustomDirProperties();
		final String contextName = this.getContextName(servletContext);
		final String serverName = this.getServerName();
		final String propertyFileURL = this.getConfigFileLocation(contextName,
				serverName);

		// Set before super is called so the parameter is already present while the Spring context
		// is built. Under the servlet API, a parameter of the same name that already exists is
		// kept rather than replaced.
		servletContext.setInitParameter(
				ContextLoaderListener.PROPERTY_FILE_PROPERTY_NAME,
				propertyFileURL);

		ContextLoaderListener.LOG.info("Using startup property file: "
				+ propertyFileURL + " set as Context Property '"
				+ ContextLoaderListener.PROPERTY_FILE_PROPERTY_NAME + "'");

		return super.initWebApplicationContext(servletContext);

	}
}
