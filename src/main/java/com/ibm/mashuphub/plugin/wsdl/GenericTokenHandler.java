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
 * This class handles a generic token. 
 *
 */

public class GenericTokenHandler implements WSSecurityHandler{
	
	private static final Log log = LogFactory.getLog(GenericTokenHandler.class);
    /**
     * Read once at class load, so later log level changes are not seen here.
     */
    private static boolean isDebug = log.isDebugEnabled();

	//string form of the generic token to include in the security header.
	private String gt;
	
	/**
	 * sets a generic token xml as the security token to include in the
	 * security header of the outgoing message.
	 * 
	 * @param genericToken
	 */
	public void setGenericToken(String genericToken) {
		this.gt = genericToken;
	}

	/**
	 * @return the generic token set on the handler that may be added to
	 * 			the security header.
	 */
	public String getGenericToken() {
		return this.gt;
	}

	@Override
	public SOAPEnvelope handle(SOAPEnvelope soapEnv,
			WSSecHeader secHeader, Document doc) throws WSSecurityException {
		
		try {
            // A null or malformed token is logged and reported to the caller as a
            // WSSecurityException.
            Document document = DomUtils.byteToDom(gt.getBytes("UTF-8"));
            // This local shadows the token field.
            Element gt = document.getDocumentElement();
            //append the token to the security element
            Element secHeaderElement = secHeader.getSecurityHeader();
            if (secHeaderElement != null) {
                // adoptNode moves the parsed element into the outgoing document so it can be
                // appended. With no security header the token is dropped.
                secHeaderElement.appendChild(doc.adoptNode(gt));
            }
			if (isDebug) log.debug("Generic token " + gt);
			
		} catch (Exception e) {
			log.error("error parsing binary security token xml" +  e.getMessage(), e);
			throw new WSSecurityException("error parsing generic token xml", e);
		}
		return soapEnv;
	}

}
