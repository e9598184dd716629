package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.soap.SOAPException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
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
import org.apache.rampart.util.Axis2Util;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;

/**
 * Builds SOAP 1.1 envelopes from header and body templates filled with parameter values. It runs
 * the registered WS-Security handlers over them and sends each one with Axis2 as a single out-in
 * exchange. Connection settings are held in fields, so one instance carries one endpoint's
 * configuration.
 */
public class SoapClient {

	static final Log log = LogFactory.getLog(SoapClient.class);
	/**
	 * Read once when the class loads, so changing the log level at runtime does not change this
	 * class's debug output.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	/**
	 * BouncyCastle goes after the JVM's own providers before WSS4J starts, which would otherwise put
	 * it second: its RSASSA-PSS would then serve the hub's own TLS handshakes, and fail them.
	 */
	static {
		WSSConfig.appendJceProvider("BC", "org.bouncycastle.jce.provider.BouncyCastleProvider");
	}
	
	private boolean isHTTPAuthEnabled ;
	
	private String username;
	private String password;
	private String endpoint;
	private String targetNamespace;
	private boolean isDocStyle;
	private String use;
	private String soapAction;
	
	// the operation being called, used to tell the kind of wsdl endpoint
	private SoapOperation soapOperation = null; 
	
	/**
	 * With soapOperation null, prepareSOAPEnvelope never unwraps and always adds the body as one
	 * element.
	 */
	public SoapClient(){
      soapOperation = null;
	}

