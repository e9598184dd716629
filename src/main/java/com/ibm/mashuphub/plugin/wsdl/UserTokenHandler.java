package com.ibm.mashuphub.plugin.wsdl;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.w3c.dom.Document;

/**
 * Adds a WS-Security username token (the password as text, or as a digest with a nonce and the
 * creation time) to the security header.
 */
public class UserTokenHandler implements WSSecurityHandler {

	private String username;

	private String password;

	private boolean passwordDigest;

	public UserTokenHandler(String username, String password, boolean passwordDigest) {
		this.username = username;
		this.password = password;
		this.passwordDigest = passwordDigest;
	}

	public SOAPEnvelope handle(SOAPEnvelope soapEnv, WSSecHeader secHeader, Document doc) throws WSSecurityException {
		WSSecUsernameToken token = new WSSecUsernameToken();
		token.setPasswordType(passwordDigest ? WSConstants.PASSWORD_DIGEST : WSConstants.PASSWORD_TEXT);
		token.setUserInfo(username, password);
		if (passwordDigest) {
			token.addNonce();
			token.addCreated();
		}
		token.build(doc, secHeader);
		return soapEnv;
	}
}
