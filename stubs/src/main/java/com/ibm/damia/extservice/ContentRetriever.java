/*
 * Stand-in for the mashup engine's (Damia) hook that fetches the content of a source URL; the
 * program that runs a mashup hands its own in.
 */
package com.ibm.damia.extservice;

import java.util.List;
import java.util.Map;

public interface ContentRetriever {

	String getName();

	/** GETs the URL; requestorIds lists the mashups that are already running this request. */
	byte[] getContent(Map<String, String> userContext, String url, int lifetime, List<String> requestorIds)
			throws DamiaExternalServiceException;

	/** POSTs postData to the URL. */
	byte[] getContent(Map<String, String> userContext, String url, String postData, int lifetime)
			throws DamiaExternalServiceException;

	/** Drops what was kept of the URL's content. */
	void release(String url);
}
