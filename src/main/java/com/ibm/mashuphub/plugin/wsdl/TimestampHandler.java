package com.ibm.mashuphub.plugin.wsdl;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecTimestamp;
import org.w3c.dom.Document;

/**
 * Adds a WS-Security timestamp (created and expires) to the security header.
 */
public class TimestampHandler implements WSSecurityHandler {

	public SOAPEnvelope handle(SOAPEnvelope soapEnv, WSSecHeader secHeader, Document doc) throws WSSecurityException {
		new WSSecTimestamp().build(doc, secHeader);
		return soapEnv;
	}
}
