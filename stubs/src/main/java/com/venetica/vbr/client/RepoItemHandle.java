/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * the handle of an item, by its URN "content:/<path>" or "folder:/<path>", the path being the
 * item's place under the repository's root folder ("folder:/" is the root).
 */
package com.venetica.vbr.client;

public class RepoItemHandle {

	static final String CONTENT = "content:/"; //$NON-NLS-1$
	static final String FOLDER = "folder:/"; //$NON-NLS-1$

	private final String urn;

	public RepoItemHandle(String urn) {
		this.urn = urn;
	}

	public String getURN() {
		return urn;
	}

	/** The path of the item under the repository's root, "" for the root. */
	public String getItemID() {
		int i = urn.indexOf(":/"); //$NON-NLS-1$
		return i < 0 ? urn : urn.substring(i + 2);
	}

	/** 1 for a content item, 2 for a folder, 0 for a URN of neither kind. */
	public int getItemType() {
		return urn.startsWith(CONTENT) ? 1 : urn.startsWith(FOLDER) ? 2 : 0;
	}

	public String getItemTypeString() {
		return new String[] { "Unknown", "Content", "Folder" }[getItemType()]; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String toString() {
		return urn;
	}
}
