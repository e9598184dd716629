package com.ibm.mashuphub.atom;

import org.apache.abdera.protocol.server.RequestContext;

/**
 * The parts of a catalog request's path: <code>&lt;context&gt;/client/atom/&lt;collection&gt;[/&lt;id&gt;]</code>.
 */
public class Parameters {

	/** the path of the catalog below the application */
	public static final String ATOM_PATH = "/client/atom/"; //$NON-NLS-1$

	private final String collection;
	private final String id;

	private Parameters(String collection, String id) {
		this.collection = collection;
		this.id = id;
	}

	/**
	 * @return the collection and entry id the request's path names
	 */
	public static Parameters parameters(RequestContext rc) {
		String path = rc.getTargetPath();
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		int start = path.indexOf(ATOM_PATH);
		path = start >= 0 ? path.substring(start + ATOM_PATH.length()) : path.replaceFirst("^/+", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String[] parts = path.split("/"); //$NON-NLS-1$
		String collection = parts.length > 0 && parts[0].length() > 0 ? parts[0] : null;
		String id = parts.length > 1 && parts[1].length() > 0 ? parts[1] : null;
		return new Parameters(collection, id);
	}

	/**
	 * @return the URI of an entry of the collection
	 */
	public static String createEntryURI(RequestContext rc, String collection, String id) {
		String contextPath = rc == null || rc.getContextPath() == null ? "" : rc.getContextPath(); //$NON-NLS-1$
		return contextPath + ATOM_PATH + collection + "/" + id; //$NON-NLS-1$
	}

	public String getCollection() {
		return collection;
	}

	public String getId() {
		return id;
	}
}
