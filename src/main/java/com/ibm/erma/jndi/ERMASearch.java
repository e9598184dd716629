/*
 * Walks an ERMA search result handle by index and turns each entry into a JNDI SearchResult. The
 * constructor reads the entry count from the wrapper once. next() fetches the name and {name,
 * value} pairs of the entry at the current index, builds attributes through createAttributes, then
 * advances. hasMore, hasMoreElements and next share the index and count state. close hands the
 * handle back to the wrapper to free it.
 */
package com.ibm.erma.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

/**
 * The entries of an ERMA search result, one SearchResult each.
 */
public class ERMASearch implements NamingEnumeration<SearchResult> {
	protected ERMAWrapper ermaWrapper;
	/**
	 * The wrapper's handle for the result, passed back on every fetch and on close.
	 */
	protected long result;
	protected boolean detailedLogging;
	private int index = 0;
	private int count;

	public ERMASearch(ERMAWrapper ermaWrapper, long result, boolean detailedLogging) {
		this.ermaWrapper = ermaWrapper;
		this.result = result;
		this.detailedLogging = detailedLogging;
		// The count is read only here, so entries the result gains later are not seen.
		count = ermaWrapper.getResultCount(result);
	}

	public boolean hasMore() throws NamingException {
		return index < count;
	}

	public SearchResult next() throws NamingException {
		// Past the end this throws NoSuchElementException; for example, with a count of 2 the
		// third call fails.
		if (index >= count) {
			throw new NoSuchElementException();
		}
		String name = ermaWrapper.getResultName(result, index);
		Attributes attrs = createAttributes(ermaWrapper.getResultAttributes(result, index));
		// The index advances only after both fetches return, so an exception from them leaves the
		// same entry next in line.
		index++;
		if (detailedLogging) {
			Logger.getInstance().logText(Level.DEBUG_MAX, this, "next", name + ": " + attrs);
		}
		return new SearchResult(name, null, attrs, false);
	}

	/**
	 * Builds the attributes of an entry from its {name, value} pairs; a name that comes again adds
	 * a value.
	 */
	protected Attributes createAttributes(String[][] values) {
		// With true, attribute names are looked up ignoring case, so "cn" and "CN" pairs merge
		// into one attribute in addValue.
		Attributes attrs = new BasicAttributes(true);
		for (int i = 0; i < values.length; i++) {
			addValue(attrs, values[i][0], values[i][1]);
		}
		return attrs;
	}

	protected void addValue(Attributes attrs, String name, String value) {
		Attribute attr = attrs.get(name);
		if (attr == null) {
			// An ordered BasicAttribute keeps its values in arrival order and allows duplicate
			// values.
			attr = new BasicAttribute(name, true);
			attrs.put(attr);
		}
		attr.add(value);
	}

	public boolean hasMoreElements() {
		return index < count;
	}

	public SearchResult nextElement() {
		try {
			return next();
		}
		catch (NamingException e) {
			// Converts a NamingException into the unchecked exception that Enumeration permits,
			// keeping only its message.
			throw new NoSuchElementException(e.getMessage());
		}
	}

	public void close() throws NamingException {
		ermaWrapper.freeResult(result);
	}
}
