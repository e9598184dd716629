/*
 * Carries the parameter-to-value map that each template's instantiate reads.
 */
package com.ibm.mashuphub.plugin.rest.service;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParameterValueList
{
	static final String copyright()
	{
		return "\n\nLicensed Materials - Property of Example Corp\n" +
			"Package: com.ibm.mashuphub\n" +
			"(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	
	private static Log log = LogFactory.getLog(ParameterValueList.class);

	private Map<Parameter, String> parameterValue = null;
	
	
	
	/**
	 * Returns the same map the constructor received, not a copy; a null map makes instantiate
	 * throw NullPointerException at keySet.
	 */
	public Map<Parameter, String> getParameterValue()
	
	{
	
		return (parameterValue);
		
	}
	
	public ParameterValueList(Map<Parameter, String> parameterValue)
	{
	
		this.parameterValue = parameterValue;	
		
	}
	
}
