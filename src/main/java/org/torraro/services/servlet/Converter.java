/*
 * Contract for a payload codec in the servlet layer: it says whether it accepts a MIME type, takes
 * input as bytes, a stream or an object, gives it back as an object, bytes or a stream, carries
 * the HTTP status, headers and status line, and builds request URLs.
 */
package org.torraro.services.servlet;

import java.io.InputStream;
import java.util.Map;

import org.torraro.services.xml.rest.ResourceParameter;

public interface Converter {
	public boolean accept(String mimeType);

	public void set(byte[] in);

	public void set(byte[] in,String queryString);
	
	public void set(Object obj);

	public void set(InputStream in);

	public void set(InputStream in,String queryString);
	
	public Object from();

	public byte[] to();

	public InputStream toStream();

	public String mimetype();

	public String mimetypes();
	
	public void setStatus(int status);
	
	public void setHeaders(Map<String,String> headers);
	
	public void setStatusLine(String statusLine);
	
	public String toQueryString();
	
	public String buildURL(String baseURI,ResourceParameter[] rps);
	
	public String buildURL(String baseURI,String queryString,ResourceParameter[] rps);
}
