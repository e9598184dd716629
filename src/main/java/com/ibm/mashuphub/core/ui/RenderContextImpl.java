/*
 * Bundles one request's servlet request, response and attribute map into a single render context.
 * The constructor keeps the three references as given, and each getter hands back the same object,
 * with no copying and no null checks, so later changes to the map show through getAttributes.
 */
package com.ibm.mashuphub.core.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The render context of a servlet request.
 */
public class RenderContextImpl implements IRenderContext {

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final Map<String, Object> attributes;

	public RenderContextImpl(HttpServletRequest request, HttpServletResponse response, Map<String, Object> attributes) {
		this.request = request;
		this.response = response;
		this.attributes = attributes;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
