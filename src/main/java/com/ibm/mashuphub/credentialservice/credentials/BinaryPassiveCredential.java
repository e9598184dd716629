/*
 * Takes a byte-array secret out of the init map and returns it from getSecret, always reporting
 * the byte-array secret type. init must succeed first, or getSecret returns null.
 */
package com.ibm.mashuphub.credentialservice.credentials;

import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceCodes;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.ICredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets.IBinaryCredentialSecret;

import java.util.Map;

/**
 * The binary secret of a slot, handed to the caller as it is.
 */
public class BinaryPassiveCredential implements ICredential {

	private byte[] secret;

	@Override
	public void init(Map config) throws CredentialServiceException {
		Object s = config == null ? null : config.get(CREDENTIAL_SECRET_KEY);
		// A null map, a missing or wrongly typed secret, or a secret whose bytes are null all
		// throw SECRET_NOT_SET, while an empty array is accepted.
		if (!(s instanceof IBinaryCredentialSecret) || ((IBinaryCredentialSecret) s).getSecret() == null) {
			throw new CredentialServiceException(CredentialServiceCodes.CRED_SVC_ERROR_SECRET_NOT_SET, "No binary secret set"); //$NON-NLS-1$
		}
		// The array the secret returns is kept here without copying.
		secret = ((IBinaryCredentialSecret) s).getSecret();
	}

	@Override
	public int getSecretType() {
		return ICredentialService.SECRET_TYPE_BYTEARRAY;
	}

	public byte[] getSecret() {
		return secret;
	}
}
