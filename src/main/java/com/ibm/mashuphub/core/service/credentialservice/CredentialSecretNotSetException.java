package com.ibm.mashuphub.core.service.credentialservice;

/**
 * The secret of a credential slot is not set, so no credential can be built from it.
 */
public class CredentialSecretNotSetException extends CredentialServiceException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param slot the credential slot name.
	 * @param cause the reason.
	 */
	public CredentialSecretNotSetException(String slot, Throwable cause) {
		super(CredentialServiceCodes.CRED_SVC_ERROR_SECRET_NOT_SET, "Secret not set for credential slot " + slot, cause); //$NON-NLS-1$
	}
}
