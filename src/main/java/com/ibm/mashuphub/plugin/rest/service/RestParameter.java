/*
 * Concrete parameter type for REST services that adds no behaviour of its own.
 */
package com.ibm.mashuphub.plugin.rest.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestParameter extends BaseParameter
{
	static String copyright()
	{
		return "\n\nLicensed Materials - Property of Example Corp\n" +
 			"Package: com.ibm.mashuphub\n" +
 			"(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\n" +
 			"US Government Users Restricted Rights - Use, duplication or\n" +
 			"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static Log log = LogFactory.getLog(RestParameter.class);
	
	/**
	 * Passes every argument on unchanged, so empty-value handling happens in BaseParameter.
	 */
	public RestParameter(String name, boolean required, String defaultValue, String description, String style)
	{
		super(name, required, defaultValue, description, style);
	}

}
