/*
 * Signs an outgoing SOAP message. The setters store the key store location, type and password, and
 * the key alias and password; handle reads them on each call, so they must be set before handle
 * runs. handle works on the DOM form of the message and returns a new envelope built from the
 * signed DOM.
 */
package com.ibm.mashuphub.plugin.wsdl;

import java.util.Properties;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.rampart.util.Axis2Util;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.w3c.dom.Document;

/**
 * Signs the SOAP request with a key of a key store, sending the certificate as a binary security
 * token (and a username token, if one is set). The signed DOM becomes the request, security header
 * included.
 */
public class BinaryTokenHandler implements WSSecurityHandler {

	private String keyStorePassword;

	private String keyStoreType;

	private String keyAlias;

	private String keyPassword;

	private String keyStorePath;

	private WSSecUsernameToken userToken;

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public void setUserToken(WSSecUsernameToken userToken) {
		this.userToken = userToken;
	}

	public SOAPEnvelope handle(SOAPEnvelope soapEnv, WSSecHeader secHeader, Document doc) throws WSSecurityException {
		Properties props = new Properties();
		props.put("org.apache.ws.security.crypto.provider", "org.apache.ws.security.components.crypto.Merlin");
		// A key store type that was never set is read as jks; the key store path has no default.
		props.put("org.apache.ws.security.crypto.merlin.keystore.type", keyStoreType == null ? "jks" : keyStoreType);
		props.put("org.apache.ws.security.crypto.merlin.keystore.password", keyStorePassword == null ? "" : keyStorePassword);
		props.put("org.apache.ws.security.crypto.merlin.keystore.file", keyStorePath);
		Crypto crypto = CryptoFactory.getInstance(props);
		// The username token goes into the same security header before the signature is built;
		// without one, only the signature and the certificate token are added.
		if (userToken != null)
			userToken.build(doc, secHeader);
		WSSecSignature signature = new WSSecSignature();
		signature.setUserInfo(keyAlias, keyPassword);
		// The signature points to the signer's certificate, which is put into the header as a
		// binary security token.
		signature.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
		Document signed = signature.build(doc, crypto, secHeader);
		try {
			return Axis2Util.getSOAPEnvelopeFromDOMDocument(signed, false);
		} catch (Exception e) {
			throw new WSSecurityException(e.getMessage(), e);
		}
	}
}
