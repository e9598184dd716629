package com.ibm.mashuphub.atom;

import org.apache.abdera.protocol.server.RequestContext;

/**
 * The request an old-generation catalog collection ({@link CollectionPlugin}) works on.
 */
public class AbderaContext {

	private final RequestContext request;

	public AbderaContext(RequestContext request) {
		this.request = request;
	}

	public RequestContext getRequest() {
		return request;
	}
}
