/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a folder of the repository's folder tree. Its item class is its own name: the items it holds
 * are of that class.
 */
package com.venetica.vbr.client;

import java.io.File;

public class Folder extends RepoItem {

	Folder(Repository repository, File file, String itemID) {
		super(repository, file, itemID);
	}

	public String getItemClassName() {
		return getName();
	}
}
