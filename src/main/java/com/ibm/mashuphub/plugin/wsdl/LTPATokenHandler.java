package com.ibm.mashuphub.plugin.wsdl;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class handles an LtpaToken. 
 * 
 */
public class LTPATokenHandler implements WSSecurityHandler{
	
	static final String copyright() {
	       return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	static final Log log = LogFactory.getLog(LTPATokenHandler.class);
    private static boolean isDebug = log.isDebugEnabled();
    
    //namespace uri and prefix values we will use for the authentication token
    public static String WSST_NAMESPACE_URI = "http://www.ibm.com/websphere/appserver/tokentype/5.0.2";
    public static String WSST_NAMESPACE_PREFIX = "wsst";
    private String ltpaToken;
    
    /**
     * Gets the LTPA Token that is being handled
     * @return the string representation of the LTPA token
     */
    public String getLtpaToken() {
		return ltpaToken;
	}

	/**
     * Set the LTPA token that is to be handled
     * @param ltpaToken the string representation of the LTPA Token
     */
	public void setLtpaToken(String ltpaToken) {
		this.ltpaToken = ltpaToken;
	}

	//This is our implementation of the WSS handler interface.
    /**
     * Adds an LTPA Token in the Security header of the SOAP message
     * @param soapEnv the soap envelope of the message 
     * @param secHeader the security header in the SOAP message
     * @param doc the toplevel document owning the soap message
     */
	@Override
	public SOAPEnvelope handle(SOAPEnvelope soapEnv, WSSecHeader secHeader, Document doc) throws WSSecurityException {
        // Any failure, including a missing security header, becomes a WSSecurityException carrying
        // only the message; the cause is only logged.
        try {
			//setup the token and add it to the security header
        	setLTPTokenElement(secHeader, doc);
    		return soapEnv;
        }
        catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new WSSecurityException(e.getMessage());
		}
	}
	
	/**
	 * Create the security token element (the WSST:LTPA element) and append it 
	 * to the passed in header of the document.
	 * 
	 * @param secHeader
	 * @param doc
	 */
	protected void setLTPTokenElement(WSSecHeader secHeader, Document doc) {
        //retrieve the security header element from the securty header interface
        Element secHeaderElement = secHeader.getSecurityHeader();
        //create the binary security token element
        Element bst = doc.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "BinarySecurityToken");
        // Expects the security header to exist; without it the final append throws and handle
        // reports the error.
        bst.setPrefix("wsse");
        //set the value type (hardcoded)
        Attr valueType = doc.createAttribute("ValueType");
        // The value is a QName with prefix "wsst", which the xmlns:wsst attribute set below
        // declares.
        valueType.setNodeValue("wsst:LTPA");
        //set the value of the ltpa token
        bst.setTextContent(ltpaToken);

        //associate ValueType attribute with the binary security token element
        bst.setAttributeNode(valueType);
		
		//set the namespace attribute.
		//note: we have used |wsst| as the namespace prefix.
		bst.setAttribute("xmlns:wsst", WSST_NAMESPACE_URI);
		
        //append the token to the security element
        secHeaderElement.appendChild(bst);
    }
	
	/**
	 * This method tries to read an authenticated ltpaToken from a previous authentication process
	 * The first cookie named "LtpaToken" or "LtpaToken2" will be used.
	 * 
	 * 
	 * @param request the HttpServletRequest context for this process, which contains the LTPA token
	 * @return A string representation of the base64 encoded LTPA token. Will be null if none was found.
	 */
	public static String getAuthenticatedLtpaToken(HttpServletRequest request)
	{
		// Returns the first cookie named "LtpaToken" or "LtpaToken2" in request order. The result
		// is null when there are no cookies or none match.
		Cookie[] requestCookies = request.getCookies();
		String cookieValue = "";
		if (requestCookies != null) {
			for (Cookie cookie : requestCookies) {
				//the LTPA token is base64 encoded, but its trailing '=' padding may be missing.
				//this code restores the padding.
				if ("LtpaToken".equals(cookie.getName()) ||
					"LtpaToken2".equals(cookie.getName())) {
					cookieValue = cookie.getValue();
					// Pads to a multiple of four: length 10 (10 % 4 = 2) gets "==", 11 gets "=",
					// and 12 gets nothing.
					for (int i = cookieValue.length() % 4; i != 0 && i < 4; ++i)
					{
						cookieValue += "=";
					}
					return cookieValue;
				}
			}
		}
		return null;
	}
}
