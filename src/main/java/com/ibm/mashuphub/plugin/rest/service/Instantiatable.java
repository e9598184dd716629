/*
 * Contract for templates that turn parameter values into a request string.
 */
package com.ibm.mashuphub.plugin.rest.service;

import java.io.UnsupportedEncodingException;

public interface Instantiatable
{

	public String instantiate(ParameterValueList parameters)
		throws UnsupportedEncodingException;
	
}
