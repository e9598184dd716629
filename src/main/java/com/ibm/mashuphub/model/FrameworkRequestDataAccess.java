package com.ibm.mashuphub.model;

/**
 * What the framework may do to a request's data that plug-ins may not.
 */
public final class FrameworkRequestDataAccess {

	private FrameworkRequestDataAccess() {
	}

	/**
	 * Drops what the request data holds (parameters, resources, uploads) so its memory can be
	 * reclaimed.
	 * @param rdata the request data, or <code>null</code>.
	 */
	public static void destroy(RequestData rdata) {
		if (rdata != null) {
			rdata.clear();
		}
	}
}
