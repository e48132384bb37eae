/*
 * Converts between XML bytes and an object of the type that getType names, through
 * BaseXMLSerializer, and keeps both forms in two fields. Each set call fills one or both fields;
 * from() and to() derive the missing side lazily, parsing the bytes or serializing the object when
 * first asked. It accepts any MIME type containing application/xml or text/xml, reports only
 * application/xml, and ignores status and headers. buildURL goes the other way, turning the held
 * object's properties into path segments of a request URL.
 */
package org.torraro.services.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.torraro.services.xml.BaseXMLSerializer;
import org.torraro.services.xml.rest.ResourceParameter;
import org.apache.log4j.Logger;

public abstract class XStreamKnownTypeXMLConverter
	implements Converter {

	public static final String XML_MIME_TYPE = "application/xml";

	public static final String XML_MIME_TYPE_2 = "text/xml";

	/**
	 * Raw XML. It is null after set(byte[], String), so to() reserializes the built object.
	 */
	private byte[]             bytes;

	private Object             object;

	private static final Logger LOG = Logger
	                                    .getLogger(XStreamKnownTypeXMLConverter.class);

	protected abstract Class< ? > getType();

	@Override
	public final boolean accept(final String mimetype) {
		// Substring match, so "application/xml; charset=utf-8" and "text/html, text/xml" also
		// pass.
		return (ServiceServlet.XML_MIME_TYPE.equals(mimetype))
				|| (mimetype.indexOf(ServiceServlet.XML_MIME_TYPE) != -1)
				|| (XStreamKnownTypeXMLConverter.XML_MIME_TYPE_2.equals(mimetype))
				|| (mimetype.indexOf(XStreamKnownTypeXMLConverter.XML_MIME_TYPE_2) != -1);
	}

	/**
	 * Status, headers and status line carry no meaning for this converter and are dropped.
	 */
	@Override
	public void setStatus(final int status) {
	}

	@Override
	public void setHeaders(final Map<String, String> headers) {
	}

	@Override

	public void setStatusLine(final String statusLine) {
	}

	@Override
	public InputStream toStream() {
		return new ByteArrayInputStream(this.to());
	}

	/**
	 * Serializes the held object into request parameters, parsing pending bytes first; it returns
	 * an empty string when there is nothing to send.
	 */
	@Override
	public final String toQueryString() {
		Object from = this.from();
		if (from == null) {
			return "";
		}
		return BaseXMLSerializer.toXMLRequestParameters(from,
				this.getType());
	}

	public final String buildURL(final String baseURI,
			final ResourceParameter[] rps) {
		return this.buildURL(baseURI, this.toQueryString(), rps);
	}

	public final String buildURL(String baseURI, final String queryString,
			final ResourceParameter[] rps) {
		try {
			if (!baseURI.endsWith("/")) {
				baseURI = baseURI + "/";
			}
			if ((rps == null) || (rps.length == 0)) return baseURI;
			String protocol = null;
			if (baseURI.indexOf("://") != -1) {
				protocol = baseURI.substring(0, baseURI.indexOf("://"));
				baseURI = baseURI.substring(baseURI.indexOf("://") + 3);
			} else {
				protocol = "http";
			}
			String hostname = null;
			if (baseURI.indexOf("/") != -1) {
				hostname = baseURI.substring(0, baseURI.indexOf("/"));
				baseURI = baseURI.substring(baseURI.indexOf("/"));
			} else {
				hostname = baseURI;
				baseURI = "/";
			}

			StringBuilder buffer = new StringBuilder(baseURI);
			// Without a held object no values are looked up, so only prefixes reach the path.
			Map<String, String[]> props = this.object == null
					? new HashMap<String, String[]>()
					: BaseXMLSerializer.parseQueryString(queryString, this
							.getType());
			for (ResourceParameter rp : rps) {
				boolean addSlash = false;
				if ((rp.urlPrefix() != null) && !"".equals(rp.urlPrefix())) {
					buffer.append(rp.urlPrefix());
					addSlash = true;
				}
				if ((rp.parameterName() != null)
						&& !"".equals(rp.parameterName())) {
					String[] values = props.get(rp.parameterName());
					if ((values != null) && (values.length > 0)) {
						buffer.append(values[0]);
						addSlash = true;
					} else {
						if (rp.parameterName().startsWith("[")) {
							values = props.get(BaseXMLSerializer
									.getXMLName(this.getType())
									+ rp.parameterName());
						} else {
							values = props.get(BaseXMLSerializer
									.getXMLName(this.getType())
									+ "." + rp.parameterName());
						}
						if ((values != null) && (values.length > 0)) {
							buffer.append(values[0]);
							addSlash = true;
						}
					}
				}
				if (addSlash) {
					buffer.append("/");
				}
			}
			// Without a ':' in the host, the port stays -1, which the URI constructor leaves out.
			int port = -1;
			if (hostname.indexOf(':') != -1) {
				try {
					port = Integer.parseInt(hostname.substring(hostname
							.indexOf(':') + 1));
					hostname = hostname
							.substring(0, hostname.indexOf(':'));
				} catch (Throwable e) {
					;
				}
			}
			String result = new URI(protocol, null, hostname, port, buffer
					.toString(), null, null).toString();
			if (result.endsWith("/")) {
				result = result.substring(0, result.length() - 1);
			}
			return result;
		} catch (URISyntaxException impossible) {
			throw new IllegalArgumentException(impossible);
		}
	}

	/**
	 * Parses held bytes on demand. A failed parse leaves object null, so every later call parses
	 * again.
	 */
	@Override
	public final Object from() {
		if ((this.object == null) && (this.bytes != null)) {
			this.set(this.bytes);
		}
		return this.object;
	}

	@Override
	public final String mimetype() {
		return XStreamKnownTypeXMLConverter.XML_MIME_TYPE;
	}

	@Override
	public String mimetypes() {
		return XStreamKnownTypeXMLConverter.XML_MIME_TYPE + ", "
				+ XStreamKnownTypeXMLConverter.XML_MIME_TYPE_2;
	}

	/**
	 * Reads to the end of the stream and closes it in every case; read errors become
	 * IllegalStateException.
	 */
	private byte[] read(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int inb = -1;
			byte[] array = new byte[2048];
			while ((inb = in.read(array)) != -1) {
				out.write(array, 0, inb);
			}
			return out.toByteArray();
		} catch (Throwable t) {
			throw new IllegalStateException("Error while reading the stream.", t);
		} finally {
			try {
				in.close();
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public void set(InputStream in) {
		this.set(this.read(in));
	}

	@Override
	public void set(InputStream in, String queryString) {
		this.set(this.read(in), queryString);
	}

	/**
	 * Keeps the bytes even if parsing fails, so to() still returns the input. Blank UTF-8 text
	 * yields no object.
	 */
	@Override
	public final void set(byte[] in) {
		this.bytes = in;
		try {
			if ((in != null) && (in.length > 0)
					&& (new String(in, "utf-8").trim().length() > 0)) this.object = BaseXMLSerializer
					.fromXML(new String(in, "utf-8"), this.getType());
		} catch (Throwable e) {
			e.printStackTrace();
			LOG.info(e.getMessage(), e);
			this.object = null;
		}
	}

	/**
	 * With a non-blank body, the parsed body is turned into a DOM and rebuilt together with the
	 * parsed query parameters. With no body, the object comes from the query string alone. Bytes
	 * are cleared in every case, and any failure leaves object null.
	 */
	@Override
	public final void set(byte[] in, String queryString) {
		this.bytes = null;
		try {
			if ((in != null) && (in.length != 0)) {
				if (new String(in, "utf-8").trim().length() > 0)
					this.object = BaseXMLSerializer.fromXML(BaseXMLSerializer
							.toXMLDOM(BaseXMLSerializer.fromXML(new String(in,
									"utf-8"), this.getType()), this.getType()),
							BaseXMLSerializer.parseQueryString(queryString,
									this.getType()), this.getType());
			} else if ((queryString != null) && (queryString.trim().length() > 0)) {
				this.object = BaseXMLSerializer.fromXMLRequestParameter(
						queryString, this.getType());
			}
		} catch (Throwable e) {
			this.object = null;
		}
	}

	/**
	 * On a serialization failure both fields are reset, so to() yields an empty array.
	 */
	@Override
	public final void set(Object object) {
		try {
			this.object = object;
			this.bytes = BaseXMLSerializer.toXML(object, this.getType())
					.getBytes("utf-8");
		} catch (Throwable e) {
			e.printStackTrace();
			this.object = null;
			this.bytes = new byte[0];

		}
	}

	/**
	 * Never returns null.
	 */
	@Override
	public final byte[] to() {
		if ((this.bytes == null) && (this.object != null)) {
			this.set(this.object);
		}
		return this.bytes != null ? this.bytes : new byte[0];
	}
}
