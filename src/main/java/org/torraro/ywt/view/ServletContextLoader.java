/*
 * Velocity resource loader that reads templates from the web application's servlet context through
 * the CContext singleton, and reports a template as changed when its current last-modified time
 * differs from the one stored on the cached resource.
 */
package org.torraro.ywt.view;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.torraro.ywt.filter.CContext;
import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class ServletContextLoader extends ResourceLoader {
	public ServletContextLoader() {
	}

	@Override
	public long getLastModified(final Resource resource) {
		// Any failure, including a null URL for a missing path, yields 0.
		try {
			final URL url = CContext.getInstance().getServletContext()
					.getResource(resource.getName());
			final URLConnection conn = url.openConnection();
			final long lastModified = conn.getLastModified();
			// Opening the connection only to read the timestamp, so its stream is closed and close
			// errors are ignored.
			try {
				conn.getInputStream().close();
			} catch (final Exception e) {
			}
			return lastModified;
		} catch (final Exception e) {
			return 0;
		}
	}

	@Override
	public InputStream getResourceStream(final String source)
			throws ResourceNotFoundException {
		try {
			final URL url = CContext.getInstance().getServletContext()
					.getResource(source);
			return url.openStream();
		} catch (final Exception e) {
			// Failures return null instead of throwing ResourceNotFoundException.
			return null;
		}
	}

	@Override
	public void init(final ExtendedProperties configuration) {
	}

	@Override
	public boolean isSourceModified(final Resource resource) {
		final long last = this.getLastModified(resource);
		// Any difference counts: stored 500 and fetched 0 after a failure still reports true and
		// stores 0.
		if (resource.getLastModified() != last) {
			resource.setLastModified(last);
			return true;
		}
		return false;
	}
}
