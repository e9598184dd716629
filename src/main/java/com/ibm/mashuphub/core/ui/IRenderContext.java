package com.ibm.mashuphub.core.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Where a view renders: the request, the response and the attributes the view passes on.
 */
public interface IRenderContext {

	public HttpServletRequest getRequest();

	public HttpServletResponse getResponse();

	public Map<String, Object> getAttributes();
}
