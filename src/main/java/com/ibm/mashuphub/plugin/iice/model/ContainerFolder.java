/*
 * Wraps a repository item handle for a real folder and points queries and item finders at that
 * single folder. The URN-only constructor sets no name, so getName returns the handle's URN; the
 * two-argument constructor stores the given display name.
 */
package com.ibm.mashuphub.plugin.iice.model;

import com.venetica.vbr.client.ItemFinder;
import com.venetica.vbr.client.Query;
import com.venetica.vbr.client.RepoItemHandle;

class ContainerFolder extends Container {
	
	private RepoItemHandle folderHandle;	
	
	public ContainerFolder(String folderURN)
	{
		this.folderHandle = new RepoItemHandle(folderURN);
	}
	
	public ContainerFolder(RepoItemHandle folderHandle, String name)
	{
		this.folderHandle = folderHandle;
		setContainerName(name);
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
		return folderHandle.getURN();
	}

	protected RepoItemHandle getFolderHandle()
	{
		return this.folderHandle;
	}
	
}
