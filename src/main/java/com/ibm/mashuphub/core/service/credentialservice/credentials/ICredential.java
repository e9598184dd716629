package com.ibm.mashuphub.core.service.credentialservice.credentials;

import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;

import java.util.Map;

/**
 * A credential built from the secret of a credential slot.
 */
public interface ICredential {

	/** Key of the secret (an ICredentialSecret) in the map given to {@link #init(Map)}. */
	public static final String CREDENTIAL_SECRET_KEY = "CREDENTIAL_SECRET_KEY";

	/**
	 * Sets the credential up from its configuration and secret.
	 * @param config type-specific settings, with the secret under {@link #CREDENTIAL_SECRET_KEY}.
	 */
	public void init(Map config) throws CredentialServiceException;

	/**
	 * @return the secret type the credential needs (ICredentialService.SECRET_TYPE_*).
	 */
	public int getSecretType();
}
