/*
 * Represents an item type rather than a folder, stored as the bare type name and shown as a URN
 * with the "it:/" prefix. Queries are scoped by item class, while scoping an ItemFinder throws
 * UnsupportedOperationException.
 */
package com.ibm.mashuphub.plugin.iice.model;

import com.venetica.vbr.client.ItemFinder;
import com.venetica.vbr.client.Query;

class ContainerItemTypeOnly extends Container{

	private static final String ITEM_TYPE_URN_PREFIX = "it:/";
	private String itemType;

	public static ContainerItemTypeOnly createUsingItemType(String itemType){
		return new ContainerItemTypeOnly(itemType);
	}
	public static ContainerItemTypeOnly createUsingURN(String itemTypeURN){
		// Assumes the prefix is present, which isItemType can check: "it:/Invoice" gives type
		// "Invoice", and getURN rebuilds "it:/Invoice" from it.
		return new ContainerItemTypeOnly(itemTypeURN.substring(ITEM_TYPE_URN_PREFIX.length()));
	}

	public static boolean isItemType(String containerURN){
		return containerURN.startsWith(ITEM_TYPE_URN_PREFIX);
	}

	private ContainerItemTypeOnly(String itemType) {
		this.itemType = itemType;
		this.setContainerName(this.itemType);
	}

	@Override
	public void setSearchContainerToQuery(Query query) {
		query.setSearchItemClass(itemType);
	}

	@Override
	public void setSearchContainerToItemFinder(ItemFinder finder) {
		throw new UnsupportedOperationException("cannot use itemType as search container of ItemFinder");
	}

	@Override
	public String getURN() {
		return ITEM_TYPE_URN_PREFIX + itemType;
	}

}
