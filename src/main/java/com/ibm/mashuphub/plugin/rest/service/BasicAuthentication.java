package com.ibm.mashuphub.plugin.rest.service;

/**
 * HTTP Basic login settings: the type and the user's name and password, stored as passed.
 */
public class BasicAuthentication implements Authentication
{
	private String type = null;
	private String username = null;
	private String password = null;

	public BasicAuthentication(String type, String username, String password)
	{
		this.type = type;
		this.username = username;
		this.password = password;
	}

	public String getType()
	{
		return (this.type);
	}

	public String getUsername()
	{
		return (this.username);
	}

	public String getPassword()
	{
		return (this.password);
	}
}
