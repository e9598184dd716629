/*
 * Gives an update call the id of the entry to change, the posted entry, and the answer document.
 */
package com.ibm.mashuphub.core.extension;

import com.ibm.mashuphub.core.atom.RequestEntry;
import com.ibm.mashuphub.core.atom.document.XMLDocument;

/**
 * The context of an update call.
 */
public interface IUpdateContext extends ICollectionContext {

	public String getId();

	public RequestEntry getInputEntry();

	public XMLDocument getXMLDocument();
}
