/*
 * Builds a request body from parameter values. Form-style parameters win: if any exist, the body
 * is their URL-encoded name=value pairs joined by '&' and the stored content is ignored; otherwise
 * the stored content is returned with each {name} placeholder replaced by its template-style
 * value.
 */
package com.ibm.mashuphub.plugin.rest.service;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpBodyTemplate implements Instantiatable, Serializable
{

	static final String copyright()
	{
		return "\n\nLicensed Materials - Property of Example Corp\n" +
			"Package: com.ibm.mashuphub\n" +
			"(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	
	private static Log log = LogFactory.getLog(HttpBodyTemplate.class);

	private String contentType = RestConstants.BODY_CONTENT_TYPE_DEFAULT;
	private String content = "";
	private String enc = RestConstants.BODY_ENCODING_DEFAULT;
	
	public HttpBodyTemplate()
	{
		this.contentType = RestConstants.BODY_CONTENT_TYPE_DEFAULT;
		this.content = "";
	}
	
	/**
	 * Null or empty arguments keep the defaults, form-urlencoded type and empty content.
	 */
	public HttpBodyTemplate(String contentType, String content)
	{
	
		if (contentType != null && !"".equals(contentType))
		{
			this.contentType = contentType;
		}
		
		if (content != null && !"".equals(content))
		{
			this.content = content;
		}
		
	}
	
	public String getContentType()
	{
	
		return (contentType);
		
	}
	
	public String getContent()
	{
	
		return (content);
		
	}

	public String instantiate(ParameterValueList parameters)
		throws UnsupportedEncodingException
	{
		String newQueryStr = "";
		
		boolean first = true;
		
		for (Parameter parameter : parameters.getParameterValue().keySet())
		{
			if (RestConstants.STYLE_FORM.equalsIgnoreCase(parameter.getStyle()))
			{
				// Pairs follow the map's key order; for form values a="x y" and b="1&2" the result
				// is a=x+y&b=1%262.
				newQueryStr = newQueryStr
					+ ((first)? "" : "&")
					+ URLEncoder.encode(parameter.getName(), enc) + "="
					+ URLEncoder.encode(parameters.getParameterValue().get(parameter), enc);

				first = false;
			}
		}
		
		// Each pair contains '=', so the string is empty only when no form-style parameter exists.
		if ("".equals(newQueryStr))
		{
			String newContent = content;

			for (Parameter parameter : parameters.getParameterValue().keySet())
			{
				if (RestConstants.STYLE_TEMPLATE.equalsIgnoreCase(parameter.getStyle()))
				{
					// Values are inserted raw here, without the URL encoding that form pairs get.
					newContent = Util.replace(newContent, "\\{" + parameter.getName() + "\\}",
								parameters.getParameterValue().get(parameter) );
				}
			}
			
			return (newContent);
		}
		else
		{
			return (newQueryStr);
		}
	}
	
}
