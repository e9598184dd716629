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

	/**
	 * The user's own sign-on is sent: there is no name or password of the service.
	 */
	public String getUsername()
	{
		return "";
	}

	public String getPassword()
	{
		return "";
	}

}
