package com.ibm.mashuphub.plugin.iice.model;

import com.venetica.vbr.client.ItemClass;
import com.venetica.vbr.client.ItemFinder;
import com.venetica.vbr.client.Query;

/**
 * 
 * A container representing a repository item type
 * 
 * <p>
 * use this container if you know the item type you are looking for. <br>
 * of course this option will not be available or robust to all types of
 * repository
 * 
 */
class ContainerItemTypeOnly extends Container {

	/**
	 * URNs of this container are this prefix followed by the raw item type. For example,
	 * "it:/Document" maps to item type "Document", and getURN() rebuilds the same string.
	 */
	private static final String ITEM_TYPE_URN_PREFIX = "it:/";

	public static ContainerItemTypeOnly createUsingItemType(String itemType) {
		return new ContainerItemTypeOnly(itemType);
	}

	public static ContainerItemTypeOnly createUsingItemType(String itemType,
			ItemClass itemClass) {
		return new ContainerItemTypeOnly(itemType, itemClass);
	}

	/**
	 * The prefix is cut off without checking it, so callers must test isItemType() first.
	 */
	public static ContainerItemTypeOnly createUsingURN(String itemTypeURN) {
		return new ContainerItemTypeOnly(itemTypeURN
				.substring(ITEM_TYPE_URN_PREFIX.length()));
	}

	public static boolean isItemType(String containerURN) {
		return containerURN.startsWith(ITEM_TYPE_URN_PREFIX);
	}

	private String itemType;

	private ContainerItemTypeOnly(String itemType) {
		super();
		this.itemType = itemType;
		setContainerName(this.itemType);
	}

	/**
	 * The display name comes from the item class description, while the URN and the query still
	 * use itemType.
	 */
	private ContainerItemTypeOnly(String itemType, ItemClass itemClass) {
		super();
		this.itemType = itemType;
		setContainerName(itemClass.getDescription());
	}

	@Override
	public void setSearchContainerToQuery(Query query) {
		query.setSearchItemClass(itemType);
	}

	/**
	 * Only Query-based searches can take an item type as their container.
	 */
	@Override
	public void setSearchContainerToItemFinder(ItemFinder finder) {
		throw new UnsupportedOperationException(
				"cannot use itemType as search container of ItemFinder");
	}

	@Override
	public String getURN() {
		return ITEM_TYPE_URN_PREFIX + itemType;
	}

	public String getItemClassName() {
		return itemType;
	}

}
