/*
 * Wraps an HTTP servlet response so that the body is captured instead of sent: getOutputStream and
 * getWriter both write into one lazily created OutputStreamWrapper, which keeps up to 1 MiB in
 * memory and then moves to a temporary file. Headers, status, content type, content length and
 * character encoding are recorded on the wrapper and also forwarded to the wrapped response. A
 * caller checks hasBuffer or isBufferMem, then reads the body with getBufferMem or getBufferFile.
 * Those readers flush the writer and close the stream, so they belong after all writing is done.
 * reset and resetBuffer discard the capture and start fresh.
 */
package org.torraro.ywt.adapter.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CCacheHttpResponse extends HttpServletResponseWrapper implements
        HttpServletResponse {
    /**
     * Body buffer: bout points at memTmp until the buffer grows past MAXSIZE, then at a temporary
     * file holding everything written so far, if one can be made.
     */
    private static class OutputStreamWrapper extends ServletOutputStream {
        /**
         * Every write goes to this target; it starts as memTmp and is switched by checkMemTemp.
         */
        OutputStream bout = null;

        /**
         * Writes never wait on a client, only on memory or a local file, so readiness is always
         * reported.
         */
        public boolean isReady() {
			return true;
		}
		public void setWriteListener(WriteListener listener) {
			
		}
		/**
		 * Temporary file holding the body once it has spilled; null while the body is only in
		 * memory.
		 */
		File tmp = null;

        /**
         * Set to null after a successful spill, which makes isBufferMem false and getBufferMem
         * return null from then on.
         */
        ByteArrayOutputStream memTmp = null;

        /**
         * 1,048,576 bytes. The check is strictly greater, so a body of exactly this size stays in
         * memory and one more byte moves it to a file.
         */
        public static final int MAXSIZE = 1024 * 1024;

        /**
         * A new buffer always starts in memory with no file.
         */
        public OutputStreamWrapper() {
            this.tmp = null;
            this.memTmp = new ByteArrayOutputStream();
            this.bout = this.memTmp;
        }

        @Override
        public void close() throws IOException {
            // Closing a ByteArrayOutputStream has no effect, so a memory buffer can still be read
            // after close; a file target is really closed.
            this.bout.close();
        }

        /**
         * (non-Javadoc)
         *
         * @see java.lang.Object#finalize()
         */
        @Override
        protected void finalize() throws Throwable {
            // When the buffer is collected, a spilled file is deleted. A failing close is
            // swallowed so that the file deletion still runs.
            super.finalize();

            try {
                this.bout.close();
            } catch (final Exception ignore) {
            }

            this.bout = null;
            this.memTmp = null;

            if (this.tmp != null) {
                this.tmp.delete();
                this.tmp = null;
            }
        }

        @Override
        public void flush() throws IOException {
            this.bout.flush();
        }

        /**
         * True only while the body is in memory and at least one byte was written; an empty body
         * gives false.
         */
        public boolean isBufferMem() {
            return ((this.memTmp != null) && this.memTmp.size() > 0);
        }

        /**
         * True if a spill file exists or the memory buffer holds data; false for an empty body.
         */
        public boolean hasBuffer() {
            return ((this.tmp != null) && this.tmp.exists())
                    || this.isBufferMem();
        }

        /**
         * Flush and close first so that every byte is on disk before the file is handed out;
         * returns null if the body never spilled.
         */
        public File getBufferFile() throws IOException {
            this.flush();
            this.close();
            return this.tmp;
        }

        /**
         * Returns a copy of the captured bytes, or null once the body has moved to a file.
         */
        public byte[] getBufferMem() throws IOException {
            this.flush();
            this.close();
            return (this.memTmp != null) ? this.memTmp.toByteArray() : null;
        }

        @Override
        public void write(final byte[] b) throws IOException {
            // Each write is flushed and followed by a size check, so the spill can happen after
            // any single call.
            this.bout.write(b);
            this.bout.flush();
            this.checkMemTemp();
        }

        /**
         * Moves the in-memory buffer to a temporary file once it grows
         * beyond MAXSIZE.
         */
        private void checkMemTemp() {
            // The memTmp null check makes the spill happen at most once; after it, memTmp is null
            // and this block is skipped.
            if ((this.memTmp != null)
                    && (this.memTmp.size() > OutputStreamWrapper.MAXSIZE)) {
                try {
                    // createTempFile already creates an empty file, so the following createNewFile
                    // finds it and leaves it as is.
                    this.tmp = File.createTempFile("temp", ".stream");
                    this.tmp.createNewFile();
                    this.tmp.deleteOnExit();
                    // bout is switched before copying so that, if the copy fails, the handler can
                    // tell a file stream was opened and close it.
                    this.bout = new FileOutputStream(this.tmp);
                    // The bytes gathered in memory so far become the start of the file, keeping
                    // the body in write order.
                    this.bout.write(this.memTmp.toByteArray());
                    this.memTmp = null;
                } catch (final Exception ignore) {
                    // No file could take the body, so it stays in memory.
                    try {
                        // If the failure came before the switch, bout is still memTmp and closing
                        // it does nothing.
                        this.bout.close();
                    } catch (final IOException e) {
                    }
                    // memTmp is still set here, so writing carries on in memory and the spill is
                    // retried on the next write.
                    this.bout = this.memTmp;
                    if (this.tmp != null) {
                        this.tmp.delete();
                        this.tmp = null;
                    }
                }
            }
        }

        @Override
        public void write(final byte[] b, final int off, final int len)
                throws IOException {
            this.bout.write(b, off, len);
            this.bout.flush();
            this.checkMemTemp();
        }

        @Override
        public void write(final int b) throws IOException {
            this.bout.write(b);
            this.bout.flush();
            this.checkMemTemp();
        }
    }

    /**
     * Each entry is {name, Long}. Both add and set calls append, so setting the same name twice
     * leaves two entries in call order.
     */
    private final List<Object[]> listDateheader = new ArrayList<Object[]>();

    /**
     * Each entry is {name, value} for string headers, appended by both addHeader and setHeader.
     */
    private final List<Object[]> listheader = new ArrayList<Object[]>();

    /**
     * Each entry is {name, Integer}, appended by both addIntHeader and setIntHeader.
     */
    private final List<Object[]> listIntheader = new ArrayList<Object[]>();

    /**
     * Writer over sout, made by getWriter; its pending characters reach the buffer only when it is
     * flushed.
     */
    PrintWriter pout;

    /**
     * The wrapped response; setResponse keeps it equal to the one held by the superclass.
     */
    HttpServletResponse response;

    /**
     * Null until a body stream or writer is requested; reset and resetBuffer set it back to null.
     */
    OutputStreamWrapper sout;

    /**
     * The last code passed to setStatus or sendError; 200 until one of them is called.
     */
    private int status = HttpServletResponse.SC_OK;

    public CCacheHttpResponse(final HttpServletResponse response) {
        super(response);
        this.response = response;
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#addCookie(javax.servlet.http.Cookie)
     */
    @Override
    public void addCookie(final Cookie cookie) {
        // Cookies are not recorded, only passed to the wrapped response.
        this.response.addCookie(cookie);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#addDateHeader(java.lang.String,
     *      long)
     */
    @Override
    public void addDateHeader(final String name, final long value) {
        this.listDateheader.add(new Object[] { name, new Long(value) });
        this.response.addDateHeader(name, value);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#addHeader(java.lang.String,
     *      java.lang.String)
     */
    @Override
    public void addHeader(final String name, final String value) {
        this.listheader.add(new Object[] { name, value });
        this.response.addHeader(name, value);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#addIntHeader(java.lang.String,
     *      int)
     */
    @Override
    public void addIntHeader(final String name, final int value) {
        this.listIntheader.add(new Object[] { name, new Integer(value) });
        this.response.addIntHeader(name, value);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#containsHeader(java.lang.String)
     */
    @Override
    public boolean containsHeader(final String name) {
        return this.response.containsHeader(name);
    }

    /**
     * getBufferFile flushes and closes the stream before the delete, so an open file handle does
     * not block it. A memory buffer is left as is, and errors are ignored.
     */
    public void deleteCache() {
        if (this.sout != null) {
            try {
                if (this.sout.getBufferFile() != null) {
                    this.sout.getBufferFile().delete();
                }
            } catch (final Exception ignore) {
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#encodeRedirectUrl(java.lang.String)
     */
    @Override
    public String encodeRedirectUrl(final String url) {
        // Both spellings delegate to the wrapped encodeRedirectURL, so they always agree.
        return this.response.encodeRedirectURL(url);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#encodeRedirectURL(java.lang.String)
     */
    @Override
    public String encodeRedirectURL(final String url) {
        return this.response.encodeRedirectURL(url);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#encodeUrl(java.lang.String)
     */
    @Override
    public String encodeUrl(final String url) {
        return this.response.encodeURL(url);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#encodeURL(java.lang.String)
     */
    @Override
    public String encodeURL(final String url) {
        return this.response.encodeURL(url);
    }

    /**
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // Equal to itself or to anything the wrapped response counts as equal; hashCode also
        // delegates, so the two stay consistent.
        return obj == this || this.response.equals(obj);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#flushBuffer()
     */
    @Override
    public void flushBuffer() throws IOException {
        // Only the wrapped response is flushed; the captured body is not sent to it.
        this.response.flushBuffer();
    }

    /**
     * The writer is flushed so that text still held in it counts. With no body stream ever
     * requested the answer is false.
     */
    public boolean hasBuffer() throws IOException {
        if (this.sout == null) {
            return false;
        }

        this.sout.flush();

        if (this.pout != null) {
            this.pout.flush();
        }

        return this.sout.hasBuffer();
    }

    public boolean isBufferMem() throws IOException {
        if (this.sout == null) {
            return false;
        }

        this.sout.flush();

        if (this.pout != null) {
            this.pout.flush();
        }

        return this.sout.isBufferMem();
    }

    /**
     * The writer is flushed before the stream is closed so that its encoded text reaches the
     * buffer. A close error is ignored because getBufferFile flushes and closes again.
     */
    public File getBufferFile() throws IOException {
        if (this.sout == null) {
            return null;
        }

        if (this.pout != null) {
            this.pout.flush();
        }

        try {
            this.sout.close();
        } catch (final IOException ignore) {
        }

        return this.sout.getBufferFile();
    }

    /**
     * Same order as getBufferFile: writer flushed, stream closed, then the bytes read. Returns
     * null if nothing was requested or the body spilled to a file.
     */
    public byte[] getBufferMem() throws IOException {
        if (this.sout == null) {
            return null;
        }

        if (this.pout != null) {
            this.pout.flush();
        }

        try {
            this.sout.close();
        } catch (final IOException ignore) {
        }

        return this.sout.getBufferMem();
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#getBufferSize()
     */
    @Override
    public int getBufferSize() {
        return this.response.getBufferSize();
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#getCharacterEncoding()
     */
    @Override
    public String getCharacterEncoding() {
        // A charset set on this wrapper wins; otherwise the wrapped response decides. getWriter
        // reads this once, so the charset must be set before the first getWriter call to take
        // effect.
        if (this.charset != null) {
            return this.charset;
        }

        return this.response.getCharacterEncoding();
    }

    /**
     * Getter of listDateheader
     *
     * @return listDateheader list
     */
    public final List<Object[]> getListDateheader() {
        return this.listDateheader;
    }

    /**
     * Getter of listheader
     *
     * @return listheader list
     */
    public final List<Object[]> getListheader() {
        return this.listheader;
    }

    /**
     * Getter of listIntheader
     *
     * @return listIntheader list
     */
    public final List<Object[]> getListIntheader() {
        return this.listIntheader;
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#getLocale()
     */
    @Override
    public Locale getLocale() {
        return this.response.getLocale();
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#getOutputStream()
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Every call returns the same instance, so stream and writer output share one buffer.
        // Nothing written here reaches the wrapped response's own stream.
        if (this.sout == null) {
            this.sout = new OutputStreamWrapper();
        }

        return this.sout;
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#getResponse()
     */
    @Override
    public ServletResponse getResponse() {
        return this.response;
    }

    /**
     * Getter of status
     *
     * @return status attribute
     */
    public final int getStatus() {
        return this.status;
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#getWriter()
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        if (this.pout == null) {
            // The writer's encoding is fixed when it is created, and later setCharacterEncoding
            // calls do not change it.
            this.pout = new PrintWriter(new OutputStreamWriter(
                    this.getOutputStream(), this.getCharacterEncoding()));
        }

        return this.pout;
    }

    /**
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return this.response.hashCode();
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#isCommitted()
     */
    @Override
    public boolean isCommitted() {
        return this.response.isCommitted();
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#reset()
     */
    @Override
    public void reset() {
        // Buffers are dropped, a spilled file closed and deleted. Recorded header lists, status,
        // content type and length are kept.
        this.response.reset();
        // deleteCache needs sout, so it runs before the fields are cleared. The next
        // getOutputStream starts a fresh memory buffer.
        this.deleteCache();
        this.sout = null;
        this.pout = null;
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#resetBuffer()
     */
    @Override
    public void resetBuffer() {
        // Same cleanup as reset, but the wrapped response only clears its buffer and keeps its
        // headers and status.
        this.response.resetBuffer();
        this.deleteCache();
        this.sout = null;
        this.pout = null;
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#sendError(int)
     */
    @Override
    public void sendError(final int statusCode) throws IOException {
        // The code is recorded so getStatus reports errors as well as plain statuses.
        this.status = statusCode;
        this.response.sendError(statusCode);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#sendError(int,
     *      java.lang.String)
     */
    @Override
    public void sendError(final int statusCode, final String message)
            throws IOException {
        this.status = statusCode;
        this.response.sendError(statusCode, message);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#sendRedirect(java.lang.String)
     */
    @Override
    public void sendRedirect(final String location) throws IOException {
        // A redirect is not recorded, so getStatus keeps its earlier value.
        this.response.sendRedirect(location);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#setBufferSize(int)
     */
    @Override
    public void setBufferSize(final int size) {
        this.response.setBufferSize(size);
    }

    /**
     * Holds only what setContentLength was given, not the size of the captured body; 0 until it is
     * set.
     */
    private int contentLength = 0;

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#setContentLength(int)
     */
    @Override
    public void setContentLength(final int length) {
        this.contentLength = length;
        this.response.setContentLength(length);
    }

    /**
     * Null until setContentType is called; getContentType returns it.
     */
    private String contentType = null;

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#setContentType(java.lang.String)
     */
    @Override
    public void setContentType(final String type) {
        this.contentType = type;
        this.response.setContentType(type);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#setDateHeader(java.lang.String,
     *      long)
     */
    @Override
    public void setDateHeader(final String name, final long value) {
        this.listDateheader.add(new Object[] { name, new Long(value) });
        this.response.setDateHeader(name, value);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#setHeader(java.lang.String,
     *      java.lang.String)
     */
    @Override
    public void setHeader(final String name, final String value) {
        this.listheader.add(new Object[] { name, value });
        this.response.setHeader(name, value);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#setIntHeader(java.lang.String,
     *      int)
     */
    @Override
    public void setIntHeader(final String name, final int value) {
        this.listIntheader.add(new Object[] { name, new Integer(value) });
        this.response.setIntHeader(name, value);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#setLocale(java.util.Locale)
     */
    @Override
    public void setLocale(final Locale locale) {
        this.response.setLocale(locale);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#setResponse(javax.servlet.ServletResponse)
     */
    @Override
    public void setResponse(final ServletResponse servletResponse) {
        // The field is updated along with the superclass so that every delegating method targets
        // the new response.
        super.setResponse(servletResponse);
        this.response = (HttpServletResponse) servletResponse;
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#setStatus(int)
     */
    @Override
    public void setStatus(final int statusCode) {
        this.status = statusCode;
        this.response.setStatus(statusCode);
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponse#setStatus(int,
     *      java.lang.String)
     */
    @Override
    public void setStatus(final int statusCode, final String message) {
        // The code is recorded and forwarded; the message is not passed on.
        this.status = statusCode;
        this.response.setStatus(statusCode);
    }

    /**
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.response.toString();
    }

    public int getContentLength() {
        return this.contentLength;
    }

    public String getContentType() {
        return this.contentType;
    }

    /**
     * Null until setCharacterEncoding is called; while null, getCharacterEncoding asks the wrapped
     * response.
     */
    private String charset = null;

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.ServletResponseWrapper#setCharacterEncoding(java.lang.String)
     */
    @Override
    public void setCharacterEncoding(final String charset) {
        // Kept locally for getCharacterEncoding and passed through the superclass to the wrapped
        // response.
        this.charset = charset;
        super.setCharacterEncoding(charset);
    }

}
