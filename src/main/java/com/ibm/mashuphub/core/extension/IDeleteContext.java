package com.ibm.mashuphub.core.extension;

/**
 * The context of a delete call.
 */
public interface IDeleteContext extends ICollectionContext {

	public String getId();
}
