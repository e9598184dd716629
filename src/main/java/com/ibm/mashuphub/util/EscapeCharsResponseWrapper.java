package com.ibm.mashuphub.util;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response that keeps what is written to it, so the caller can escape it before it goes to
 * the real response.
 */
public class EscapeCharsResponseWrapper extends HttpServletResponseWrapper {

	private final CharArrayWriter buffer = new CharArrayWriter();
	private final PrintWriter writer = new PrintWriter(buffer);
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public EscapeCharsResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	public PrintWriter getWriter() {
		return writer;
	}

	public ServletOutputStream getOutputStream() {
		return new ServletOutputStream() {
			public void write(int b) {
				bytes.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
	}

	public void flushBuffer() {
		writer.flush();
	}

	/**
	 * Returns what was written.
	 */
	public char[] toCharArray() {
		writer.write(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		bytes.reset();
		writer.flush();
		return buffer.toCharArray();
	}

	/**
	 * Writes text so that it fits in a JSON string: quote, backslash and slash are escaped,
	 * CR and LF become \r and \n.
	 */
	public static void writeForJSON(char[] text, Writer out) throws IOException {
		for (char c : text) {
			if (c == '"' || c == '\\' || c == '/') {
				out.write('\\');
				out.write(c);
			} else if (c == '\r') {
				out.write("\\r"); //$NON-NLS-1$
			} else if (c == '\n') {
				out.write("\\n"); //$NON-NLS-1$
			} else if (c < 0x20) {
				out.write(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
			} else {
				out.write(c);
			}
		}
	}
}
