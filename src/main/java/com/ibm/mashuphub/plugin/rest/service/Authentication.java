/*
 * Read-only credential: a type name plus a user name and password, serializable.
 */
package com.ibm.mashuphub.plugin.rest.service;

import java.io.Serializable;

public interface Authentication extends Serializable
{

	public String getType();

	public String getUsername();

	public String getPassword();
	
}
