/*
 * Dispatches each HTTP request to a Spring bean method whose Bind annotation matches the HTTP
 * method and the path segments that follow the servlet path. init scans beans annotated with
 * Service and fills the services map, keyed by Bind. service then filters and ranks those
 * bindings. It picks an input converter by Content-Type and an output converter by Accept, decodes
 * the body plus the query string (extended with path values) into one argument, and invokes the
 * method reflectively. It writes either a returned stream or the converter's serialized bytes. A
 * static handle and a per-thread MIME type let code running inside a call reach the servlet and
 * choose the content type of a stream result.
 */
package org.torraro.services.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torraro.services.client.ServiceLocator;
import org.torraro.services.xml.rest.Bind;
import org.torraro.services.xml.rest.ResourceParameter;
import org.torraro.services.xml.rest.Service;
import org.torraro.ywt.adapter.web.CEnvironment;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ServiceServlet
	extends HttpServlet {

	private static final Logger          LOG             = Logger
	                                                         .getLogger(ServiceServlet.class);

	private static final long            serialVersionUID = 1L;

	/**
	 * Set in init and cleared in destroy, so it is null outside that window; read through
	 * getHandle.
	 */
	private static ServiceServlet        handle = null;

	private ServletContext               context = null;

	/**
	 * Registry filled once by init and only read by service afterwards. The key is the Bind
	 * annotation instance, so two methods with equal Bind values share one key, and the one
	 * scanned later replaces the earlier.
	 */
	private Map<Bind, ServiceMethod>     services = new HashMap<Bind, ServiceMethod>();

	public static final String           XML_MIME_TYPE    = "application/xml";

	/**
	 * Cuts the context path, the servlet path and a leading slash off the request URI, then
	 * URL-decodes. Example: context "/app", servlet "/svc", URI "/app/svc/users/42" gives
	 * "svc/users/42", then "/svc/users/42", then "/users/42", then "users/42". Decoding comes
	 * last, so an encoded "%2F" turns into a slash that split later treats as a separator.
	 */
	private String getURI(final String contextPath, final String servletPath,
			final String requestURI) throws IOException {

		String uri = requestURI.substring(contextPath.length() + 1);

		if (!uri.startsWith("/")) {
			uri = "/" + uri;
		}

		if (uri.startsWith(servletPath)) {
			uri = uri.substring(servletPath.length());
		}

		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}

		return URLDecoder.decode(uri, "utf-8").trim();
	}

	/**
	 * Blank segments are dropped, so "users//42/" yields ["users", "42"] and "" yields an empty
	 * array, never null.
	 */
	private String[] split(final String in) {
		String[] array = in.split("/");
		List<String> larray = new ArrayList<String>();
		for (String p : array) {
			if (p.trim().length() == 0) continue;
			larray.add(p);
		}
		return larray.toArray(new String[larray.size()]);
	}

	/**
	 * Media type from Accept without its parameters: "application/json;q=0.9" gives
	 * "application/json". A header listing several types before its first ';' is returned whole,
	 * and each converter's accept test decides whether it matches. A missing or blank header falls
	 * back to XML.
	 */
	private String getOutContentType(final HttpServletRequest request) {
		String contentType = request.getHeader("Accept");
		if ((contentType != null) && (contentType.trim().length() > 0)) {
			if (contentType.indexOf(';') == -1) {
				return contentType.trim();
			}
			contentType = contentType.substring(0, contentType.indexOf(';'));
			if (contentType.trim().length() > 0) {
				return contentType.trim();
			}
		}
		return ServiceServlet.XML_MIME_TYPE;
	}

	/**
	 * Same rule applied to Content-Type: "application/xml; charset=utf-8" gives "application/xml",
	 * and a request without a body type counts as XML.
	 */
	private String getInContentType(final HttpServletRequest request) {
		String contentType = request.getContentType();
		if ((contentType != null) && (contentType.trim().length() > 0)) {
			if (contentType.indexOf(';') == -1) {
				return contentType.trim();
			}
			contentType = contentType.substring(0, contentType.indexOf(';'));
			if (contentType.trim().length() > 0) {
				return contentType.trim();
			}
		}
		return ServiceServlet.XML_MIME_TYPE;
	}

	/**
	 * Picks the first class in the binding's inputConverter list that can be instantiated and
	 * accepts the MIME type, skipping classes whose construction or accept throws. When none
	 * qualifies, or the list is empty, an XStreamXMLConverter is returned, so the result is never
	 * null.
	 */
	private Converter getInputConverter(final Bind bind, final String mimetype) {
		if (bind.inputConverter().length == 1) {
			try {
				Converter oc = bind.inputConverter()[0].newInstance();
				if (oc.accept(mimetype)) { return oc; }
			} catch (Throwable ignore) {
				;
			}
		}
		for (Class< ? extends Converter> icClass : bind.inputConverter()) {
			try {
				Converter ic = icClass.newInstance();
				if (!ic.accept(mimetype)) {
					continue;
				}
				return ic;
			} catch (Throwable ignore) {
				;
			}
		}
		if (bind.inputConverter().length > 0) {
			try {
				Converter oc = bind.inputConverter()[0].newInstance();
				if (oc.accept(mimetype)) { return oc; }
			} catch (Throwable ignore) {
				;
			}
		}
		return new XStreamXMLConverter();
	}

	/**
	 * Same selection as getInputConverter, run over the outputConverter list with the
	 * Accept-derived type.
	 */
	private Converter getOutputConverter(final Bind bind,
			final String mimetype) {
		if (bind.outputConverter().length == 1) {
			try {
				Converter oc = bind.outputConverter()[0].newInstance();
				if (oc.accept(mimetype)) { return oc; }
			} catch (Throwable ignore) {
				;
			}
		}
		for (Class< ? extends Converter> ocClass : bind.outputConverter()) {
			try {
				Converter oc = ocClass.newInstance();
				if (!oc.accept(mimetype)) {
					continue;
				}
				return oc;
			} catch (Throwable ignore) {
				;
			}
		}
		if (bind.outputConverter().length > 0) {
			try {
				Converter oc = bind.outputConverter()[0].newInstance();
				if (oc.accept(mimetype)) { return oc; }
			} catch (Throwable ignore) {
				;
			}
		}
		return new XStreamXMLConverter();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void service(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {
		// Clears any MIME type left on this pooled thread by an earlier request before the service
		// method can set a new one.
		this.setMimeType(null);
		final String contextPath = request.getContextPath();
		final String requestURI = request.getRequestURI();
		final String servletPath = request.getServletPath();
		final String httpMethod = request.getMethod();
		String URI = this.getURI(contextPath, servletPath, requestURI);

		String[] urlParameters = this.split(URI);

		List<Entry<Bind, ServiceMethod>> potentialMatch = new ArrayList<Map.Entry<Bind, ServiceMethod>>();
		// A binding is a candidate when its HTTP method matches case-insensitively, it declares
		// exactly as many resource parameters as there are path segments, and each non-empty
		// urlPrefix starts the segment at the same position. Example: segments ["u42"] match both
		// a binding with prefix "u" and one with an empty prefix.
		for (Map.Entry<Bind, ServiceMethod> entry : this.services.entrySet()) {
			if (httpMethod.equalsIgnoreCase(entry.getKey().httpMethod()
					.name())) {
				Bind bind = entry.getKey();
				if (((urlParameters == null) && (bind.resourceParameters().length == 0))
						|| ((urlParameters != null) && (bind
								.resourceParameters().length == urlParameters.length))) {
					int index = 0;
					boolean found = true;
					for (ResourceParameter rp : bind.resourceParameters()) {
						if (!"".equals(rp.urlPrefix())
								&& !urlParameters[index]
										.startsWith(rp.urlPrefix())) {
							found = false;
							break;
						}
						index++;
					}
					if (found) {
						potentialMatch.add(entry);
					}
				}
			}
		}

		if (potentialMatch.size() > 0) {
			// bindings with longer url prefixes come first
			Collections.sort(potentialMatch,
					new Comparator<Map.Entry<Bind, ServiceMethod>>() {

						// Every candidate has as many parameters as the path has segments, so
						// indexing bind2 by i stays in range. The first position whose prefix
						// lengths differ decides, so in the example the "u" binding ranks first.
						// Since the sort is stable, equal-ranked candidates keep the HashMap's
						// iteration order.
						@Override
						public int compare(final Entry<Bind, ServiceMethod> o1,
								final Entry<Bind, ServiceMethod> o2) {
							final Bind bind1 = o1.getKey();
							final Bind bind2 = o2.getKey();
							for (int i = 0; i < bind1.resourceParameters().length; i++) {
								final ResourceParameter rp1 = bind1
										.resourceParameters()[i];
								final ResourceParameter rp2 = bind2
										.resourceParameters()[i];
								if (rp1.urlPrefix().length() < rp2.urlPrefix()
										.length()) { return 1; }
								if (rp1.urlPrefix().length() > rp2.urlPrefix()
										.length()) { return -1; }
							}
							return 0;
						}

					});
			String mimetype = this.getInContentType(request);
			String omimetype = this.getOutContentType(request);
			// Only the top-ranked binding is used; other candidates are not tried.
			Map.Entry<Bind, ServiceMethod> entry = potentialMatch.get(0);
			Converter ic = this.getInputConverter(entry.getKey(), mimetype);
			ServiceMethod sm = entry.getValue();
			try {
				if (ic != null) {
					// Path segment values are appended to the query string so the input converter
					// sees them as ordinary request parameters.
					String queryString = this.getQueryString(entry.getKey(),
							request.getQueryString(), urlParameters);
					// The whole body is buffered in memory. A read failure raises
					// IllegalStateException, which the outer catch answers with a 500.
					byte[] bin = this.readInput(request);
					if (ServiceServlet.LOG.isDebugEnabled()) {
						try {
							ServiceServlet.LOG
									.debug("IN : "
											+ sm.getAnnotation().name()
											+ " - "
											+ sm.getMethod().getName()
											+ ":\n("
											+ mimetype
											+ "):\nqueryString:\n"
											+ queryString
											+ "\ncontent:\n"
											+ new String(bin, "utf-8"));
						} catch (Throwable ignore) {
							;
						}
					}
					// Body and query string are decoded together into the single argument object,
					// which can be null when both are empty or decoding fails.
					ic.set(bin, queryString);
					Object object = ic.from();
					Converter oc = this
							.getOutputConverter(entry.getKey(), omimetype);
					Object result = null;
					try {
						// A method with no parameters gets no argument. Otherwise the decoded
						// object is passed first only if it fits the first parameter type, else
						// null is passed. A second parameter receives the output converter itself,
						// so the method can fill the response through it. Methods with more
						// parameters are not invoked, and result stays null.
						if (sm.getMethod().getParameterTypes().length == 0) {
							result = sm.getMethod().invoke(sm.getService());
						} else {
							Class< ? > parameterClass = sm.getMethod()
									.getParameterTypes()[0];
							if (object != null
									&& !parameterClass.isAssignableFrom(object
											.getClass())) {
								if (ServiceServlet.LOG.isDebugEnabled()) {
									ServiceServlet.LOG.debug(object.getClass()
											.getName()
											+ " is not assignable to "
											+ parameterClass.getName());
								}
								object = null;
							}
							if (sm.getMethod().getParameterTypes().length == 1) {
								result = sm.getMethod().invoke(sm.getService(),
										object);
							} else if (sm.getMethod().getParameterTypes().length == 2) {
								result = sm.getMethod().invoke(sm.getService(),
										object, oc);
							}
						}
					} catch (InvocationTargetException t) {
						// An exception thrown by the service method is put into the output
						// converter, so it becomes the serialized response body; the debug loop
						// logs only its chain of causes.
						oc.set(t.getTargetException());
						if (ServiceServlet.LOG.isDebugEnabled()) {
							Throwable tr = t.getTargetException() != null ? t
									.getTargetException().getCause() : null;
							for (; (tr != null); tr = tr.getCause()) {
								ServiceServlet.LOG.debug(tr.getMessage(), tr);
							}
						}
						result = null;
					} catch (Throwable t) {
						// Reflection failures, such as an inaccessible method or an argument
						// mismatch, are likewise placed in the output converter instead of failing
						// the request.
						if (ServiceServlet.LOG.isDebugEnabled()) {
							Throwable tr = t.getCause();
							for (; (tr != null); tr = tr.getCause()) {
								ServiceServlet.LOG.debug(tr.getMessage(), tr);
							}
						}
						oc.set(t);
						result = null;
					}
					// Nothing is written if the service method already committed the response.
					if (!response.isCommitted()) {
						// The stream branch applies when the declared return type is InputStream
						// or a supertype such as Object, and the result is a stream or null.
						// Example: a method declared to return Object that returned null lands
						// here and takes the stream-error path.
						if (sm.getMethod().getReturnType()
								.isAssignableFrom(InputStream.class)
								&& (result == null || result instanceof InputStream)) {
							if ((result != null)
									&& (result instanceof InputStream)) {
								// Content type comes from the thread-local set during the call,
								// else application/octet-stream; the thread-local is cleared right
								// after.
								response.setContentType((ServiceServlet.mimeType
										.get() != null ? ServiceServlet.mimeType
										.get() : "application/octet-stream"));
								ServiceServlet.mimeType.set(null);
								// A "[status-code-set]" request attribute overrides the default
								// 200 and must hold an Integer. Any other type throws
								// ClassCastException, which the outer catch turns into a 500.
								if (CEnvironment.getInstance().getRequest()
										.getAttribute("[status-code-set]") == null) {
									response.setStatus(HttpServletResponse.SC_OK);
								} else {
									response
											.setStatus((Integer) CEnvironment
													.getInstance()
													.getRequest()
													.getAttribute(
															"[status-code-set]"));
								}
								InputStream in = (InputStream) result;
								if (ServiceServlet.LOG.isDebugEnabled()) {
									try {
										ServiceServlet.LOG.debug("OUT : "
												+ sm.getAnnotation().name()
												+ " - "
												+ sm.getMethod().getName()
												+ ":\n("
												+ response.getContentType()
												+ ")");
									} catch (Throwable ignore) {
										;
									}
								}
								// Copies in 4096-byte chunks. The returned stream is closed even
								// if copying fails; the response stream is left to the container.
								byte[] array = new byte[4096];
								int inb = -1;
								OutputStream out = response.getOutputStream();
								try {
									while ((inb = in.read(array)) != -1) {
										out.write(array, 0, inb);
									}
								} finally {
									in.close();
								}
								out.flush();
							} else {
								// No stream came back, so the body is whatever the output
								// converter holds, such as a captured exception or content written
								// by a two-argument method, flagged by the "stream-error" header.
								byte[] array = oc.to();
								if (ServiceServlet.LOG.isDebugEnabled()) {
									try {
										ServiceServlet.LOG
												.debug("OUT 'stream-error': "
														+ sm.getAnnotation()
																.name()
														+ " - "
														+ sm.getMethod()
																.getName()
														+ ":\n("
														+ omimetype
														+ "):\n"
														+ new String(array,
																"utf-8"));
									} catch (Throwable ignore) {
										;
									}
								}
								response.setHeader("stream-error", "true");
								response.setContentType(oc.mimetype());
								response.setContentLength(array.length);
								if (CEnvironment.getInstance().getRequest()
										.getAttribute("[status-code-set]") == null) {
									response.setStatus(HttpServletResponse.SC_OK);
								} else {
									response
											.setStatus((Integer) CEnvironment
													.getInstance()
													.getRequest()
													.getAttribute(
															"[status-code-set]"));
								}
								OutputStream out = response.getOutputStream();
								out.write(array);
								out.flush();
							}
						} else {
							// A null result keeps the converter's current contents, so an
							// exception or data the method wrote into the converter is what gets
							// serialized.
							if (result != null) oc.set(result);
							byte[] array = oc.to();
							if (ServiceServlet.LOG.isDebugEnabled()) {
								try {
									ServiceServlet.LOG.debug("OUT : "
											+ sm.getAnnotation().name() + " - "
											+ sm.getMethod().getName() + ":\n("
											+ omimetype + "):\n"
											+ new String(array, "utf-8"));
								} catch (Throwable ignore) {
									;
								}
							}
							response.setContentType(oc.mimetype());
							response.setContentLength(array.length);
							// Same "[status-code-set]" override as in the stream branch.
							if (CEnvironment.getInstance().getRequest()
									.getAttribute("[status-code-set]") == null) {
								response.setStatus(HttpServletResponse.SC_OK);
							} else {
								response
										.setStatus((Integer) CEnvironment
												.getInstance().getRequest()
												.getAttribute(
														"[status-code-set]"));
							}
							OutputStream out = response.getOutputStream();
							out.write(array);
							out.flush();
						}
					}
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} catch (Throwable t) {
				// Failures while decoding, converting or writing end as a 500 whose message is the
				// Service annotation name.
				ServiceServlet.LOG.error("Error calling : "
						+ sm.getAnnotation().name() + " - "
						+ sm.getMethod().getName(), t);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						sm.getAnnotation().name());
			}
		} else {
			// No candidate binding: either the HTTP method or the number and prefixes of the path
			// segments match nothing registered.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * Adds "&name=value" for each resource parameter with a non-blank parameterName; the value is
	 * its path segment with the urlPrefix stripped, URL-encoded. index advances for every
	 * parameter, unnamed ones included, so it stays aligned with the segments. Example: query
	 * "a=1", parameter "id" with prefix "u", segment "u42" gives "a=1&id=42". With no query string
	 * the result starts with "&id=42". On any exception the original query string is returned.
	 */
	private String getQueryString(final Bind bind, final String queryString,
			final String[] urlParameters) {
		try {
			StringBuilder buffer = new StringBuilder(queryString != null ? queryString
					: "");
			int index = 0;
			for (ResourceParameter rp : bind.resourceParameters()) {
				if (rp.parameterName().trim().length() == 0) {
					index++;
					continue;
				}
				buffer.append("&");
				buffer.append(URLEncoder.encode(rp.parameterName(), "utf-8"));
				buffer.append("=");
				if (!"".equals(rp.urlPrefix())) {
					buffer
							.append(URLEncoder.encode(
									urlParameters[index].substring(rp
											.urlPrefix().length()), "utf-8"));
				} else {
					buffer.append(URLEncoder.encode(urlParameters[index],
							"utf-8"));
				}
				index++;
			}
			return buffer.toString();
		} catch (Exception e) {
			ServiceServlet.LOG.error("Error while adding urlParameters.", e);
		}
		return queryString;
	}

	private byte[] readInput(final HttpServletRequest req) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			InputStream in = req.getInputStream();
			byte[] array = new byte[2048];
			int inb = -1;
			while ((inb = in.read(array)) != -1) {
				bout.write(array, 0, inb);
			}
			in.close();
			return bout.toByteArray();
		} catch (Throwable e) {
			throw new IllegalStateException("Error while reading the request.", e);
		}
	}

	/**
	 * Drops the registry and the static handle, so getHandle returns null after shutdown.
	 */
	@Override
	public void destroy() {
		this.services.clear();
		handle = null;
		this.context = null;
		super.destroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);

		handle = this;
		this.context = config.getServletContext();
		ServiceServlet.LOG.info("Starting.");
		try {
			ServiceLocator.init(null);
			final WebApplicationContext ctx = WebApplicationContextUtils
					.getWebApplicationContext(config.getServletContext());
			// Each Spring bean annotated with Service contributes every public method, inherited
			// ones included, for which ServiceLocator reports a Bind annotation.
			for (final Entry<String, Object> entry : ctx
					.getBeansWithAnnotation(Service.class).entrySet()) {
				Method[] methods = entry.getValue().getClass().getMethods();
				for (Method m : methods) {
					Bind bind = (Bind) ServiceLocator.getMethodAnnotation(m,
							Bind.class);
					if (bind != null) {
						ServiceMethod sm = new ServiceMethod(entry.getValue(),
								m);
						Service s = sm.getAnnotation();
						this.services.put(bind, sm);
						ServiceServlet.LOG.info("Spring Service "
								+ (s != null ? s.name() : sm.getService()
										.getClass().getSimpleName()) + " ("
								+ sm.getService().getClass().getName()
								+ ") (" + m.toGenericString()
								+ ") registered.");
					}
				}
			}

		} catch (Exception e) {
			// Any failure during scanning aborts servlet startup through ServletException.
			ServiceServlet.LOG.error("Error while starting.", e);
			throw new ServletException("Error while starting.", e);
		}

		ServiceServlet.LOG.info("Started.");

	}

	/**
	 * Returns the instance most recently initialized in this class loader, or null before init and
	 * after destroy.
	 */
	public static ServiceServlet getHandle() {
		return handle;
	}

	public ServletContext getContext() {
		return this.context;
	}
	
	/**
	 * Per-thread content type for a returned InputStream. It is set through setMimeType while a
	 * service method runs on the request thread, then read and cleared when the stream is written.
	 */
	private static ThreadLocal<String> mimeType = new ThreadLocal<String>();

	public void setMimeType(
			String mimeType) {
		ServiceServlet.mimeType.set(mimeType);
	}
}
