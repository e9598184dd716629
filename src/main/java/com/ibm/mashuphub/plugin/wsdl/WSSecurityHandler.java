package com.ibm.mashuphub.plugin.wsdl;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.w3c.dom.Document;

/**
 * Adds a piece of WS-Security (a token, a timestamp, a signature) to a SOAP request.
 */
public interface WSSecurityHandler {

	/**
	 * @param soapEnv the request
	 * @param secHeader the security header, in doc
	 * @param doc the DOM copy of the request that the security header is built in
	 * @return the request to send on
	 */
	SOAPEnvelope handle(SOAPEnvelope soapEnv, WSSecHeader secHeader, Document doc) throws WSSecurityException;
}
