/*
 * Holds a credential secret as a user id and a password given as a char array.
 */
package com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets;

/**
 * A user id and password.
 */
public interface IUserPasswordCredentialSecret extends ICredentialSecret {

	public void setSecret(String userId, char[] password);

	public String getUserId();

	public char[] getPassword();
}
