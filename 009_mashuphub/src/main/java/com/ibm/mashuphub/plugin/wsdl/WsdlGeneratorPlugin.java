/*
 * Turns a stored SOAP operation into a feed. generateFeed loads the operation, its parameters and
 * the body and header templates saved for the entry by WsdlEditorPlugin, and lets request
 * parameters override parameter values. It configures a SoapClient with endpoint, namespace,
 * style, timeout, optional HTTP credentials, transport and WS-Security handlers, which are chosen
 * from "on" flags in the entry's attributes. The response body is serialized, escaped markup
 * inside it is unescaped, and the result is parsed into a DOM and handed to AtomGenerator to build
 * the feed. If the stored resources cannot be read it returns null; most later failures are
 * logged, added to the context and returned as a feed of error XML.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.core.extension.BaseGenerator;
import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.extension.GeneratorRuntimeException;
import com.ibm.mashuphub.core.extension.IGeneratorContext;
import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.model.BasicFeedContent;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IFeedContent;
import com.ibm.mashuphub.core.service.IConnectionService;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.ConnectionHelper;
import com.ibm.mashuphub.plugin.mashup.utils.MashupUtils;
import com.ibm.mashuphub.wssecurity.token.spi.GenericSecurityToken;
import com.ibm.mashuphub.wssecurity.token.spi.SAMLToken;
import com.ibm.mashuphub.wssecurity.token.spi.SecurityToken;
import com.ibm.mashuphub.wssecurity.token.spi.UsernameToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Declares no instance fields, so all per-call data lives in the locals of generateFeed.
 */
