/*
 * Wraps one repository folder handle as a Container, built from a folder URN or from an existing
 * handle plus display name. It limits both Query and ItemFinder searches to a one-element array
 * holding that handle, and reports the handle's URN as its own.
 */
package com.ibm.mashuphub.plugin.iice.model;

import com.venetica.vbr.client.ItemFinder;
import com.venetica.vbr.client.Query;
import com.venetica.vbr.client.RepoItemHandle;

class ContainerFolder extends Container{

	private RepoItemHandle folderHandle;

	/**
	 * Only the handle-and-name constructor sets a container name; this one leaves it unset.
	 */
	public ContainerFolder(String folderURN) {
		this.folderHandle = new RepoItemHandle(folderURN);
	}

	public ContainerFolder(RepoItemHandle folderHandle, String name) {
		this.folderHandle = folderHandle;
		this.setContainerName(name);
	}
	
	@Override
	public void setSearchContainerToQuery(Query query) {
		query.setSearchContainers(new RepoItemHandle[]{folderHandle});
	}

	@Override
	public void setSearchContainerToItemFinder(ItemFinder finder) {
		finder.setSearchContainers(new RepoItemHandle[]{folderHandle});
	}

	@Override
	public String getURN() {
		return this.folderHandle.getURN();
	}
	
	
}
