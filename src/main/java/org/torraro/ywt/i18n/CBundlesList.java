package org.torraro.ywt.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The resource bundles seen from one request, in the request's locale, loaded through the thread
 * context class loader.
 */
public final class CBundlesList {

	public static CBundlesList getBundles(final HttpServletRequest request) {
		return new CBundlesList(request.getLocale());
	}

	private final Locale locale;

	private CBundlesList(final Locale locale) {
		this.locale = locale;
	}

	/**
	 * Null when no bundle of that base name exists.
	 */
	public ResourceBundle get(final String baseName) {
		try {
			return ResourceBundle.getBundle(baseName, this.locale, Thread
					.currentThread().getContextClassLoader());
		} catch (final MissingResourceException e) {
			return null;
		}
	}

}
