/*
 * Single shared factory, reached through the public instance field, that picks a service parser by
 * service type.
 */
package com.ibm.mashuphub.plugin.rest.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParserFactory
{

	static String copyright()
	{
		return "\n\nLicensed Materials - Property of Example Corp\n" +
 			"Package: com.ibm.mashuphub\n" +
 			"(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\n" +
 			"US Government Users Restricted Rights - Use, duplication or\n" +
 			"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static Log log = LogFactory.getLog(ParserFactory.class);
	
	public static final ParserFactory instance = new ParserFactory();

	private ParserFactory()
	{}
	
	/**
	 * Only "REST", in any letter case, yields a new RestServiceParser on each call; other types
	 * throw RestException, and a null type throws NullPointerException from equalsIgnoreCase.
	 */
	public ServiceParser getParser(String serviceType) throws RestException
	{
		if (serviceType.equalsIgnoreCase(RestConstants.REST_SERVICE_TYPE))
			return new RestServiceParser();
		else
			throw new RestException("CDHFD1660E");
	}
}
