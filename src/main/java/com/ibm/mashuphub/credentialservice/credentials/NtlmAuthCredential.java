/*
 * Extends the Basic-auth credential for NTLM. init reads the domain alongside the user and
 * password, authenticatorConfig adds it to their settings, and each connection builds a new
 * NtlmAuthenticator that connect initialises with those settings.
 */
package com.ibm.mashuphub.credentialservice.credentials;

import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.credentials.INtlmAuthCredential;
import com.ibm.mashuphub.security.auth.ntlm.NtlmAuthenticator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Opens connections that log in with NTLM as the slot's user, in the domain given by
 * {@link INtlmAuthCredential#NTLM_DOMAIN_KEY}.
 */
public class NtlmAuthCredential extends HttpBasicAuthCredential implements INtlmAuthCredential {

	private String domain;

	@Override
	public void init(Map config) throws CredentialServiceException {
		super.init(config);
		// super.init has already thrown on a null map, so config is non-null here. A missing
		// domain key leaves domain null, and a non-String value throws ClassCastException.
		domain = (String) config.get(NTLM_DOMAIN_KEY);
	}

	@Override
	protected Map<String, Object> authenticatorConfig() {
		Map<String, Object> settings = super.authenticatorConfig();
		settings.put(NtlmAuthenticator.KEY_NTLM_DOMAIN, domain);
		return settings;
	}

	@Override
	public HttpURLConnection getAuthenticatedConnection(String url) throws IOException {
		return connect(new NtlmAuthenticator(), url);
	}
}
