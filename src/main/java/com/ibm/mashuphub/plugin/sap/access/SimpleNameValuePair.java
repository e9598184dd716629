package com.ibm.mashuphub.plugin.sap.access;

/**
 * The name and value of an import parameter of a function call.
 */
public class SimpleNameValuePair
{
	public final String name;
	public final String value;

	public SimpleNameValuePair (String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
