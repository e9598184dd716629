/*
 * A credential type that builds credentials by type name and reports which type names it accepts.
 */
package com.ibm.mashuphub.core.service.credentialservice.credentials;

import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;

/**
 * Builds the credential of a credential type.
 */
public interface ICredentialFactory {

	public ICredential createCredential(String credentialType) throws CredentialServiceException;

	public boolean isValidType(String type);
}
