/*
 * Converter for XML bodies that keeps its payload in a DOMXmlHolder. Byte or stream input is
 * parsed into a DOM document, object input is taken as a holder directly, and output rewrites the
 * document as UTF-8 bytes. The status, status line and headers are kept alongside, so that from()
 * returns a DomRestException instead of the holder whenever the status is not 200. Parse and cast
 * failures leave the holder null instead of throwing.
 */
package org.torraro.services.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.torraro.services.client.DOMXmlHolder;
import org.torraro.services.client.DomRestException;
import org.torraro.services.xml.rest.ResourceParameter;
import org.torraro.services.xml.utils.XMLUtils;
import org.torraro.xml.parser.CShaniDomParser;

public class DomXMLConverter implements Converter {
	public static final String XML_MIME_TYPE = "application/xml";
	public static final String XML_MIME_TYPE_2 = "text/xml";

	public boolean accept(final String mimeType) {
		if (XML_MIME_TYPE.equals(mimeType)) {
			return true;
		}
		// The substring test also accepts parameterized types: "application/xml; charset=utf-8"
		// fails the equality check but contains XML_MIME_TYPE, so it returns true. A null mimeType
		// throws at this line.
		if (mimeType.indexOf(XML_MIME_TYPE) != -1) {
			return true;
		}
		if (XML_MIME_TYPE_2.equals(mimeType)) {
			return true;
		}
		if (mimeType.indexOf(XML_MIME_TYPE_2) != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Empty or null input is passed straight to the parser, unlike the two-argument form; any
	 * failure leaves the holder null.
	 */
	public void set(final byte[] in) {
		try {
			this.holder = new DOMXmlHolder();
			this.holder
					.setDocument(new CShaniDomParser(false, false)
							.parse(new ByteArrayInputStream(in)));
			this.holder.setQueryString(null);
		} catch (Throwable t) {
			this.holder = null;
		}
	}
	
	public InputStream toStream() {
		return new ByteArrayInputStream(to());
	}
	
	public void set(final byte[] in,String queryString) {
		try {
			this.holder = new DOMXmlHolder();
			// Empty input skips parsing, so a request that carries only a query string still gets
			// a holder, with no document.
			if (in != null && in.length > 0) {
				this.holder
						.setDocument(new CShaniDomParser(false, false)
								.parse(new ByteArrayInputStream(in)));
			}
			this.holder.setQueryString(queryString);
		} catch (Throwable t) {
			this.holder = null;
		}
	}
	
	/**
	 * Resets the status to 200 and clears the headers, so a later from() returns this object;
	 * anything that is not a DOMXmlHolder fails the cast and leaves the holder null.
	 */
	public void set(final Object object) {
		try {
			this.status = 200;
			this.headers=null;
			this.holder = (DOMXmlHolder) object;
		} catch (Throwable t) {
			this.holder = null;
		}
	}
	
	/**
	 * Drains the stream into memory in 2048-byte chunks and closes it in every case; a read
	 * failure surfaces as an IllegalStateException that the set overloads do not catch.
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
			} catch (Throwable ignore) {
			}
		}
	}
	
	public void set(final InputStream in) {
		set(read(in));
	}

	public void set(final InputStream in,String queryString) {
		set(read(in),queryString);
	}
	
	public Object from() {
		// Any status other than 200, other 2xx codes included, yields an exception object. For
		// example, status 404 with status line "Not Found" gives the message "Status: 404 Not
		// Found" and carries the headers and any parsed document.
		if (status!=200) 
			return new DomRestException("Status: "+status+(statusLine != null ? " "+statusLine : ""), status, headers, (this.holder != null ? this.holder.getDocument() : null));
		
		return this.holder;
	}

	public byte[] to() {
		try {
			// A null holder or a failed rewrite yields an empty array instead of an exception.
			return XMLUtils.getInstance().rewriteXml(this.holder.getDocument(),
					new String[] {}, true).getBytes("utf-8");
		} catch (Throwable t) {
			return new byte[] {};
		}
	}

	public String mimetype() {
		return XML_MIME_TYPE;
	}

	public String mimetypes() {
		return XML_MIME_TYPE + ", " + XML_MIME_TYPE_2;
	}

	public String toQueryString() {
		return ((this.holder != null && this.holder.getQueryString() != null) ? this.holder.getQueryString() : "");
	}
	
	public String buildURL(final String baseURI, final ResourceParameter[] rps) {
		if (this.holder != null && this.holder.getRelativeUrl() != null) {
			String tbaseURI = baseURI;
			if (!baseURI.endsWith("/")) {
				tbaseURI = baseURI + "/";
			}
			String relativeURL = this.holder.getRelativeUrl();
			if (relativeURL.startsWith("/")) {
				relativeURL = relativeURL.substring(1);
			}
			return tbaseURI + relativeURL;
		}
		return baseURI;
	}
	
	public String buildURL(final String baseURI, final String queryString,
			final ResourceParameter[] rps) {
		// Delegates, so the result depends only on baseURI and the holder.
		return buildURL(baseURI,rps);
	}
	
	private DOMXmlHolder holder;
	
	/**
	 * Starts at 200, so a converter whose status was never set reports success from from().
	 */
	private int status=200;
	private String statusLine;
	private Map<String,String> headers;

	public void setStatus(int status) {
		this.status = status;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void setStatusLine(String statusLine) {
		this.statusLine = statusLine;
	}
}
