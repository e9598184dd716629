package com.ibm.mashuphub.core.extension;

/**
 * What a collection tells the catalog about itself.
 */
public interface ICollectionMetaInfo {

	public String[] getCategories();

	public String getRequestName();

	public String getTitle();

	public String[] getSearchTypes();

	public String[] getSortings();
}
