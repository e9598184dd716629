package com.ibm.mashuphub.atom;

import org.apache.abdera.model.Entry;
import org.apache.abdera.protocol.server.RequestContext;

/**
 * The request creating an entry in an old-generation catalog collection, with the Atom entry it
 * posted.
 */
public class CreateContext extends AbderaContext {

	private final Entry inputEntry;

	public CreateContext(RequestContext request, Entry inputEntry) {
		super(request);
		this.inputEntry = inputEntry;
	}

	public Entry getInputEntry() {
		return inputEntry;
	}
}
