/*
 * Takes a user id and password from the secret in the init map and returns them through the
 * getters. The HTTP subclasses reuse authenticatorConfig to hand the same pair to their
 * authenticators, so init must succeed before any getter or connection call.
 */
package com.ibm.mashuphub.credentialservice.credentials;

import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceCodes;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IUserPasswordCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets.IUserPasswordCredentialSecret;

import java.util.Map;

/**
 * The user name and password of a slot, handed to the caller as they are.
 */
public class UserPasswordPassiveCredential implements IUserPasswordCredential {

	private String username;
	private String password;

	@Override
	public void init(Map config) throws CredentialServiceException {
		Object secret = config == null ? null : config.get(CREDENTIAL_SECRET_KEY);
		// A null map, a missing or wrongly typed secret, or a null user id throws SECRET_NOT_SET.
		// A null password is accepted.
		if (!(secret instanceof IUserPasswordCredentialSecret) || ((IUserPasswordCredentialSecret) secret).getUserId() == null) {
			throw new CredentialServiceException(CredentialServiceCodes.CRED_SVC_ERROR_SECRET_NOT_SET, "No user and password set"); //$NON-NLS-1$
		}
		IUserPasswordCredentialSecret userPassword = (IUserPasswordCredentialSecret) secret;
		username = userPassword.getUserId();
		// The char array becomes a String, so a null password stays null and an empty array gives
		// "".
		password = userPassword.getPassword() == null ? null : new String(userPassword.getPassword());
	}

	@Override
	public int getSecretType() {
		return ICredentialService.SECRET_TYPE_USERID_STRING_PASSWORD_STRING;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	/**
	 * @return the authenticator's settings: user id and password
	 */
	protected Map<String, Object> authenticatorConfig() {
		// A new map is built on every call, so subclasses can add their own keys without touching
		// the map of another call. The two keys hold the values read in init, possibly a null
		// password.
		Map<String, Object> config = new java.util.HashMap<String, Object>();
		config.put("userid", username); //$NON-NLS-1$
		config.put("password", password); //$NON-NLS-1$
		return config;
	}
}
