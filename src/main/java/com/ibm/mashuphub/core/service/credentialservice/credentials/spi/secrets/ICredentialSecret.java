package com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets;

/**
 * The secret of a credential slot.
 */
public interface ICredentialSecret {

	/**
	 * @return the secret type (ICredentialService.SECRET_TYPE_*).
	 */
	public int getSecretType();
}
