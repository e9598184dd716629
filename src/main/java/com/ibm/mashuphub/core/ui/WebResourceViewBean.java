package com.ibm.mashuphub.core.ui;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * A view bean rendered by the web resource (JSP) its view path names. The attributes go along
 * as request attributes.
 */
public abstract class WebResourceViewBean extends ViewBean {

	public void render(IRenderContext context) throws ServletException, IOException {
		HttpServletRequest request = context.getRequest();
		Map<String, Object> attributes = context.getAttributes();
		if (attributes != null) {
			for (Map.Entry<String, Object> e : attributes.entrySet()) {
				request.setAttribute(e.getKey(), e.getValue());
			}
		}
		request.getRequestDispatcher(getViewPath()).include(request, context.getResponse());
	}
}
