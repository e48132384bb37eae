/*
 * Stands in for a servlet response whose output is not wanted. Every write through getOutputStream
 * or getWriter is swallowed, and each header, cookie, status, error or redirect call is ignored.
 * Only setContentType and setCharacterEncoding change state, which getContentType and
 * getCharacterEncoding report back.
 */
package org.torraro.ywt.adapter.web;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A response that keeps only the content type and charset set on it (UTF-8 while none is set):
 * headers, status and cookies are dropped, the body is discarded and it is never committed. Used
 * under CCacheHttpResponse, which holds the body itself and writes it in that charset.
 */
public class CFakeHttpResponse implements HttpServletResponse {

    /**
     * It reports ready at all times and registers no listener, so nonblocking writers never wait.
     * Both write methods drop the bytes.
     */
    private final ServletOutputStream out = new ServletOutputStream() {
        public boolean isReady() {
            return true;
        }

        public void setWriteListener(final WriteListener listener) {
        }

        @Override
        public void write(final int b) {
        }

        @Override
        public void write(final byte[] b, final int off, final int len) {
        }
    };

    /**
     * It is backed by a writer that discards characters, so text written through getWriter is lost
     * just as bytes through the stream are. The same writer is returned on every call.
     */
    private final PrintWriter writer = new PrintWriter(Writer.nullWriter());

    private String contentType;

    /**
     * Set both by setCharacterEncoding and by a charset= parameter in setContentType; whichever of
     * the two is called last wins.
     */
    private String charset;

    public void addCookie(final Cookie cookie) {
    }

    public void addDateHeader(final String name, final long date) {
    }

    public void addHeader(final String name, final String value) {
    }

    public void addIntHeader(final String name, final int value) {
    }

    public boolean containsHeader(final String name) {
        return false;
    }

    /**
     * All four encode methods return the URL as given, with no session id added.
     */
    public String encodeRedirectUrl(final String url) {
        return url;
    }

    public String encodeRedirectURL(final String url) {
        return url;
    }

    public String encodeUrl(final String url) {
        return url;
    }

    public String encodeURL(final String url) {
        return url;
    }

    public void flushBuffer() {
    }

    public int getBufferSize() {
        return 0;
    }

    public String getCharacterEncoding() {
        return this.charset != null ? this.charset : "UTF-8";
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getHeader(final String name) {
        return null;
    }

    public Collection<String> getHeaderNames() {
        return Collections.emptyList();
    }

    public Collection<String> getHeaders(final String name) {
        return Collections.emptyList();
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public ServletOutputStream getOutputStream() {
        return this.out;
    }

    public int getStatus() {
        // Always 200, whatever setStatus or sendError was called with, since those calls store
        // nothing.
        return HttpServletResponse.SC_OK;
    }

    public PrintWriter getWriter() {
        return this.writer;
    }

    public boolean isCommitted() {
        return false;
    }

    public void reset() {
    }

    public void resetBuffer() {
    }

    public void sendError(final int sc) {
    }

    public void sendError(final int sc, final String msg) {
    }

    public void sendRedirect(final String location) {
    }

    public void setBufferSize(final int size) {
    }

    public void setCharacterEncoding(final String charset) {
        this.charset = charset;
    }

    public void setContentLength(final int len) {
    }

    public void setContentLengthLong(final long len) {
    }

    public void setContentType(final String type) {
        this.contentType = type;
        // The search ignores case, so "Charset=" is found too. A null type, or one without
        // charset=, gives -1 and leaves the earlier charset as it was.
        final int at = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (at != -1) {
            // Everything after charset= up to the end of the type is taken and trimmed: "text/xml;
            // charset=UTF-16 " gives "UTF-16".
            this.charset = type.substring(at + "charset=".length()).trim();
        }
    }

    public void setDateHeader(final String name, final long date) {
    }

    public void setHeader(final String name, final String value) {
    }

    public void setIntHeader(final String name, final int value) {
    }

    public void setLocale(final Locale loc) {
    }

    public void setStatus(final int sc) {
    }

    public void setStatus(final int sc, final String sm) {
    }

}
