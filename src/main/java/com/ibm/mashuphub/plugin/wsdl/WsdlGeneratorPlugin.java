/*
 * Calls a stored SOAP operation for a feed entry and turns the reply into an Atom feed. The
 * operation, its parameters and the header and body XML come from the entry's saved resources.
 * Request parameters override matching stored values, and entry attributes choose the HTTP
 * credentials and WS-Security handlers given to the SoapClient. The reply body, whole or only its
 * single child, is serialized, un-escaped, parsed into a DOM and passed to AtomGenerator; if the
 * un-escaped text fails to parse, the raw text is parsed instead. Caught checked failures become
 * error-XML content, while an empty reply or a missing feed gives a FeedContent built from null.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.helper.ConnectionHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;
import com.ibm.mashuphub.plugin.mashup.utils.MashupUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Feed generator for entries set up through WsdlEditorPlugin's attributes and resources; the
 * three-argument generateFeed does all the work.
 */
public class WsdlGeneratorPlugin extends BaseGeneratorPlugin
{

	static final String copyright(){ return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }	
	static final Log log = LogFactory.getLog(WsdlGeneratorPlugin.class);
	/**
	 * Read once when the class loads, so a later change of log level does not turn the debug
	 * message on or off.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	static final String bundle = "com.ibm.mashuphub.plugin.wsdl.nls.wsdl";
	
	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry) {
		// No failure slot is passed, so callers of this overload see errors only inside the
		// returned content.
		return generateFeed(rdata, entry, null);
	}
	
	/**
	 * When failed is not null it needs at least one slot: every path that records an exception
	 * writes it to failed[0].
	 */
	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry, Throwable[] failed) {
		String endpoint = entry.getAttribute(WsdlEditorPlugin.SERVICE_ENDPOINT);
		String targetNamespace = entry.getAttribute(WsdlEditorPlugin.SERVICE_TARGETNAMESPACE);
		String error = null;
		SoapOperation operation = null;
		List<OperationParameter> parameters = null;
		String bodyXML = null;
		String headerXML = null;
		// The catches of this outer try log, build error XML and fall through to the shared error
		// return, whereas the inner try's catch returns at once.
		try {
		try {
			//get resources
			operation = (SoapOperation)WsdlEditorPlugin.getJavaResource(WsdlEditorPlugin.WSDL_SELECTED_OPERATION, entry);
			parameters = (List<OperationParameter>)WsdlEditorPlugin.getJavaResource(WsdlEditorPlugin.WSDL_SELECTED_OPERATION_PARAMETERS, entry);
			bodyXML = (String)WsdlEditorPlugin.getJavaResource(WsdlEditorPlugin.WSDL_SOAP_QUERY, entry);
			headerXML = (String)WsdlEditorPlugin.getJavaResource(WsdlEditorPlugin.WSDL_SOAP_HEADER_QUERY, entry);
		}
		catch(IOException e) {
			log.error("Unable to serialize/deserialize resources.", e);
			error = MashupUtils.buildErrorXml(new GeneratorException(e));
			if (failed!=null) failed[0]=e;
			return new FeedContent(MashupUtils.getBytesFromContent(error), entry.getLifeTime());
		}
		
		//check for parameter values
		if(parameters != null) {
			// A stored parameter whose name is also a request parameter takes the request's value;
			// the others keep their stored value, and extra request parameters are ignored.
			for(int i=0; i<parameters.size(); i++) {
				OperationParameter param = parameters.get(i);
				String value = rdata.getParameter(param.getName());
				if(value != null) {
					param.setValue(value);
				}
			}
		}
		
		//get authentication variables
		String authName = "";
		String authPwd = "";
		String authFeed = entry.getAttribute(WsdlPluginConstants.ATTR_AUTH_SERVICE);
		// Only the exact, case-sensitive string "on" enables HTTP authentication; a missing
		// attribute, "off" or "ON" leaves it off.
		boolean isAuthFeed = authFeed != null && authFeed.equals(WsdlPluginConstants.AUTH_ON);
		
		if(isAuthFeed) {
			String pluginId = getId();
			// Prefix, plugin id, object id and connid joined by colons; e.g. plugin id "p1" and
			// object id "42" give "service:p1:42:connid".
			String connName = WsdlPluginConstants.SERVICE_SUFFIX + ":" + pluginId
			    + ":" + entry.getObjectId() + ":" + WsdlPluginConstants.ATTR_CONN_ID;				
			
			ConnectionHelper connHelper = entry.getConnectionHelper();
			Map<String, String> conns = connHelper.getConnectionByName(connName);
			// With no stored connection the credentials stay empty strings, yet HTTP auth is still
			// switched on below.
			if (conns != null)
			{
				authName = ConnectionHelper.getUsername(conns);
				authPwd = ConnectionHelper.getPassword(conns);
			}
		}		
		
		//build the SOAP request and configure the client
		String soapResult = null;
		SoapClient client = new SoapClient();
		client.setSoapOperation(operation);
		// Built after the request overrides were applied, so the envelope carries the merged
		// parameter values.
		SOAPEnvelope soapEnv = client.prepareSOAPEnvelope(headerXML, bodyXML, parameters);
		client.setEndpoint(endpoint);
		client.setTargetNamespace(targetNamespace);
		// operation is dereferenced here, so a null stored operation ends in a
		// NullPointerException that none of the catches handle.
		client.setSoapAction(operation.getSOAPAction());
		client.setDocStyle(operation.isDocumentStyle());
		client.setUse(operation.getUse());
		if(isAuthFeed) {
			client.setHTTPAuthEnabled(isAuthFeed);
			client.setUsername(authName);
			client.setPassword(authPwd);
		}
		// add security handlers to SOAP message if necessary

		String basicSec = entry.getAttribute(WsdlPluginConstants.ATTR_USER_TOKEN_SERVICE);
		boolean isBasicSec = basicSec !=null && basicSec.equals(WsdlPluginConstants.AUTH_ON);
		String binarySec = entry.getAttribute(WsdlPluginConstants.ATTR_BINARY_TOKEN_SERVICE);
		boolean isBinarySec = binarySec !=null && binarySec.equals(WsdlPluginConstants.AUTH_ON);
		String timestampSec = entry.getAttribute(WsdlPluginConstants.ATTR_TIMESTAMP_TOKEN_SERVICE);
		boolean istimestampSec = timestampSec != null && timestampSec.equals(WsdlPluginConstants.AUTH_ON);
		
		// Handlers are added in a fixed order, user token, then timestamp, then binary token, each
		// only when its attribute is "on"; e.g. all three on gives user token, timestamp, binary,
		// and only timestamp on gives just the timestamp handler.
		if (isBinarySec) {
			if (isBasicSec) {
				client.addSecurityHandler(WsdlEditorPlugin.getUserTokenHandler(entry, getId()));	
			}
			if (istimestampSec){
				client.addSecurityHandler(new TimestampHandler());
			}
			client.addSecurityHandler(WsdlEditorPlugin.getBinaryTokenHandler(entry, getId()));			
		} else if (isBasicSec) {
			client.addSecurityHandler(WsdlEditorPlugin.getUserTokenHandler(entry, getId()));				
			if (istimestampSec){
				client.addSecurityHandler(new TimestampHandler());
			}
			
		} else if (istimestampSec){
			client.addSecurityHandler(new TimestampHandler());
		}
			
		SOAPEnvelope resSoapEnv = client.call(soapEnv);
		StringWriter resultString = new StringWriter();
		//response, return the first element of body if exists
		if(resSoapEnv != null && resSoapEnv.getBody() != null) {
			Iterator iter = resSoapEnv.getBody().getChildElements();
			// Taking at most two children is enough to tell an empty body, a single child and
			// several children apart.
			Object obj1 = iter!= null && iter.hasNext() ? iter.next() : null;
			Object obj2 = iter!= null && iter.hasNext() ? iter.next() : null;
			// E.g. a body holding <a/><b/> is serialized with the Body element as root, while a
			// body holding only <a/> serializes just <a/>, so the parsed root differs between the
			// cases.
			if(obj1 != null && obj2 != null) {//multiple entries, return the entire body
				resSoapEnv.getBody().serialize(resultString);
				soapResult = resultString.toString();
			}
			else if(obj1 != null) {//return first entry of body
				resSoapEnv.getBody().getFirstElement().serialize(resultString);
				soapResult = resultString.toString();
			}
			else {
				return new FeedContent(null);
			}
			
			//neutralize embedded XML declarations, then un-escape '<' and '>'
			String soapResultEncoded = soapResult.replaceAll("(&lt;\\?xml)","&lt;xml").replaceAll("(\\?&gt;)", "/&gt;").replaceAll("&lt;","<").replaceAll("&gt;", ">");
			
			//parse the response and convert it to Atom
			Document doc = null;
			FeedContent fc = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				// setFeature throws ParserConfigurationException when the parser does not
				// recognise a feature, which lands in the first catch below and returns empty
				// content.
				disableExternalEntities(factory);
				DocumentBuilder builder = factory.newDocumentBuilder();				
				// The rewritten text turns an escaped payload such as &lt;?xml
				// version="1.0"?&gt;&lt;r/&gt; into <xml version="1.0"/><r/>, so escaped markup
				// parses as real elements.
				doc = builder.parse(new ByteArrayInputStream(soapResultEncoded.getBytes("UTF-8" )));
				
				NodeList nodes = doc.getChildNodes();
				nodes.item(0);
				
				fc = AtomGenerator.createAtomDoc(doc, entry, getMaxNumberOfEntriesParam(rdata));	
				 
				// A null result or one without a feed is logged and replaced by an empty
				// FeedContent rather than error XML.
				if (fc != null && fc.getFeed() != null)
				{
					return fc;
				}
				else {
					log.error("Failed to generate feed.");
					fc = new FeedContent(null);
					return fc;
				}
			} 
			catch(ParserConfigurationException e) {
				log.error("Error creating DOM document: " + e.toString());
				return new FeedContent(null);
			} 
			catch (SAXException e) {
				// Un-escaping can break well-formedness, e.g. text "a &lt; b" becomes "a < b", so
				// the serialized reply is parsed again exactly as received.
				if (isDebug)
					log.debug("Error parsing SOAP response to Document: " + e.toString());
				// fall back to parsing the unmodified response
				try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				disableExternalEntities(factory);
				DocumentBuilder builder = factory.newDocumentBuilder();				
				doc = builder.parse(new ByteArrayInputStream(soapResult.getBytes("UTF-8" )));
				fc = AtomGenerator.createAtomDoc(doc, entry, getMaxNumberOfEntriesParam(rdata));
				 
				if (fc != null && fc.getFeed() != null)
				{
					return fc;
				}
				else {
					log.error("Failed to generate feed.");
					fc = new FeedContent(null);
					return fc;
				}
				
				} catch (Exception e1) {
					// Any failure of the fallback parse or feed build, a parser configuration
					// error included, becomes error XML and reaches the return after this catch.
					log.error(e1.getMessage());
					error = MashupUtils.buildErrorXml(new GeneratorException(e1));
					if (failed!=null) failed[0]=e1;
					fc = new FeedContent(MashupUtils.getBytesFromContent(error), entry.getLifeTime());
				}
				
			}
			// Reached only after the fallback failed; fc then holds the error content.
			return fc;
		}
		else {
			// A null reply envelope or body gives an empty FeedContent, not error XML.
			log.error("Soap envelope or body is null");
			return new FeedContent(null);
		}
		} catch (ClassNotFoundException e) {
			// Each catch logs, wraps the cause in GeneratorException for the error XML and records
			// it in failed[0], then control reaches the shared return at the end.
			log.error("Unable to serialize/deserialize resources.", e);
			error = MashupUtils.buildErrorXml(new GeneratorException(e));
			if (failed!=null) failed[0]=e;
		} catch (RemoteException | WSSecurityException e) {
			log.error("Failed to call webservice: " + endpoint, e);
			error = MashupUtils.buildErrorXml(new GeneratorException(e));
			if (failed!=null) failed[0]=e;
		} catch (SOAPException e) {
			log.error("Failed to call webservice: " + endpoint, e);
			error = MashupUtils.buildErrorXml(new GeneratorException(e));
			if (failed!=null) failed[0]=e;
		} catch (IOException e) {
			log.error("Error writing Atom document.", e);
			error = MashupUtils.buildErrorXml(new GeneratorException(e));
			if (failed!=null) failed[0]=e;
		} catch (XMLStreamException e) {
			log.error("Error parsing SOAP Respone.", e);
			error = MashupUtils.buildErrorXml(new GeneratorException(e));
			if (failed!=null) failed[0]=e;
		}
		
		//return error as rss feed content
		byte[] bytes = MashupUtils.getBytesFromContent(error);
		// The error feed keeps the entry's lifetime, as the early resource-failure return does.
		return new FeedContent(bytes, entry.getLifeTime());
	}

	// keep the parser from resolving external entities and DTDs in the remote response
	private static void disableExternalEntities(DocumentBuilderFactory factory) throws ParserConfigurationException {
		// The first two SAX features stop external general and parameter entities from being
		// expanded; the third stops a non-validating parser from loading an external DTD.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

}
