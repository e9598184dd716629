/*
 * Holds a credential secret as raw bytes, set and read back as an array.
 */
package com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets;

/**
 * Binary secret data.
 */
public interface IBinaryCredentialSecret extends ICredentialSecret {

	public void setSecret(byte[] secret);

	public byte[] getSecret();
}
