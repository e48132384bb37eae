/*
 * Serves jar files over HTTP, picking a pack200-gzip variant, a gzip variant or the plain jar from
 * the Accept-Encoding header. doGet strips the context path and rejects private paths. It then
 * probes candidates with doFile, which sets length and Last-Modified headers on a hit. When the
 * client wants pack200 and sends x-autopack: true but no .pack.gz exists, compress packs the jar
 * on the fly and records the result in the static autopack map. doFile and the final stream lookup
 * consult that map before the web context, and every access to it synchronizes on the map.
 */
package org.torraro.ywt.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torraro.ywt.utils.LOGGERHelper;
import org.apache.log4j.Logger;

public class JarPack200Servlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static final String ACCEPT_ENCODING = "accept-encoding";

	public static final String CONTENT_ENCODING = "content-encoding";

	public static final String CONTENT_TYPE = "content-type";

	public static final String GZIP_ENCODING = "gzip";

	private static final String JAR_MIME_TYPE = "application/x-java-archive";

	private static final Logger LOG = LOGGERHelper
			.getLogger(JarPack200Servlet.class);

	public static final String PACK200_GZIP_ENCODING = "pack200-gzip";

	private static final String PACK200_MIME_TYPE = "application/x-java-pack200";

	/**
	 * Maps a context-relative path ending in .pack.gz to the file compress wrote for it. It is
	 * shared by all instances, and doFile drops entries whose file has disappeared.
	 */
	private static Map<String, File> autopack = new HashMap<String, File>();

	/**
	 * Returns true when name can be served, trying in turn the autopack map, the real file path
	 * and a context resource URL. On the first hit it sets Content-Length and Last-Modified but
	 * writes no body, so a later call for another candidate overwrites these headers.
	 */
	boolean doFile(final String name, final HttpServletResponse response) {
		synchronized (JarPack200Servlet.autopack) {
			if (JarPack200Servlet.autopack.containsKey(name)) {
				final File f = JarPack200Servlet.autopack.get(name);
				if (f.exists()) {
					// Content-Length takes an int, so the long length passes through a string into
					// parseInt, which throws for a length above Integer.MAX_VALUE.
					response.setContentLength(Integer.parseInt(Long.toString(f
							.length())));
					response.setDateHeader("Last-Modified", f.lastModified());
					JarPack200Servlet.LOG.debug("Found file "
							+ f.getAbsolutePath());
					return true;
				} else {
					// The mapped file is gone, so the entry is removed and the lookup falls
					// through to the context.
					JarPack200Servlet.autopack.remove(name);
				}
			}
		}
		final String realPath = CContext.getInstance().getContext().getRealPath(
				name);
		if (null != realPath) {
			final File f = new File(realPath);
			if (f.exists()) {
				response.setContentLength(Integer.parseInt(Long.toString(f
						.length())));
				response.setDateHeader("Last-Modified", f.lastModified());
				JarPack200Servlet.LOG.debug("Found file " + f.getAbsolutePath());
				return true;
			}

		}

		// The connection stream is opened only to be closed in finally; any failure while
		// resolving the URL is swallowed and counts as not found.
		InputStream in = null;

		try {
			{
				final URL url = CContext.getInstance().getContext()
						.getResource(name);
				if (null != url) {
					final URLConnection uc = url.openConnection();
					// URLConnection reports -1 here when the length is unknown.
					response.setContentLength(uc.getContentLength());
					response.setDateHeader("Last-Modified", uc
							.getLastModified());
					in = uc.getInputStream();
					JarPack200Servlet.LOG.debug("Found file "
							+ url.toExternalForm());
					return true;
				}
			}
		} catch (final Throwable e) {
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (final Throwable ignore) {
				}
			}
		}
		JarPack200Servlet.LOG.debug("File not found " + name);
		return false;
	}

	/**
	 * Strips the context path prefix and keeps the leading slash: with context /app,
	 * /app/lib/a.jar yields /lib/a.jar.
	 */
	private static String getURI(final HttpServletRequest request) {
		final String contextPath = request.getContextPath();
		String uri = request.getRequestURI();
		if (uri.startsWith(contextPath)) {
			uri = uri.substring(contextPath.length());
		}

		return uri;
	}

	/**
	 * Backslashes become slashes, and empty and "." segments are skipped. Any ".." segment fails
	 * the path, as does a first real segment of WEB-INF or META-INF in any case. Example:
	 * /./web-inf/x.jar is rejected, /lib/WEB-INF/x.jar is accepted.
	 */
	private static boolean isPublicPath(final String path) {
		final String[] segments = path.replace('\\', '/').split("/");
		boolean first = true;
		for (final String segment : segments) {
			if (segment.length() == 0 || ".".equals(segment)) {
				continue;
			}
			if ("..".equals(segment)) {
				return false;
			}
			if (first
					&& ("WEB-INF".equalsIgnoreCase(segment) || "META-INF"
							.equalsIgnoreCase(segment))) {
				return false;
			}
			first = false;
		}
		return true;
	}

	/**
	 * Packs in into compressDest (pack200, then gzip) and closes both. Returns true on failure and
	 * false on success. Only on success is name mapped to compressDest.
	 */
	private boolean compress(final JarFile in,
			final File compressDest, final String name) {
		OutputStream fout = null;
		boolean exception = false;
		try {
			// Pack200 output is wrapped in gzip so the file matches the pack200-gzip content
			// encoding.
			fout = new GZIPOutputStream(new FileOutputStream(compressDest));
			final Pack200.Packer packer = Pack200.newPacker();
			packer.pack(in, fout);
		} catch (final Throwable t) {
			exception = true;
		} finally {
			try {
				fout.close();
			} catch (final Throwable ignore) {
			}
			try {
				in.close();
			} catch (final Throwable ignore) {
			}
		}
		// The map is updated only after both streams are closed, so a lookup through it never
		// finds a file still being written.
		if (exception == false) {
			synchronized (JarPack200Servlet.autopack) {
				JarPack200Servlet.autopack.put(name, compressDest);
			}
			return false;
		}
		return true;
	}

	/**
	 * Tries encodings in the order pack200-gzip, gzip, none, each only if the previous found
	 * nothing. outFile gains the matching suffix so the final lookup streams the chosen variant.
	 */
	public void doGet(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException,
			ServletException {
		final String encoding = request
				.getHeader(JarPack200Servlet.ACCEPT_ENCODING);
		final StringBuffer requestURL = request.getRequestURL();

		if (JarPack200Servlet.LOG.isDebugEnabled()) {
			JarPack200Servlet.LOG.debug("----------------------------\n"
					+ "Accept-Encoding=" + encoding
					+ "\n" + "requestURL="
					+ requestURL);
		}
		String outFile = JarPack200Servlet.getURI(request);
		// Checked before any lookup, so WEB-INF or META-INF resources and ".." paths get 404.
		if (!JarPack200Servlet.isPublicPath(outFile)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		boolean found = false;

		String contentEncoding = null;
		// Matched by substring on the lower-cased header, so pack200-gzip anywhere in
		// Accept-Encoding qualifies.
		if (encoding != null
				&& encoding.toLowerCase().indexOf(
						JarPack200Servlet.PACK200_GZIP_ENCODING) > -1) {
			contentEncoding = JarPack200Servlet.PACK200_GZIP_ENCODING;
			if (this.doFile(outFile.concat(".pack.gz"), response)) {
				outFile = outFile.concat(".pack.gz");
				found = true;
				response
						.setContentType(JarPack200Servlet.PACK200_MIME_TYPE);
			} else {
				// Packing on the fly happens only when the request carries x-autopack: true;
				// otherwise the request falls through to gzip or plain.
				if ("true".equals(request.getHeader("x-autopack"))) {
					final String realPath = CContext.getInstance().getContext()
							.getRealPath(outFile);
					if (null != realPath
							&& new File(realPath).exists()) {
						final File jar = new File(realPath);
						if (jar.exists()) {
							// The packed file is written beside the jar, e.g. /lib/a.jar produces
							// a.jar.pack.gz in the same directory.
							final File compressDest = new File(jar
									.getParentFile().getAbsolutePath(), jar
									.getName()
									+ ".pack.gz");
							boolean exception = false;
							try {
								exception = compress(new JarFile(jar),
										compressDest, outFile
												.concat(".pack.gz"));
							} catch (final Throwable t) {
								exception = true;
							}
							if (exception == false) {
								// After a successful pack, doFile finds the new file through the
								// autopack map and sets its headers.
								if (this.doFile(outFile.concat(".pack.gz"),
										response)) {
									outFile = outFile.concat(".pack.gz");
									found = true;
									response
											.setContentType(JarPack200Servlet.PACK200_MIME_TYPE);
								} else {
									found = false;
								}
							} else {
								// A failed pack may leave a partial file, so it is deleted.
								compressDest.delete();
							}
						} else {
							found = false;
						}
					} else {
						// Without a real file path the jar is read through its resource URL and
						// packed into a temp file removed at JVM exit. A missing resource leaves
						// jar null, and the resulting exception is caught below.
						final URL jar = CContext.getInstance().getContext()
								.getResource(outFile);
						final File compressDest = File.createTempFile(
								"pack200", ".pack.gz");
						compressDest.deleteOnExit();
						boolean exception = false;
						try {
							// The packer reads a JarFile, so the resource is copied to a temp jar first.
							final File copy = File.createTempFile("pack200", ".jar");
							copy.deleteOnExit();
							try (InputStream jin = jar.openStream()) {
								Files.copy(jin, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
							}
							exception = compress(new JarFile(copy),
									compressDest, outFile
											.concat(".pack.gz"));
						} catch (final Throwable t) {
							exception = true;
						}
						if (exception == false) {
							if (this.doFile(outFile.concat(".pack.gz"),
									response)) {
								outFile = outFile.concat(".pack.gz");
								found = true;
								response
										.setContentType(JarPack200Servlet.PACK200_MIME_TYPE);
							} else {
								found = false;
								try {
									compressDest.delete();
								} catch (final Throwable ignore) {
								}
							}
						} else {
							try {
								compressDest.delete();
							} catch (final Throwable ignore) {
							}
						}
					}
				}
			}
		}
		// Gzip is tried only when pack200 found nothing, the header mentions gzip, and the request
		// attribute named after CZipFilter plus ".gzipon" is not "true". It serves a precompressed
		// outFile.gz.
		if (found == false
				&& encoding != null
				&& encoding.toLowerCase().indexOf(
						JarPack200Servlet.GZIP_ENCODING) > -1
				&& !"true".equals(request.getAttribute(CZipFilter.class
						.getName()
						+ ".gzipon"))) {
			contentEncoding = JarPack200Servlet.GZIP_ENCODING;
			if (this.doFile(outFile.concat(".gz"), response)) {
				response.setContentType(JarPack200Servlet.JAR_MIME_TYPE);
				outFile = outFile.concat(".gz");
				found = true;
			}

		}
		if (found == false) {
			// Reset so a failed pack200 or gzip attempt does not leave its encoding in the header.
			contentEncoding = null;
			JarPack200Servlet.LOG.debug("content-encoding=null");
			if (this.doFile(outFile, response)) {
				response.setContentType(JarPack200Servlet.JAR_MIME_TYPE);
			}
		}
		// Runs even when nothing was found, with a null value in that case.
		response
				.setHeader(JarPack200Servlet.CONTENT_ENCODING, contentEncoding);
		JarPack200Servlet.LOG.debug("content-encoding=" + contentEncoding
				+ " : outFile=" + outFile);
		final File packed;
		// A packed file may be a temp file outside the context, so the map is consulted first.
		// Otherwise the context stream is used, and a null stream leads to 404.
		synchronized (JarPack200Servlet.autopack) {
			packed = JarPack200Servlet.autopack.get(outFile);
		}
		final InputStream in = packed != null ? new FileInputStream(packed) : CContext.getInstance().getContext()
				.getResourceAsStream(outFile);

		final OutputStream out = response.getOutputStream();
		if (in != null) {
			try {
				sendOut(in, out);
			} catch (final IOException ioe) {
				// A client disconnect whose message is exactly "Broken pipe" ends the request
				// quietly; any other IOException propagates.
				if ((ioe.getMessage() != null)
						&& (ioe.getMessage().compareTo("Broken pipe") == 0)) {
					JarPack200Servlet.LOG.debug(
							"Broken Pipe while writing");
					return;
				}
				throw ioe;
			} catch (final Throwable t) {
				// Any other throwable is rethrown wrapped in an IOException, keeping its message
				// and cause.
				throw new IOException(t.getMessage(), t);
			} finally {
				in.close();
			}
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}

	}

	private void sendOut(final InputStream in, final OutputStream ostream)
			throws IOException {
		final byte[] buf = new byte[8192];
		int n = in.read(buf);
		// Stops at the first read returning 0 or -1. Both streams are closed here only when copying
		// completes without error; doGet closes in in every case.
		while (n > 0) {
			ostream.write(buf, 0, n);
			n = in.read(buf);
		}
		ostream.close();
		in.close();

	}
}
