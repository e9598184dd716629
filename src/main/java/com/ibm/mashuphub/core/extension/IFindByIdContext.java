package com.ibm.mashuphub.core.extension;

import com.ibm.mashuphub.core.atom.document.XMLDocument;

/**
 * The context of a look-up of one entry.
 */
public interface IFindByIdContext extends ICollectionContext {

	public String getId();

	public XMLDocument getXMLDocument();
}
