/*
 * Sends a SOAP 1.1 request built from an XML template and returns the response body as a string.
 * Both call overloads take the same path: the parameter list becomes a map, the map fills the
 * template, the result is parsed with the StAX factory from SoapClient (DTDs and external entities
 * off), and the parsed element goes into a default envelope. The envelope is then sent by a
 * blocking out-in Axis2 operation to the endpoint given to the constructor. The second overload
 * also parses a header template into the envelope header. Transport resources are released in a
 * finally block after each call.
 */
package com.ibm.mashuphub.plugin.wsdl;

import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SoapClient2 {

	final static Log log = LogFactory.getLog(SoapClient2.class);	
	private static boolean isDebug = log.isDebugEnabled();
	
	
	private String endpoint;
	private String targetNamespace;
	
	String result;
	 private static final String NS = "ns1";	
	 private static final String NS_PREFIX = NS + ":";	 
	 private static final String XMLNS = "xmlns";	
	 private static final String XSD_PREFIX = "xsd:";
	 private static final String XSI_TYPE = "xsi:type";
	 
	public SoapClient2(String endpoint, String tatgetNamespace){
		this.endpoint = endpoint;
		this.targetNamespace = tatgetNamespace;
	}

	// sends a request with only a soap body
	public String call(String sourceXML, SoapOperation operation, List<OperationParameter> params,boolean secured, String username, String password) throws SOAPException, ServiceException, RemoteException, AxisFault, XMLStreamException{
		
		
		// Get values for namespaces in SoapBody as Map<prefix, name>
		Map<String, String> paramsMap = XSDTypeUtils.getXMLForParameters(params);
		
		// The parameter map is applied to the template to give outputXML, which must be one
		// well-formed XML document, since its root element becomes the request.
		String outputXML = null;
		
		
		// Apply formatting to xmlsource with param values
		outputXML = XSDTypeUtils.getXMLForParameters(sourceXML, paramsMap);

		XMLStreamReader parser = null;
		parser = SoapClient.createInputFactory().createXMLStreamReader(new StringReader(outputXML));
		
		StAXOMBuilder builder = new StAXOMBuilder(parser);
		// The template's root element becomes the only child of the SOAP body.
		OMElement reqElement = builder.getDocumentElement();
					
		// Build the service Client
		EndpointReference targetEPR = new EndpointReference(endpoint);
		log.info("end point: "+ endpoint);
		// create a new service client
		ServiceClient client = new ServiceClient();
		// get options to set Properties like action , to, soap version
		Options options = client.getOptions();
		options.setTo(targetEPR);
		
		// set the encoding		
		try {
		// The CHARACTER_SET_ENCODING property is set only when the operation is not document
		// style.
		if(!operation.isDocumentStyle()){
		  // Set only for operations that are not document style, using the default character set
		  // as the value.
		  options.setProperty("CHARACTER_SET_ENCODING", MessageContext.DEFAULT_CHAR_SET_ENCODING);
		}
		
		// When secured, HTTP Basic credentials go out preemptively, with the first request rather
		// than after a 401 challenge; "Basic" is the only scheme offered.
		if (secured){
		    // for HTTP Basic Auth
			HttpTransportProperties.Authenticator  auth = new HttpTransportProperties.Authenticator();
			List<String> authSchemes = new ArrayList<String>();
			authSchemes.add("Basic");
			auth.setPreemptiveAuthentication(true);
			auth.setAuthSchemes(authSchemes);
			auth.setUsername(username);
			auth.setPassword(password);
			options.setProperty(
			        "_NTLM_DIGEST_BASIC_AUTHENTICATION_",
			        auth);
			

		}
		// The SOAP action comes from the operation, not from a field of this class.
		options.setAction(operation.getSOAPAction());

		// setting a time out
		options.setTimeOutInMilliSeconds(60000);
		
		// Options are attached before createClient, so the operation client made next uses the
		// target, action, timeout and auth set above; the timeout of 60000 ms is 60 seconds.
		client.setOptions(options);
		OperationClient operationClient = null;
		
		// create a client
		operationClient = client.createClient(ServiceClient.ANON_OUT_IN_OP);
		MessageContext outMsgCtx = new MessageContext();		
		
		SOAPFactory fac = OMAbstractFactory.getSOAP11Factory();
		SOAPEnvelope envelope = fac.getDefaultEnvelope();		
		envelope.getBody().addChild(reqElement);
		if(isDebug) log.debug("SOAP Request : "+ envelope);
		outMsgCtx.setEnvelope(envelope);

		operationClient.addMessageContext(outMsgCtx);		
		
		// With true, execute blocks until the exchange completes, so the "In" message context read
		// next already holds the response envelope; a SOAP fault or transport error propagates to
		// the caller as an AxisFault.
		operationClient.execute(true);
		
		MessageContext inMsgtCtx = operationClient.getMessageContext("In");
		SOAPEnvelope response = inMsgtCtx.getEnvelope();		
		if(isDebug) log.debug("SOAP Response : "+ response);
		
		StringWriter resultString = new StringWriter();
		
			// Serializing the Body element writes the Body wrapper and its children, not just the
			// payload.
			response.getBody().serialize(resultString);
		
		
		String resultXML = resultString.toString();		
		
		// Only these three entities are turned back into characters; for example a serialized
		// &lt;price&gt; becomes <price>, so markup that a service returned escaped inside text
		// comes back as markup.
		resultXML = resultXML.replace("&lt;", "<");
		resultXML = resultXML.replace("&gt;", ">");
		resultXML = resultXML.replace("&quot;", "\"");
		

		return resultXML;
		} finally {
			client.cleanupTransport();
			client.cleanup();
		}
	}
	
	// sends a request with a soap header and a soap body
	public String call(String soapHeader, String soapBody, SoapOperation operation, List<OperationParameter> params,boolean secured, String username, String password) throws SOAPException, ServiceException, RemoteException, AxisFault, XMLStreamException{
		
		// Get values for namespaces in SoapHeader and SoapBody as Map<prefix, name>
		Map<String, String> paramsMap = XSDTypeUtils.getXMLForParameters(params);
		
		// Both templates are filled from the same parameter map, so a placeholder may appear in
		// either the header or the body.
		String headerXML = null;
		String bodyXML = null;
		
		
		// Apply formatting to xmlsource with param values
		headerXML = XSDTypeUtils.getXMLForParameters(soapHeader, paramsMap);
		bodyXML = XSDTypeUtils.getXMLForParameters(soapBody, paramsMap);
		
		// Each template gets its own reader, so each must be a separate well-formed document with
		// one root element.
		XMLStreamReader hParser = null;
		hParser = SoapClient.createInputFactory().createXMLStreamReader(new StringReader(headerXML));

		XMLStreamReader bParser = null;
		bParser = SoapClient.createInputFactory().createXMLStreamReader(new StringReader(bodyXML));
		
		
		StAXOMBuilder hBuilder = new StAXOMBuilder(hParser);
		OMElement reqHElement = hBuilder.getDocumentElement();		
		StAXOMBuilder bBuilder = new StAXOMBuilder(bParser);
		OMElement reqBElement = bBuilder.getDocumentElement();
					
		// Build the service Client
		EndpointReference targetEPR = new EndpointReference(endpoint);
		log.info("end point: "+ endpoint);
		// create a new service client
		ServiceClient client = new ServiceClient();
		// get options to set Properties like action , to, soap version
		Options options = client.getOptions();
		options.setTo(targetEPR);
		
		// set the encoding
		try {
		if(!operation.isDocumentStyle()){
		  options.setProperty("CHARACTER_SET_ENCODING", MessageContext.DEFAULT_CHAR_SET_ENCODING);
		}
		
		if (secured){
		    // for HTTP Basic Auth
			HttpTransportProperties.Authenticator  auth = new HttpTransportProperties.Authenticator();
			List<String> authSchemes = new ArrayList<String>();
			authSchemes.add("Basic");
			auth.setPreemptiveAuthentication(true);
			auth.setAuthSchemes(authSchemes);
			auth.setUsername(username);
			auth.setPassword(password);
			options.setProperty(
			        "_NTLM_DIGEST_BASIC_AUTHENTICATION_",
			        auth);
			

		}
		options.setAction(operation.getSOAPAction());

		// setting a time out
		options.setTimeOutInMilliSeconds(60000);
		
		client.setOptions(options);
		OperationClient operationClient = null;
		
		// create a client
		operationClient = client.createClient(ServiceClient.ANON_OUT_IN_OP);
		MessageContext outMsgCtx = new MessageContext();		
		
		SOAPFactory fac = OMAbstractFactory.getSOAP11Factory();
		SOAPEnvelope envelope = fac.getDefaultEnvelope();		
		// The header template's root is added as one header block as it stands; the envelope gets
		// exactly one header child and one body child.
		envelope.getHeader().addChild(reqHElement);
		
		envelope.getBody().addChild(reqBElement);		
		if(isDebug) log.debug("SOAP Request : "+ envelope);
		outMsgCtx.setEnvelope(envelope);

		operationClient.addMessageContext(outMsgCtx);		
		
		// Same blocking out-in exchange as the body-only overload, with identical options,
		// response handling and unescaping.
		operationClient.execute(true);
		
		MessageContext inMsgtCtx = operationClient.getMessageContext("In");
		SOAPEnvelope response = inMsgtCtx.getEnvelope();		
		if(isDebug) log.debug("SOAP Response : "+ response);
		
		StringWriter resultString = new StringWriter();
		
		response.getBody().serialize(resultString);
		
		
		String resultXML = resultString.toString();		
		
		resultXML = resultXML.replace("&lt;", "<");
		resultXML = resultXML.replace("&gt;", ">");
		resultXML = resultXML.replace("&quot;", "\"");
		

		return resultXML;
		} finally {
			client.cleanupTransport();
			client.cleanup();
		}
	}
	
	
}