	public boolean isHTTPAuthEnabled() {
		return isHTTPAuthEnabled;
	}
	public void setHTTPAuthEnabled(boolean isHTTPAuthEnabled) {
		this.isHTTPAuthEnabled = isHTTPAuthEnabled;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEndpoint() {
		return endpoint;
	}
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
	public String getTargetNamespace() {
		return targetNamespace;
	}
	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}
	public boolean isDocStyle() {
		return isDocStyle;
	}
	public void setDocStyle(boolean isDocStyle) {
		this.isDocStyle = isDocStyle;
	}
	public String getSoapAction() {
		return soapAction;
	}
	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}
	public String getUse() {
		return use;
	}
	public void setUse(String use) {
		this.use = use;
	}
	
	public SoapOperation getSoapOperation() {
		return soapOperation;
	}
	public void setSoapOperation(SoapOperation soapOperation) {
		this.soapOperation = soapOperation;
	}

	/**
	 * Creates a StAX input factory that does not resolve DTDs or external entities.
	 */
	static XMLInputFactory createInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/**
	 * Prepare the required SOAPEnvelope object
	 * from the header and body templates filled with the parameter values.
	 * @param soapHeader
	 * @param soapBody
	 * @param params
	 * @return
	 * @throws XMLStreamException 
	 */
	public SOAPEnvelope prepareSOAPEnvelope(String soapHeader, String soapBody, List<OperationParameter> params) throws XMLStreamException{
		
		// Get values for namespaces in soapHeader and SoapBody as Map<prefix, name>
		Map<String, String> paramsMap = XSDTypeUtils.getXMLForParameters(params);
		
		// A null template leaves its part null, and the default envelope then keeps an empty
		// header or body.
		String header = null, body = null;
		
		// Apply formatting to xmlsource with param values
		if(soapHeader != null) 
		  header = XSDTypeUtils.getXMLForParameters(soapHeader, paramsMap);
		if(soapBody != null)
		  body = XSDTypeUtils.getXMLForParameters(soapBody, paramsMap);
		
		// SOAP 1.1 matches the text/xml content type and the 1.1 envelope URI that call() sets on
		// the request.
		SOAPFactory fac = OMAbstractFactory.getSOAP11Factory();
		SOAPEnvelope soapEnv = fac.getDefaultEnvelope();		
		
		// Build SOAP Header Document
		if(header != null){
			XMLStreamReader parser = null;
			parser = createInputFactory().createXMLStreamReader(new StringReader(header));
			StAXOMBuilder builder = new StAXOMBuilder(parser);
			OMElement headerElement = builder.getDocumentElement();
			// A root named WSDLParser.MULTIPART_HEADER_NAME only wraps several header blocks. Its
			// children become separate header entries and the wrapper itself is not sent. Any
			// other root is added as one header block.
			if(headerElement != null && headerElement.getLocalName()!= null) {
				if(headerElement.getLocalName().trim().equals(WSDLParser.MULTIPART_HEADER_NAME)){
					Iterator<OMElement> iter = headerElement.getChildElements();
					while (iter.hasNext()){
						OMElement headerPart = (OMElement)iter.next();
						soapEnv.getHeader().addChild(headerPart);
					}
				} else {
					soapEnv.getHeader().addChild(headerElement);
				}
			}
		}
		
		// Build SOAP Body Document
		if((body != null) && (!body.trim().equals("")) ){
			
			
			//  For Document style the first element is <soap:Body>, the underline operation request should be the soap body's children. 
			//  3 cases : 
			//      1)Document literal unwrapped:
			//        the root element is the operation's element, while its children are the request's elements.
			//        so we enter the if clause.
			//      2)Document literal wrapped ie. <GetPriceRequest><code></code></GetPriceRequest>.
			//        the body has one element and the element is the request "GetPriceRequest", the request's children is the operation's elements "productID" and "productValue"
			//        so we enter the else clause.
			//      3)RPC 
			//        rpc style is similar with document literal wrapped, we use the same WSDL analysis for 2).
			//        enter the else clause.

			if(isDebug) log.debug("Doc Literal Unwrapped"); 
			// Unwrapping needs all three: an operation is set, it is document style, and it is not
			// wrapped. Even then the root name must equal the operation name, or the body is added
			// whole.
			if(soapOperation != null && soapOperation.isDocumentStyle() && (!soapOperation.isWrappedStyle())){
				    Element root = XSDTypeUtils.stringToJDom(body).getRootElement();
				    // check if the root is operation request node
				    if(root.getName().equals(this.soapOperation.getName())){
				    	// Only element children are kept, and text between them is dropped. Each
				    	// child is serialized compactly and reparsed as its own body entry. For
				    	// example, <getPrice><a/><b/></getPrice> yields the two body entries a and
				    	// b.
				    	List nodeList =  root.getContent(new ElementFilter());
				    	Iterator iterator = nodeList.iterator();
				    	while(iterator.hasNext()){
				    		Element temp = (Element)iterator.next(); 
						    XMLOutputter output = new XMLOutputter();
						    output.setFormat(Format.getCompactFormat());
						    String part = output.outputString(temp);
							soapEnv.getBody().addChild(buildOMElement(part));
				    	}
				    }else{
				    	soapEnv.getBody().addChild(buildOMElement(body));
				    }

		 	}else{
				soapEnv.getBody().addChild(buildOMElement(body));
			}
		}
		return soapEnv;
	}
	
	/**
	 * Handlers run in the order they were added, and each receives the envelope returned by the
	 * one before. Returns the envelope of the "In" message context.
	 */
	public SOAPEnvelope call(SOAPEnvelope soapEnvelope) throws SOAPException, AxisFault, WSSecurityException{
		
		//-----------------------------------------------------------------		
		//ws-security start point
		//----------------------------------------------------------------
		
		//create the security header
		
		Document doc = null;
		try {
			// The security header is built on this DOM copy of the envelope, and handlers receive
			// both the copy and the envelope.
			doc = Axis2Util.getDocumentFromSOAPEnvelope(soapEnvelope, false);
		} catch (Exception e1) {

			throw new WSSecurityException(e1.getMessage(), e1);
		}
		ListIterator<WSSecurityHandler> iter = securityHandler.listIterator(); 
		String actor="";
		boolean mustUnderstand=false;
		// Empty actor and mustUnderstand false, so the receiver is not required to process the
		// security header.
		WSSecHeader secHeader = new WSSecHeader(actor,mustUnderstand);
		secHeader.insertSecurityHeader(doc);
		boolean hasBinaryToken = false;
		while (iter.hasNext()){
			WSSecurityHandler handler = iter.next();
		    if(handler instanceof BinaryTokenHandler)
		    	hasBinaryToken = true;
		    soapEnvelope = handler.handle(soapEnvelope,secHeader,doc);
		}
		
		//if there is no binary token, the resulting DOM security header has to be serialized
		//into the SoapEnvelope header here; a binary token handler adds the header itself.
		try{
			if(!hasBinaryToken)
			  soapEnvelope.getHeader().addChild(buildOMElement(serializeXML(secHeader.getSecurityHeader())));
		}catch(Exception e){
			// Any serialization or parse failure is rethrown as WSSecurityException with the
			// original exception kept as the cause.
			throw new WSSecurityException(e.getMessage(), e);
		}
		
		//-----------------------------------------------------------------
		//ws-security end point
		//-----------------------------------------------------------------
		
		
		EndpointReference targetEPR = new EndpointReference(endpoint);

		// create a new service client
		ServiceClient client = new ServiceClient();
		try {
		// get options to set Properties like action , to, soap version
		Options options = client.getOptions();
		
		// compatible with .net service. dotNET throws a mustUnderstand Fault and a Soap Fault, and the sub Soap Fault node is the mustUnderstand Fault.
		// without this, the wrong sub fault information is taken from the Detail Fault Node,
		// while the correct fault message is in the fault string node.
	    options.setProperty("mustUnderstand", "false");
		

		options.setTo(targetEPR);
		if(isHTTPAuthEnabled()) {
			// set authentication
			HttpTransportProperties.Authenticator  auth = new HttpTransportProperties.Authenticator();
			List<String> authSchemes = new ArrayList<String>();
			authSchemes.add("Basic");
			// Preemptive Basic sends the credentials with the first request instead of waiting for
			// a 401 challenge. Basic is the only scheme offered.
			auth.setPreemptiveAuthentication(true);
			auth.setAuthSchemes(authSchemes);
			auth.setUsername(username);
			auth.setPassword(password);
			options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", auth);
		}


		// set the proxy info. 
		if(!Util.isProxyInfoCached()) Util.setCacheProxyValue();
		// The proxy is used only when the cached "proxySet" value is "true", ignoring case.
		// proxyPort must parse as an int, or NumberFormatException is thrown. A port of 0 or less,
		// or an empty host, user or password, leaves that setting unset.
		boolean useHttpProxy = Boolean.valueOf(Util.getCacheProxyValue("proxySet")).booleanValue();
		if(useHttpProxy){
			HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
	        String proxyHost = Util.getCacheProxyValue("proxyHost");
	        int proxyPort = Integer.parseInt(Util.getCacheProxyValue("proxyPort"));
	        String proxyUser = Util.getCacheProxyValue("proxyUser");
	        String proxyPass = Util.getCacheProxyValue("proxyPwd");
	        if((proxyHost!=null)&&!(proxyHost.equals(""))){proxyProperties.setProxyName(proxyHost);};
	        if(proxyPort>0){proxyProperties.setProxyPort(proxyPort);};
	        if((proxyUser!=null)&&!(proxyUser.equals(""))){proxyProperties.setUserName(proxyUser);};
	        if((proxyPass!=null)&&!(proxyPass.equals(""))){proxyProperties.setPassWord(proxyPass);};
	        options.setProperty("PROXY", proxyProperties);
		}


		options.setAction(getSoapAction());



		// setting a time out
		options.setTimeOutInMilliSeconds(60000);

		// The options, including the 60000 ms (60 second) timeout, must be set on the client
		// before the operation client is created from it.
		client.setOptions(options);
		OperationClient operationClient = null;

		// create a client
		operationClient = client.createClient(ServiceClient.ANON_OUT_IN_OP);
		// ANON_OUT_IN_OP sends one message and waits for one reply.
		MessageContext outMsgCtx = new MessageContext();

		// soapEnvelope is the one the security handlers have worked on.
		// the content type of the request is set to "text/xml".
		outMsgCtx.setEnvelope(soapEnvelope);	
		operationClient.addMessageContext(outMsgCtx);
		// text/xml and the SOAP 1.1 envelope URI must stay consistent with the SOAP 1.1 factory
		// used to build the envelope.
		operationClient.getOptions().setProperty("ContentType", "text/xml");
		operationClient.getOptions().setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
		
		// disable chunking so the request is sent with a content length
		operationClient.getOptions().setProperty("__CHUNKED__", Boolean.FALSE);

		if(isDebug) log.debug("Soap request envelope : " + soapEnvelope);

		// execute & complete the operation client
		try{
		// true blocks until the exchange completes.
		operationClient.execute(true);
		} 
		catch(AxisFault fault){
			//.net: ignore the mustUnderstand soap fault and treat the message as correct.
			if(fault.getMessage().startsWith("Must Understand check failed")){
				// The response is still read below after this fault.
				if(isDebug) log.debug(fault.getMessage());
			}
			//other soap fault.
			else{
				if(isDebug) log.debug(fault.getMessage());
				// Only the message is carried into the new AxisFault.
				throw new AxisFault(fault.getMessage());
			}
		}
		catch(Throwable t){
			log.error(t.getMessage());	
			throw new AxisFault(t.getMessage(), t);
		}

		// "In" is the label of the reply message context.
		MessageContext inMsgCtx = operationClient.getMessageContext("In");
		SOAPEnvelope response = inMsgCtx.getEnvelope();
		if(isDebug) log.debug("Soap response envelope : " + response);
		if (response != null)
			response.build();
	
		return response;
		} finally {
			client.cleanup();
		}
	}
	

	/**
	 * The string must hold exactly one root element. Parsing uses the factory with DTDs and
	 * external entities off.
	 */
	static public OMElement buildOMElement(String xmlString) throws XMLStreamException, FactoryConfigurationError {  
		XMLStreamReader parser = null;
		parser = createInputFactory().createXMLStreamReader(new StringReader(xmlString));
		StAXOMBuilder builder = new StAXOMBuilder(parser);
		return builder.getDocumentElement();
	}  
	/**
	 * Same as the String overload; the parser determines the encoding from the stream.
	 */
	static public OMElement buildOMElement(InputStream stream) throws XMLStreamException, FactoryConfigurationError {  
		XMLStreamReader parser = null;		
		parser = createInputFactory().createXMLStreamReader(stream);
		StAXOMBuilder builder = new StAXOMBuilder(parser);
		return builder.getDocumentElement();
	} 
	
	/**
	 * utility method to serialize Xml without indenting or XML declaration
	 * 
	 * @param ele Element to be serialized
	 * @return Serialized Xml
	 */
	public static String serializeXML(org.w3c.dom.Element ele) throws Exception {
		
		// Namespaces are on so that prefixes used by the element are declared in the output.
		// Without an XML declaration, the result can be passed straight to buildOMElement.
		StringWriter writer = new StringWriter();
		OutputFormat formatter = new OutputFormat();
		XMLSerializer s = new XMLSerializer(writer, formatter);
		formatter.setIndenting(false);
		formatter.setOmitXMLDeclaration(true);
		s.setNamespaces(true);
		formatter.setEncoding("utf-8");
		s.serialize(ele);
		
		return writer.toString();
	}
	
	/**
	 * Handlers stay registered for every later call() on this instance, and this class never
	 * removes them.
	 */
	List <WSSecurityHandler> securityHandler= new ArrayList<WSSecurityHandler>();
	public void  addSecurityHandler(WSSecurityHandler handler) {
		securityHandler.add(handler);
	}
	
	
	
	/*--------------------------------------------------------------------------------------
	 *   This method will generate the preview of the soap message built from the request
	 *   templates.  input : the source SOAP body template, soap header
	 *   and flag to say if the source template is request unwrapped .
	 *   output : the resultant soap message preview.
	 *-------------------------------------------------------------------------------------- */
	public static String previewSoapRequest(String soapBody, String soapHeader, boolean unwrapped) throws XMLStreamException, FactoryConfigurationError, JDOMException, IOException, ClassNotFoundException{   	
	   	// Header handling matches prepareSOAPEnvelope, but the templates are used as given, with
	   	// no parameter substitution.
	   	SOAPFactory fac = OMAbstractFactory.getSOAP11Factory();
	   	SOAPEnvelope soapEnv = fac.getDefaultEnvelope();
 	
        //Building Header
        boolean isHeader = (soapHeader!=null&&soapHeader.trim().length()>0);
        boolean isBody = (soapBody!=null&&soapBody.trim().length()>0);
        if(isHeader){ 
			XMLStreamReader parser = null;
			parser = createInputFactory().createXMLStreamReader(new StringReader(soapHeader));
			StAXOMBuilder builder = new StAXOMBuilder(parser);
			OMElement headerElement = builder.getDocumentElement();
			if(headerElement != null && headerElement.getLocalName()!= null) {
				if(headerElement.getLocalName().trim().equals(WSDLParser.MULTIPART_HEADER_NAME)){
					Iterator<OMElement> iter = headerElement.getChildElements();
					while (iter.hasNext()){
						OMElement headerPart = (OMElement)iter.next();
						soapEnv.getHeader().addChild(headerPart);
					}
				} else {
					soapEnv.getHeader().addChild(headerElement);
				}
			}
        }
        
        //Building Body
        if((soapBody != null) && (!soapBody.trim().equals("")) ){
        	// Unlike prepareSOAPEnvelope, the root name is not checked: every element child of the
        	// root becomes a body entry.
        	if(unwrapped){
				    Element root = XSDTypeUtils.stringToJDom(soapBody).getRootElement();
				    List nodeList =  root.getContent(new ElementFilter());
				    Iterator iterator = nodeList.iterator();
				    while(iterator.hasNext()){
				    	Element temp = (Element)iterator.next(); 
					    XMLOutputter output = new XMLOutputter();
					    output.setFormat(Format.getCompactFormat());
					    String part = output.outputString(temp);
						soapEnv.getBody().addChild(buildOMElement(part));
				    }
		 	}
        	else{
				soapEnv.getBody().addChild(buildOMElement(soapBody));
			}
		}
       
        // The envelope is reparsed so it can be pretty-printed with indentation.
        SAXBuilder saxBuilder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
        org.jdom.Document jdomDocument	= saxBuilder.build(new StringReader((soapEnv).toString()));

    	XMLOutputter output = new XMLOutputter();
    	output.setFormat(Format.getPrettyFormat());	        		        		
    	String preview = output.outputString(jdomDocument);
    	// Only angle brackets are escaped, so the markup can be shown as page text. For example,
    	// <a> becomes &lt;a&gt;.
    	preview = preview.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		
		return preview;
	}
}
