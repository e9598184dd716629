package com.ibm.mashuphub.core.extension;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The HTTP request a plug-in is called for.
 */
public interface IRequestContext {

	/** Returns the action of the request path, such as <code>editor</code> or <code>generate</code>. */
	public String getAction();

	public String getBaseUrl();

	public String getContextPath();

	public String getEntryId();

	public String getHTTPMethod();

	public Locale getLocale();

	public String getParameter(String name);

	public String getParameter(String name, String defaultValue);

	public Map<String, String> getParameters();

	/** Returns the servlet request, or <code>null</code> for a request made inside the hub. */
	public HttpServletRequest getRequest();

	public String getRequestURI();

	public String getUserAgent();

	public String getUsername();
}
