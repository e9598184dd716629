package com.ibm.mashuphub.core.extension;

import com.ibm.mashuphub.core.atom.RequestEntry;
import com.ibm.mashuphub.core.atom.document.XMLDocument;

/**
 * The context of a create call: the posted entry and the document of the answer.
 */
public interface ICreateContext extends ICollectionContext {

	public RequestEntry getInputEntry();

	public XMLDocument getXMLDocument();
}
