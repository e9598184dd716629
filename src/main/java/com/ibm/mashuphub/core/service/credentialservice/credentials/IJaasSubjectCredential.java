package com.ibm.mashuphub.core.service.credentialservice.credentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections on behalf of a JAAS subject (single sign-on).
 */
public interface IJaasSubjectCredential extends ICredential {

	public HttpURLConnection getAuthenticatedConnection(String url) throws IOException;

	public HttpURLConnection getAuthenticatedConnection(URL url) throws IOException;
}
