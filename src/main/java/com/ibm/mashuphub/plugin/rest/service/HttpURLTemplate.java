/*
 * Builds a request URL from a URL template and parameter values. Query-style parameters are
 * URL-encoded and appended as a query string, then template-style values, also URL-encoded,
 * replace {name} placeholders anywhere in the result.
 */
package com.ibm.mashuphub.plugin.rest.service;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpURLTemplate implements Instantiatable, Serializable
{
	static final String copyright()
	{
		return "\n\nLicensed Materials - Property of Example Corp\n" +
			"Package: com.ibm.mashuphub\n" +
			"(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static Log log = LogFactory.getLog(HttpURLTemplate.class);
	
	private String value = "";
	private String enc = RestConstants.URL_ENCODING_DEFAULT;
	
	public HttpURLTemplate(String value)
	{
	
		this.value = value;
		
	}
	
	public String getValue()
	{
	
		return (value);
		
	}
	
	public String instantiate(ParameterValueList parameters)
		throws UnsupportedEncodingException
	{
		String newQueryStr = "";
		
		boolean first = true;
		
		for (Parameter parameter : parameters.getParameterValue().keySet())
		{
			if (RestConstants.STYLE_QUERY.equalsIgnoreCase(parameter.getStyle()))
			{
				// For q="a b" and r="1" this gives q=a+b&r=1, in the map's key order.
				newQueryStr += ((first)? "" : "&")
					+ URLEncoder.encode(parameter.getName(), enc) + "="
					+ URLEncoder.encode(parameters.getParameterValue().get(parameter), enc);

				first = false;
			}
		}
		
		String newValue = "";
		
		if ("".equals(newQueryStr))
		{
			newValue = value;
		}
		else if (value.contains("?"))
		{
			newValue = value + "&" + newQueryStr;
		}
		else
		{
			newValue = value + "?" + newQueryStr;
		}
		
		// Substitution runs after the query is appended; braces in query values are already
		// encoded as %7B and %7D, so they cannot form new placeholders, and for id="7/8" the slash
		// becomes %2F.
		for (Parameter parameter : parameters.getParameterValue().keySet())
		{
			if (RestConstants.STYLE_TEMPLATE.equalsIgnoreCase(parameter.getStyle()))
			{
				newValue = Util.replace(newValue, "\\{" + parameter.getName() + "\\}", 
							URLEncoder.encode(parameters.getParameterValue().get(parameter), enc) );
			}
		}
		
		return (newValue);
	}
	
}
