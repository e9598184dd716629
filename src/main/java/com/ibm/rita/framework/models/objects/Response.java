package com.ibm.rita.framework.models.objects;

/**
 * The answer of one InternalControllerEngine call: an XML document, or JSON or CSV text when the
 * call asked for that format.
 */
public class Response {

	private String body;

	public Response(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
