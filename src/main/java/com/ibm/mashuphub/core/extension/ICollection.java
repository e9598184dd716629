/*
 * Contract of a new-generation catalog collection: names for routing, its plug-in id and meta
 * info, and five actions that each write their result or error into the context passed.
 */
package com.ibm.mashuphub.core.extension;

/**
 * A collection of the Atom catalog served by a plug-in.
 */
public interface ICollection {

	public String getCollection();

	public String getSubCollection();

	public String getPluginId();

	public ICollectionMetaInfo getMetaInfo();

	public void create(ICreateContext context) throws CollectionException;

	public void update(IUpdateContext context) throws CollectionException;

	public void delete(IDeleteContext context) throws CollectionException;

	public void find(IFindContext context) throws CollectionException;

	public void findById(IFindByIdContext context) throws CollectionException;
}
