package com.ibm.mashuphub.util.feed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Writes tabular data (rows of columns) as an Atom feed: one entry a row, whose content is
 * <code>&lt;row&gt;&lt;column name&gt;value&lt;/column name&gt;...&lt;/row&gt;</code>.
 */
public class BaseFeedWriter {

	private static final String ATOM_NS = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$

	private final Writer out;
	private final boolean skipEmptyRows;
	private final String updated;
	private String[] columnHeaders;

	/**
	 * @param out where the feed goes, as UTF-8.
	 * @param skipEmptyRows <code>true</code> to leave out rows whose values are all empty.
	 */
	public BaseFeedWriter(OutputStream out, boolean skipEmptyRows) {
		try {
			this.out = new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		this.skipEmptyRows = skipEmptyRows;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		this.updated = format.format(new Date());
	}

	/**
	 * Makes element names of column headers: characters a name cannot hold become '_', a name
	 * that does not start with a letter or '_' gets a leading '_', and a missing, empty or
	 * repeated header becomes <code>column&lt;n&gt;</code> (n counting from 1).
	 * @param headers the header texts, or <code>null</code>.
	 * @param start the first column, or -1 for 0.
	 * @param end the column after the last, or -1 for the length of <code>headers</code>.
	 * @return the names, at the same indexes as the headers.
	 */
	public static String[] initColumnNames(String[] headers, int start, int end) {
		if (start < 0) {
			start = 0;
		}
		if (end < 0) {
			end = headers != null ? headers.length : 0;
		}
		String[] names = new String[Math.max(end, headers != null ? headers.length : 0)];
		Set<String> used = new HashSet<String>();
		for (int i = start; i < end; i++) {
			String name = toElementName(headers != null && i < headers.length ? headers[i] : null, i);
			if (!used.add(name)) {
				name = "column" + (i + 1); //$NON-NLS-1$
				used.add(name);
			}
			names[i] = name;
		}
		return names;
	}

	private static String toElementName(String text, int index) {
		if (text == null || text.trim().length() == 0) {
			return "column" + (index + 1); //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder();
		for (char c : text.trim().toCharArray()) {
			sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
		}
		char first = sb.charAt(0);
		if (!Character.isLetter(first) && first != '_') {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

	/**
	 * Sets the column names rows are written with; a missing name is made from its index.
	 */
	public void setColumnHeaders(String[] headers) {
		this.columnHeaders = headers;
	}

	/**
	 * Starts the feed.
	 * @param id the feed id.
	 * @param title the feed title.
	 * @param link the feed's link.
	 * @param subtitle the feed's description.
	 */
	public void writeDefaultAtomElements(String id, String title, String link, String subtitle) throws IOException {
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		out.write("<feed xmlns=\"" + ATOM_NS + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
		element("id", id); //$NON-NLS-1$
		element("title", title); //$NON-NLS-1$
		element("subtitle", subtitle); //$NON-NLS-1$
		element("updated", updated); //$NON-NLS-1$
		out.write("<link href=\"" + escape(link) + "\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes one row, all values escaped.
	 * @return whether the row was written.
	 */
	public boolean writeFeedRow(String title, String author, int rowNum, String[] values, int start, int end) throws IOException {
		return writeFeedRow(title, author, rowNum, values, null, start, end);
	}

	/**
	 * Writes the values <code>start</code> to <code>end - 1</code> of one row as an entry.
	 * @param title the entry title.
	 * @param author the entry author.
	 * @param rowNum the row number, making the entry id.
	 * @param values the row.
	 * @param escape per column, whether the value is escaped (<code>false</code> for markup);
	 *   <code>null</code> escapes all.
	 * @return <code>false</code> if the row is empty and empty rows are left out.
	 */
	public boolean writeFeedRow(String title, String author, int rowNum, String[] values, boolean[] escape, int start, int end) throws IOException {
		if (values == null) {
			return false;
		}
		end = Math.min(end, values.length);
		if (skipEmptyRows) {
			boolean empty = true;
			for (int i = start; i < end && empty; i++) {
				empty = values[i] == null || values[i].trim().length() == 0;
			}
			if (empty) {
				return false;
			}
		}
		out.write("<entry>"); //$NON-NLS-1$
		element("id", "urn:row:" + rowNum); //$NON-NLS-1$ //$NON-NLS-2$
		element("title", title); //$NON-NLS-1$
		element("updated", updated); //$NON-NLS-1$
		out.write("<author>"); //$NON-NLS-1$
		element("name", author); //$NON-NLS-1$
		out.write("</author><content type=\"application/xml\"><row xmlns=\"\">"); //$NON-NLS-1$
		for (int i = start; i < end; i++) {
			String name = columnHeaders != null && i < columnHeaders.length && columnHeaders[i] != null
					? toElementName(columnHeaders[i], i) : toElementName(null, i);
			String value = values[i] != null ? values[i] : ""; //$NON-NLS-1$
			out.write("<" + name + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			out.write(escape == null || escape[i] ? escape(value) : value);
			out.write("</" + name + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		out.write("</row></content></entry>"); //$NON-NLS-1$
		return true;
	}

	/**
	 * Ends the feed and flushes it.
	 */
	public void finalizeFeed() throws IOException {
		out.write("</feed>"); //$NON-NLS-1$
		out.flush();
	}

	private void element(String name, String text) throws IOException {
		out.write("<" + name + ">" + escape(text) + "</" + name + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static String escape(String text) {
		if (text == null) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break; //$NON-NLS-1$
			case '>': sb.append("&gt;"); break; //$NON-NLS-1$
			case '&': sb.append("&amp;"); break; //$NON-NLS-1$
			case '"': sb.append("&quot;"); break; //$NON-NLS-1$
			default:
				if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
