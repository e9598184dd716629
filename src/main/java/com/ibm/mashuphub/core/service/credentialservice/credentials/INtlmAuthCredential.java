package com.ibm.mashuphub.core.service.credentialservice.credentials;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Opens HTTP connections that log in with NTLM.
 */
public interface INtlmAuthCredential extends IUserPasswordCredential {

	/** The NTLM domain of the user. */
	public static final String NTLM_DOMAIN_KEY = "NTLM_DOMAIN_KEY";

	public HttpURLConnection getAuthenticatedConnection(String url) throws IOException;
}