@SuppressWarnings("unchecked")
public class WsdlGeneratorPlugin extends BaseGenerator {
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Example Vendor Corp. 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.\n\n";
	}

	static final Log log = LogFactory.getLog(WsdlGeneratorPlugin.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	/**
	 * Base name of the resource bundle; generateFeed resolves it against the caller's locale and
	 * uses it for the STS failure message.
	 */
	static final String bundle = "com.ibm.mashuphub.plugin.wsdl.nls.wsdl";

	public IFeedContent generateFeed(IGeneratorContext context)	throws GeneratorException {

		ResourceBundle i18n = ResourceBundle.getBundle(bundle, context.getLocale());
		IRequestContext request = context.getRequestContext();

		IEntry entry = context.currentEntry();
		
		String pluginId = context.getPluginDescriptor().getId();

		String endpointUrl= entry.getAttribute("endpointUrl");
		String endpoint = entry.getAttribute("endpoint");
		String targetNamespace = entry.getAttribute("targetNamespace"); 
		
		String error = null;
		
	    SoapOperation selectedOperation = null;
	    List<OperationParameter> parameters = null;
	    String XML_SOAP_PART = null;
	    String XML_SOAP_HEADER_PART = null;
		// Starts as SOAP 1.1, but it is overwritten from the "transport" attribute below and may
		// become null. In that case setTransport is never called and the client keeps whatever
		// transport it already had.
		String transport= Transport.SOAP11.toString();
			
	    try {
		try {

	    	// All four values come from resources saved for this entry. Any failure reading or
	    	// casting them returns null, and no error feed is built.
	    	selectedOperation = (SoapOperation)WsdlEditorPlugin.getJavaResource("selected_operation", context);
	    	parameters = (List<OperationParameter>)WsdlEditorPlugin.getJavaResource("selected_operation_parameters", context);
	    	XML_SOAP_PART = (String)WsdlEditorPlugin.getJavaResource("soap_query", context);
	    	XML_SOAP_HEADER_PART = (String)WsdlEditorPlugin.getJavaResource("soap_header_query", context);
		    transport = entry.getAttribute("transport");

		} catch (Exception e) {
		    log.error("Entryid "+entry.getObjectId()+": Unable to serialize/deserialize resources.", e);
	    	return null;
	    }
	    
		// Only parameters whose name appears in the request change; the others keep the values
		// stored with the operation. For example, a request with city=Paris sets a stored
		// parameter named city and leaves the rest as saved.
		if (parameters != null) {
			for (int i = 0; i < parameters.size(); i++) {
				OperationParameter param = (OperationParameter) parameters.get(i);
				String value = request.getParameter(param.getName());
				if (value != null) {
					param.setValue(value);
				}
			}			
		}
		
		String authName = "";
		String authPwd = "";
		String authFeed = entry.getAttribute("authservice");
		boolean isAuthFeed = (authFeed != null && authFeed.equals("on"));

		if (isAuthFeed) {
			// Built from plugin id, entry id and a fixed suffix; plugin "wsdl" and entry "42" give
			// "service:wsdl:42:connid". When no connection is found, both credentials stay empty
			// strings.
			String connName = "service:" + pluginId + ":" + entry.getObjectId() + ":" + "connid";
			IConnectionService provider = (IConnectionService) context.getService(IConnectionService.class);
			Map<String, String> conns = provider.getConnectionByName(connName);
			if (conns != null) {
				authName = ConnectionHelper.getUsername(conns);
				authPwd = ConnectionHelper.getPassword(conns);			
			}
		}
		
		String soapResult = null;
		

	    SoapClient client = new SoapClient(context);
	    client.setSoapOperation(selectedOperation);	
		// A non-empty endpointUrl attribute takes priority; otherwise the "endpoint" attribute is
		// used, even when it is null or empty.
		if (endpointUrl != null && endpointUrl.length() > 0) {
			
			client.setEndpoint(endpointUrl);
		} else {
			client.setEndpoint(endpoint);			
		}
	    client.setTargetNamespace(targetNamespace);
		client.setSoapAction(selectedOperation.getSOAPAction());
		client.setDocStyle(selectedOperation.isDocumentStyle());
		client.setUse(selectedOperation.getUse());
		// The timeout comes from the global configuration, not from the entry.
		client.setTimeout(ConfigFileHelper.getUrlConnectionTimeout());
		if (isAuthFeed) {
			client.setHTTPAuthEnabled(isAuthFeed);
			client.setUsername(authName);
			client.setPassword(authPwd);
		}
		if (transport != null) {
			if (Transport.SOAP11.toString().equalsIgnoreCase(transport)) {
					client.setTransport(Transport.SOAP11);
			} else if (Transport.SOAP12.toString().equalsIgnoreCase(transport)) {
					client.setTransport(Transport.SOAP12);
			}
		}

	    // Built from the header and body templates together with the parameter values merged
	    // above.
	    SOAPEnvelope soapEnv = client.prepareSOAPEnvelope(XML_SOAP_HEADER_PART, XML_SOAP_PART, parameters);
	    
	    String basicSec= entry.getAttribute("userservice");
		boolean isBasicSec = (basicSec != null && basicSec.equals("on"));

		String binarySec = entry.getAttribute("binaryservice");
		boolean isBinarySec = (binarySec != null && binarySec.equals("on"));

		String timestampSec = entry.getAttribute("timestampService");
		boolean istimestampSec = (timestampSec != null && timestampSec.equals("on"));
		
		String stsFeed= entry.getAttribute("stservice");
		boolean isSTSFeed = (stsFeed != null && stsFeed.equals("on"));

		String ltpaSec = entry.getAttribute("ltpaservice");
		boolean isLtpaSec = (ltpaSec != null && ltpaSec.equals("on"));
		
		    // Handlers are chosen in a fixed priority. STS comes alone; otherwise binary token,
		    // preceded by an optional username token and timestamp; otherwise username token,
		    // followed by an optional timestamp; otherwise timestamp alone. For example,
		    // userservice and timestampService both "on" add a username handler and then a
		    // timestamp handler; LTPA is added afterwards regardless of this choice.
		    if (isSTSFeed) {
	    		try {
					entry.getAttribute("wsdl_stsBindingName");
					entry.getAttribute("wsdl_stsMappingName");
		    		
		            // The type of the token returned decides which handler carries it; each
		            // handler receives the token's XML form.
		            SecurityToken credential = WsdlEditorPlugin.invokeSTS(context);
		    		
		    		if(credential instanceof UsernameToken){
		    			UsernameToken userToken = (UsernameToken)credential;
		    			String username = userToken.getUsername();
		    			String password = null;
		    			// A token with no password is sent with an empty string instead.
		    			if(userToken.getPassword()== null){
		    				password = "";
		    			}else{
		    				password = new String(userToken.getPassword());
		    			}
						
						UserTokenHandler uthandle = new UserTokenHandler(username,password);
						uthandle.setSecTokenXML(credential.getXML());
						client.addSecurityHandler(uthandle);
		    		}else if(credential instanceof SAMLToken){
		    			SAMLToken saml = (SAMLToken)credential;
		    			String assertionXML = saml.getXML();
		    			SAMLTokenHandler sthandle = new SAMLTokenHandler();
		    			sthandle.setSecTokenXML(assertionXML);
		    			client.addSecurityHandler(sthandle);
		    		}else if(credential instanceof GenericSecurityToken){
		    			GenericSecurityToken gt = (GenericSecurityToken)credential;
		    			String gtData = gt.getXML();
		    			GenericTokenHandler gthandle = new GenericTokenHandler();
		    			gthandle.setGenericToken(gtData);
		    			client.addSecurityHandler(gthandle);
		    		}else{
		    			log.error("Entryid "+entry.getObjectId()+": Unknown credential service ");
		    		}
					
				} catch (Exception e) {
					// Every failure in the STS branch is reported with the same localized generic
					// message, with the cause attached.
					String message = i18n.getString("form.submit.error.unknown");
					log.error("Entryid "+entry.getObjectId()+": "+message, e);
					throw new GeneratorRuntimeException(message, e);
				}
	    	} else if(isBinarySec){
	    		if (isBasicSec) {
	    			client.addSecurityHandler(WsdlEditorPlugin.getUserTokenHandler(context));
	    		}
		    	if (istimestampSec) {
		    		client.addSecurityHandler(new TimestampHandler());
		    	}
		    	client.addSecurityHandler(WsdlEditorPlugin.getBinaryTokenHandler(context));	    		
	    	} else if (isBasicSec) {
	    		client.addSecurityHandler(WsdlEditorPlugin.getUserTokenHandler(context));
		    	if (istimestampSec) {
		    		client.addSecurityHandler(new TimestampHandler());
		    	}
	    	} else if (istimestampSec) {
	    		client.addSecurityHandler(new TimestampHandler());
	    	}
	    	
	    	if (isLtpaSec) {
	    		// The LTPA token is taken from the incoming request of the current caller.
	    		String ltpaToken = LTPATokenHandler.getAuthenticatedLtpaToken(request.getRequest());
	    		LTPATokenHandler ltpaHandler = new LTPATokenHandler();
	    		ltpaHandler.setLtpaToken(ltpaToken);
	    		client.addSecurityHandler(ltpaHandler);
	    	}
	    	
	    	//call the web service
	    	SOAPEnvelope  resSoapEnv = client.call(soapEnv);
	    	
	        StringWriter resultString = new StringWriter();
	        if (resSoapEnv != null && resSoapEnv.getBody() != null){
    			
	        	Iterator iter = resSoapEnv.getBody().getChildElements();
	        			        	
	        	// Reads at most two children, only to tell one body child from several. Several
	        	// children are serialized inside the whole Body element, since sibling elements
	        	// without a common parent would not parse as one document. A single child is
	        	// serialized alone, so the parsed root is the payload element itself.
	        	Object obj1 = (iter != null && iter.hasNext()) ? iter.next() : null;
	        	Object obj2 = (iter != null && iter.hasNext()) ? iter.next() : null;
	        	if (obj1 != null && obj2 != null) {
	        		//XML has more that 1 child elements
		        	resSoapEnv.getBody().serialize(resultString);
		        	soapResult = resultString.toString();
	        	} else {
	        		//XML got only 1 child element
		        	resSoapEnv.getBody().getFirstElement().serialize(resultString);
		        	soapResult = resultString.toString();
	        	}
        	
	        }
	        else{
                // A missing envelope or body is treated as an error rather than as an empty feed.
                log.error("Entryid "+entry.getObjectId()+": Soap envelope or body is null");
                String message = "Soap envelope or body is null";
                throw new GeneratorRuntimeException(message);
	        }
	        
	        // The escaped XML declaration is rewritten before unescaping, since a declaration in
	        // mid-document would not parse. For example, "&lt;?xml version='1.0'?&gt;" becomes
	        // "&lt;xml version='1.0'/&gt;" and then "<xml version='1.0'/>". Every "?&gt;" is
	        // turned into "/&gt;".
	        String soapResultEncoded = soapResult.replaceAll("(&lt;\\?xml)", "&lt;xml").replaceAll("(\\?&gt;)", "/&gt;");
	    	// Only &lt; and &gt; are unescaped; other entities such as &amp; stay as they are. For
	    	// example, "<r>&lt;a&gt;1&lt;/a&gt;</r>" becomes "<r><a>1</a></r>", so a payload
	    	// returned as escaped text is parsed as elements.
	    	soapResultEncoded = soapResultEncoded.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
	    	
			Document doc = null;
			BasicFeedContent fc = null;
	    	try {
	    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    		factory.setNamespaceAware(true);
	    		// the response comes from a remote service; do not resolve external entities
	    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    		factory.setExpandEntityReferences(false);
	    		DocumentBuilder builder = factory.newDocumentBuilder();
	    		// The text carries no XML declaration at this point, so encoding it as UTF-8
	    		// matches the parser's default encoding.
	    		doc = builder.parse(new ByteArrayInputStream(soapResultEncoded.getBytes("UTF-8")));
	    		
	    		
	    		NodeList nodes = doc.getChildNodes();
				nodes.item(0);
				
				// The limit from getMaxEntriesParameter is passed to AtomGenerator together with
				// the document and the entry.
				fc = AtomGenerator.createAtomDoc(doc, entry, getMaxEntriesParameter(context));
				
				// Success needs both a content object and a feed inside it; anything else counts
				// as a failure.
				if (fc != null && fc.getFeed() != null) 
						return fc;
		
				else {
		            log.error("Entryid "+entry.getObjectId()+": Failed to generate feed.");
		            String message = "Failed to generate feed.";
		            throw new GeneratorRuntimeException(message);
				}
			} catch (ParserConfigurationException e) {
				log.error("Entryid "+entry.getObjectId()+": Error creating DOM document: " + e.getMessage(), e);
				log.error("Failed to generate feed.");
				// This exception does not leave the method: the outer catch clauses catch it, and
				// an error feed is returned.
				throw new GeneratorException("Failed to generate feed.");
			} 
	    	catch (SAXException e) {
				log.error("Entryid "+entry.getObjectId()+": Error parsing SOAP response to Document: " + e.getMessage(), e);
	    		
	    		try {
		    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    		factory.setNamespaceAware(true);
		    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    		factory.setExpandEntityReferences(false);
		    		DocumentBuilder builder = factory.newDocumentBuilder();
		    		doc = builder.parse(new ByteArrayInputStream(soapResult.getBytes("UTF-8")));
					fc = AtomGenerator.createAtomDoc(doc, entry, getMaxEntriesParameter(context));
					
					if (fc != null && fc.getFeed() != null) 
						return fc;
			
					else {
			            log.error("Entryid "+entry.getObjectId()+": Failed to generate feed.");
						throw new GeneratorException("Failed to generate feed.");
					}
				} catch (Exception e1) {
		            log.error("Entryid "+entry.getObjectId()+": Error occurred: " + e1.getMessage(), e1);
		            error = MashupUtils.buildErrorXml(new GeneratorException(e1));
		            context.addError(new GeneratorException(e1));
				}
			} 
	    	
			
	    } catch (RemoteException e) {
	        log.error("Entryid "+entry.getObjectId()+": Failed to call webservice: " + endpoint + ", msg: " + e.getMessage(), e);
            error = MashupUtils.buildErrorXml(new GeneratorException(e)); 
            context.addError(new GeneratorException(e));
	    }catch (SOAPException e) {
	        log.error("Entryid "+entry.getObjectId()+": Failed to call webservice: " + endpoint + ", msg: " + e.getMessage(), e);
            error = MashupUtils.buildErrorXml(new GeneratorException(e));     
            context.addError(new GeneratorException(e));
        }catch (IOException e){
            log.error("Entryid "+entry.getObjectId()+": Error writing Atom document. " + e.getMessage(), e);
            error = MashupUtils.buildErrorXml(new GeneratorException(e));     
            context.addError(new GeneratorException(e));
        }catch (XMLStreamException e){
            log.error("Entryid "+entry.getObjectId()+": Error parsing SOAP Response. " + e.getMessage(), e);
            error = MashupUtils.buildErrorXml(new GeneratorException(e));     
            context.addError(new GeneratorException(e));
        }catch (Exception e){
            log.error("Entryid "+entry.getObjectId()+": Unknown error occurred. " + e.getMessage(), e);
            error = MashupUtils.buildErrorXml(new GeneratorException(e));     
            context.addError(new GeneratorException(e));
        }
        
        // Every path that reaches this line has set error in a catch clause; the error XML becomes
        // the feed body, with the entry's lifetime.
        byte[] bytes = MashupUtils.getBytesFromContent(error);
        return new BasicFeedContent(bytes, entry.getLifeTime());
	}

}
