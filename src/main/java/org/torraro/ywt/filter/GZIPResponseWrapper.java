package org.torraro.ywt.filter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Gzips the body. The gzip stream and the Content-Encoding header are set up on the first
 * getOutputStream or getWriter call, so a response without body stays unencoded. Content-Length
 * and Content-Encoding given by the servlet are ignored, the compressed length being unknown.
 */
public class GZIPResponseWrapper extends HttpServletResponseWrapper {

	private GZIPOutputStream gzip = null;

	private ServletOutputStream stream = null;

	private PrintWriter writer = null;

	public GZIPResponseWrapper(final HttpServletResponse response) {
		super(response);
	}

	/**
	 * Flushes what was written so far through the compressor (sync flush), then the response.
	 */
	@Override
	public void flushBuffer() throws IOException {
		if (this.writer != null) {
			this.writer.flush();
		}
		if (this.gzip != null) {
			this.gzip.flush();
		}
		super.flushBuffer();
	}

	/**
	 * Writes the gzip trailer; nothing may be written afterwards.
	 */
	public void finishResponse() throws IOException {
		if (this.writer != null) {
			this.writer.flush();
		}
		if (this.gzip != null) {
			this.gzip.finish();
		}
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (this.stream == null) {
			final ServletOutputStream out = super.getOutputStream();
			super.setHeader("Content-Encoding", "gzip");
			this.gzip = new GZIPOutputStream(out, true);
			this.stream = new ServletOutputStream() {
				public boolean isReady() {
					return out.isReady();
				}

				public void setWriteListener(final WriteListener listener) {
					out.setWriteListener(listener);
				}

				@Override
				public void write(final int b) throws IOException {
					GZIPResponseWrapper.this.gzip.write(b);
				}

				@Override
				public void write(final byte[] b, final int off, final int len)
						throws IOException {
					GZIPResponseWrapper.this.gzip.write(b, off, len);
				}

				@Override
				public void flush() throws IOException {
					GZIPResponseWrapper.this.gzip.flush();
				}
			};
		}
		return this.stream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (this.writer == null) {
			this.writer = new PrintWriter(new OutputStreamWriter(this
					.getOutputStream(), this.getCharacterEncoding()));
		}
		return this.writer;
	}

	/**
	 * A reset drops the gzip stream too; the next write starts a new one.
	 */
	@Override
	public void reset() {
		super.reset();
		this.gzip = null;
		this.stream = null;
		this.writer = null;
	}

	@Override
	public void resetBuffer() {
		super.resetBuffer();
		this.gzip = null;
		this.stream = null;
		this.writer = null;
	}

	@Override
	public void setContentLength(final int len) {
	}

	@Override
	public void setContentLengthLong(final long len) {
	}

	@Override
	public void setHeader(final String name, final String value) {
		if (!this.isIgnored(name)) {
			super.setHeader(name, value);
		}
	}

	@Override
	public void addHeader(final String name, final String value) {
		if (!this.isIgnored(name)) {
			super.addHeader(name, value);
		}
	}

	@Override
	public void setIntHeader(final String name, final int value) {
		if (!this.isIgnored(name)) {
			super.setIntHeader(name, value);
		}
	}

	@Override
	public void addIntHeader(final String name, final int value) {
		if (!this.isIgnored(name)) {
			super.addIntHeader(name, value);
		}
	}

	private boolean isIgnored(final String name) {
		return "Content-Length".equalsIgnoreCase(name)
				|| "Content-Encoding".equalsIgnoreCase(name);
	}

}
