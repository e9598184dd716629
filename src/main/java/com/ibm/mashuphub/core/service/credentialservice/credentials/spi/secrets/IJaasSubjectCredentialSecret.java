/*
 * Holds a credential secret as a JAAS Subject, set and read back whole.
 */
package com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets;

import javax.security.auth.Subject;

/**
 * A JAAS subject.
 */
public interface IJaasSubjectCredentialSecret extends ICredentialSecret {

	public void setSecret(Subject subject);

	public Subject getSubject();
}
