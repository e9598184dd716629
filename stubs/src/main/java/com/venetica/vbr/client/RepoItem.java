/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * an item of a repository (a content item or a folder).
 */
package com.venetica.vbr.client;

import java.io.File;

public abstract class RepoItem {

	final Repository repository;
	final File file;
	final String itemID;

	RepoItem(Repository repository, File file, String itemID) {
		this.repository = repository;
		this.file = file;
		this.itemID = itemID;
	}

	public String getName() {
		return itemID.length() == 0 ? repository.getBridgeConfig().getName() : file.getName();
	}
}
