/*
 * Maps each of the four secret-type constants to a private holder with empty fields, which the
 * caller then fills through its setSecret. Any other type throws a CredentialServiceException with
 * code 2012. Each holder reports the same type it was created for, so the result's getSecretType
 * equals the argument. The holders store what setSecret receives by reference and return it
 * unchanged.
 */
package com.ibm.mashuphub.credentialservice.spi.secrets;

import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets.IBinaryCredentialSecret;
import com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets.ICredentialSecret;
import com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets.IJaasSubjectCredentialSecret;
import com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets.IUserPasswordCredentialSecret;

import javax.security.auth.Subject;

/**
 * Builds an empty secret of a secret type, for the credential service to fill.
 */
public class CredentialSecretFactory {

	/**
	 * @param secretType one of ICredentialService.SECRET_TYPE_*.
	 * @return a new, empty secret of that type.
	 */
	public ICredentialSecret createSecret(int secretType) throws CredentialServiceException {
		// For example, SECRET_TYPE_BYTEARRAY yields a BinarySecret whose getSecret returns null
		// until setSecret is called.
		switch (secretType) {
		case ICredentialService.SECRET_TYPE_USERID_STRING_PASSWORD_STRING:
			return new UserPasswordSecret();
		case ICredentialService.SECRET_TYPE_BYTEARRAY:
			return new BinarySecret();
		case ICredentialService.SECRET_TYPE_JAAS_SUBJECT:
			return new JaasSubjectSecret();
		case ICredentialService.SECRET_TYPE_NO_SECRET_DATA:
			return new NoSecret();
		default:
			// Any int matching none of the four cases ends here. The code 2012 is a literal here,
			// while the credentials use CredentialServiceCodes constants.
			throw new CredentialServiceException(2012, "Invalid credential secret type: " + secretType); //$NON-NLS-1$
		}
	}

	/**
	 * Has no fields and no setter, and only reports the no-secret type.
	 */
	private static class NoSecret implements ICredentialSecret {
		public int getSecretType() {
			return ICredentialService.SECRET_TYPE_NO_SECRET_DATA;
		}
	}

	private static class UserPasswordSecret implements IUserPasswordCredentialSecret {
		private String userId;
		private char[] password;

		public int getSecretType() {
			return ICredentialService.SECRET_TYPE_USERID_STRING_PASSWORD_STRING;
		}

		/**
		 * The char array is stored without copying, so a caller that clears it afterwards clears
		 * this secret too. UserPasswordPassiveCredential turns it into a String during init.
		 */
		public void setSecret(String userId, char[] password) {
			this.userId = userId;
			this.password = password;
		}

		public String getUserId() {
			return userId;
		}

		public char[] getPassword() {
			return password;
		}
	}

	private static class BinarySecret implements IBinaryCredentialSecret {
		private byte[] secret;

		public int getSecretType() {
			return ICredentialService.SECRET_TYPE_BYTEARRAY;
		}

		/**
		 * The array is stored without copying, and BinaryPassiveCredential keeps the same array
		 * from getSecret.
		 */
		public void setSecret(byte[] secret) {
			this.secret = secret;
		}

		public byte[] getSecret() {
			return secret;
		}
	}

	private static class JaasSubjectSecret implements IJaasSubjectCredentialSecret {
		private Subject subject;

		public int getSecretType() {
			return ICredentialService.SECRET_TYPE_JAAS_SUBJECT;
		}

		/**
		 * A null subject is accepted, and JaasSubjectCredential then keeps null as its subject.
		 */
		public void setSecret(Subject subject) {
			this.subject = subject;
		}

		public Subject getSubject() {
			return subject;
		}
	}
}
