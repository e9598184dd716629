package com.ibm.mashuphub.plugin.rest.service;

/**
 * Holds only a type string, kept as passed, null included.
 */
public class ClientCredentialAuthentication implements Authentication
{

	private String type = null;
	
	public ClientCredentialAuthentication(String type)
	{
	
		this.type = type;
		
	}

	public String getType()
	{
	
		return (type);
	
	}

}
