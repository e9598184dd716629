package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.damia.util.DomUtils;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class handles an SAML Token. 
 * 
 */

public class SAMLTokenHandler implements WSSecurityHandler{
	
	static final String copyright() {
	       return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	static final Log log = LogFactory.getLog(SAMLTokenHandler.class);
    /**
     * Read once at class load, so later log level changes are not seen here.
     */
    private static boolean isDebug = log.isDebugEnabled();

	//string form of the SAML assertion to include in the security header.
	private String secTokenXML;
	
	/**
	 * sets a SAML assertion as the security token to include in the
	 * security header of the outgoing message.
	 * @param secTokenXML assertion in xml form. 
	 */
	public void setSecTokenXML(String secTokenXML) {
		this.secTokenXML = secTokenXML;
	}

	/**
	 * @return the SAML assertion xml set on the handler that may be added to
	 * 			the security header.
	 */
	public String getSecTokenXML() {
		return secTokenXML;
	}

	@Override
	public SOAPEnvelope handle(SOAPEnvelope soapEnv,
			WSSecHeader secHeader, Document doc) throws WSSecurityException {
		try {
			// With no assertion set, nothing is added and no error is raised.
			if (secTokenXML != null) {
				// Parse failures are logged and raised to the caller as a
				// WSSecurityException.
				Document document = DomUtils.byteToDom(secTokenXML.getBytes("UTF-8"));
				//the parsed assertion element
				Element samlAssertion = document.getDocumentElement();
				//append the assertion element the security element
				Element secHeaderElement = secHeader.getSecurityHeader();
				if (secHeaderElement != null) {
					// adoptNode moves the parsed assertion into the outgoing document so it can be
					// appended. With no security header it is silently dropped.
					secHeaderElement.appendChild(doc.adoptNode(samlAssertion));
				}
				if (isDebug) log.debug("SAML Assertion added to the security header");
			}
		} catch (Exception e) {
			log.error("error parsing assertion xml" +  e.getMessage(), e);
			throw new WSSecurityException("error parsing assertion xml: " + e.getMessage(), e);
		}
		return soapEnv;
	}

}
