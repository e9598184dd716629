/*
 * Fills in a header value template: each {name} placeholder in the value is replaced by the
 * matching template-style parameter value, while the header name is returned unchanged and other
 * parameter styles are ignored.
 */
package com.ibm.mashuphub.plugin.rest.service;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpHeaderTemplate implements Instantiatable
{

	static final String copyright()
	{
		return "\n\nLicensed Materials - Property of Example Corp\n" +
			"Package: com.ibm.mashuphub\n" +
			"(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static Log log = LogFactory.getLog(HttpHeaderTemplate.class);

	private String name = "";
	private String value = "";
	private String enc = RestConstants.HEADER_ENCODING_DEFAULT;
	
	public HttpHeaderTemplate(String name, String value)
	{
	
		this.name = name;
		this.value = value;
		
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getValue()
	{
		return this.value;
	}

	public String instantiate(ParameterValueList parameters)
		throws UnsupportedEncodingException
	{
		String newValue = value;
		
		for (Parameter parameter : parameters.getParameterValue().keySet())
		{
			if (RestConstants.STYLE_TEMPLATE.equalsIgnoreCase(parameter.getStyle()))
			{
				// MimeUtility.encodeText returns pure ASCII text as is and turns other text into
				// an RFC 2047 encoded-word using ISO-8859-1 and Base64 ("B"), so the header value
				// stays ASCII.
				newValue = Util.replace(newValue, "\\{" + parameter.getName() + "\\}",
					MimeUtility.encodeText(parameters.getParameterValue().get(parameter), enc, "B"));
			}
		}
		
		return newValue;
	}
	
}
