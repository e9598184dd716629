package com.ibm.mashuphub.core.service.credentialservice.credentials;

/**
 * A credential holding a user name and password.
 */
public interface IUserPasswordCredential extends ICredential {

	public String getUsername();

	public String getPassword();
}
