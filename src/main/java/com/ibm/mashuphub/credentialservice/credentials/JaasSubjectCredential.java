package com.ibm.mashuphub.credentialservice.credentials;

import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IJaasSubjectCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets.IJaasSubjectCredentialSecret;

import java.util.Map;

import javax.security.auth.Subject;

/**
 * Base of the credentials acting for a JAAS subject; the subject may be absent where the server
 * keeps none (the single sign-on tokens then come from the request).
 */
public abstract class JaasSubjectCredential implements IJaasSubjectCredential {

	private Subject subject;

	public JaasSubjectCredential() {
	}

	@Override
	public void init(Map config) throws CredentialServiceException {
		Object secret = config == null ? null : config.get(CREDENTIAL_SECRET_KEY);
		if (secret instanceof IJaasSubjectCredentialSecret) {
			subject = ((IJaasSubjectCredentialSecret) secret).getSubject();
		}
	}

	@Override
	public int getSecretType() {
		return ICredentialService.SECRET_TYPE_JAAS_SUBJECT;
	}

	public Subject getSubject() {
		return subject;
	}
}
