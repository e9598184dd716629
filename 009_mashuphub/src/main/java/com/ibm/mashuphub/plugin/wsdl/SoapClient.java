/*
 * Builds SOAP 1.1 or 1.2 envelopes from header and body XML templates filled with operation
 * parameters, adds WS-Security headers through registered handlers, and sends the envelope to the
 * configured endpoint. Callers set the endpoint, transport, soap action, auth and timeout fields,
 * call prepareSOAPEnvelope, and pass its result to call. call then takes one of three send paths:
 * an Axis2 ServiceClient by default, a WSHttpClient for form or token passthrough login, or a
 * WSNtlmClient for NTLM. The last two return the reply as parsed by WSHelper. previewSoapRequest
 * builds the same envelope shape without an instance and renders it as HTML bytes for display.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.core.extension.IExecutionContext;
import com.ibm.mashuphub.helper.AuthHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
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
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.xml.security.Init;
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
 * The SoapClient class is used for issuing soap requests using Axis2.
 */
public class SoapClient {
	final static String copyright() {
		return "\n\nLicensed Materials - Property of Sample Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Vendor 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
	};

	final static Log log = LogFactory.getLog(SoapClient.class);
	/**
	 * Read once when the class loads, so a log level changed later does not turn debug output on
	 * or off here.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	static {
		// Initializes the Apache XML Security library once, before any WS-Security header is built
		// in call.
		Init.init();
	}

	/**
	 * When true, call sends preemptive Basic auth with this object's username and password and
	 * never consults the auth helper.
	 */
	private boolean isHTTPAuthEnabled;
	private String username;
	private String password;
	private String endpoint;
	private String targetNamespace;
	private boolean isDocStyle;
	private String use;
	/**
	 * Used as the Axis2 action, and as the soapAction HTTP header on SOAP 1.1 requests sent
	 * through the form and NTLM clients.
	 */
	private String soapAction;
	/**
	 * When false and no proxy info is cached yet, call asks Util to cache proxy values before
	 * deciding whether the endpoint needs a proxy.
	 */
	private boolean useProxy;
	/**
	 * Defaults to SOAP 1.1. prepareSOAPEnvelope and the Axis2 path treat every value except SOAP12
	 * as 1.1, while the form and NTLM paths use the 1.1 content type only for SOAP11.
	 */
	private Transport transport = Transport.SOAP11;
	/**
	 * When set to a document style, unwrapped operation, prepareSOAPEnvelope splits a body rooted
	 * at the operation name into separate body entries.
	 */
	private SoapOperation soapOperation;
	/**
	 * Milliseconds, 60000 being one minute; only the Axis2 path applies it.
	 */
	private int timeout = 60000;
	/**
	 * Run in insertion order by call, each on the envelope returned by the previous one.
	 */
	List<WSSecurityHandler> securityHandler;
	/**
	 * Null after the no-argument constructor, yet call reads it whenever HTTP auth is not enabled.
	 */
	private IExecutionContext context;

	public SoapClient() {
		securityHandler = new ArrayList<WSSecurityHandler>();
		soapOperation = null;
	}

	public SoapClient(IExecutionContext context) {
		this.context = context;
		securityHandler = new ArrayList<WSSecurityHandler>();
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
	 * @return the transport
	 */
	public Transport getTransport() {
		return transport;
	}

	/**
	 * @param transport
	 *            the transport to set
	 */
	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public SOAPEnvelope prepareSOAPEnvelope(String soapHeader, String soapBody,
			List<OperationParameter> params) throws XMLStreamException,
			JDOMException {
		// Parameters are converted to a map once and substituted into both templates; a null
		// template leaves that part of the envelope empty.
		Map<String, String> paramsMap = XSDTypeUtils.getXMLForParameters(params);
		String header = null;
		String body = null;

		if (soapHeader != null) {
			header = XSDTypeUtils.getXMLForParameters(soapHeader, paramsMap);
			header = XSDTypeUtils.removeCommentNodes(header);
		}
		if (soapBody != null) {
			body = XSDTypeUtils.getXMLForParameters(soapBody, paramsMap);
			body = XSDTypeUtils.removeCommentNodes(body);
		}

		SOAPFactory fac = null;
		// Any transport other than SOAP12, including GET, POST and UNSUPPORTED, gets a SOAP 1.1
		// envelope.
		if (Transport.SOAP12 == transport) {
			fac = OMAbstractFactory.getSOAP12Factory();
		} else if (Transport.SOAP11 == transport) {
			fac = OMAbstractFactory.getSOAP11Factory();
		} else {
			fac = OMAbstractFactory.getSOAP11Factory();
		}

		SOAPEnvelope soapEnv = fac.getDefaultEnvelope();

		if (header != null) {
			XMLStreamReader parser = null;
			parser = createInputFactory().createXMLStreamReader(
					new StringReader(header));
			StAXOMBuilder builder = new StAXOMBuilder(parser);
			OMElement headerElement = builder.getDocumentElement();
			if (headerElement != null && headerElement.getLocalName() != null) {
				// An element with the multipart header name only wraps several header parts: each
				// of its children becomes its own header entry, and the wrapper itself is dropped.
				if (headerElement.getLocalName().trim().equals(
						WSDLParser.MULTIPART_HEADER_NAME)) {
					// add all children parts of this header element
					// to the soap header
					Iterator<OMElement> iter = headerElement.getChildElements();
					while (iter.hasNext()) {
						OMElement headerPart = (OMElement) iter.next();
						soapEnv.getHeader().addChild(headerPart);
					}
				} else {
					soapEnv.getHeader().addChild(headerElement);
				}
			}
		}

		// A blank or whitespace-only body adds nothing, leaving the Body empty.
		if (body != null && !body.trim().equals("")) {
			if (isDebug)
				log.debug("Doc Literal Unwrapped");
			// Example of unwrapping: with operation getQuote, the body
			// <getQuote><symbol>X</symbol><date/></getQuote> yields two Body children, symbol and
			// date, each written in compact format and reparsed. A root with any other name is
			// added whole.
			if (soapOperation != null && soapOperation.isDocumentStyle()
					&& !soapOperation.isWrappedStyle()) {
				Element root = XSDTypeUtils.stringToJDom(body).getRootElement();
				if (root.getName().equals(soapOperation.getName())) {
					List nodeList = root.getContent(new ElementFilter());
					Iterator iterator = nodeList.iterator();
					while (iterator.hasNext()) {
						Element temp = (Element) iterator.next();
						XMLOutputter output = new XMLOutputter();
						output.setFormat(Format.getCompactFormat());
						String part = output.outputString(temp);
						soapEnv.getBody().addChild(buildOMElement(part));
					}
				} else {
					soapEnv.getBody().addChild(buildOMElement(body));
				}
			} else
				soapEnv.getBody().addChild(buildOMElement(body));
		}
		return soapEnv;
	}

	/**
	 * Calls answers a response for a request
	 * 
	 * @param soapEnvelope
	 *            request message
	 * @return
	 * @throws SOAPException
	 * @throws AxisFault
	 * @throws WSSecurityException
	 */
	public SOAPEnvelope call(SOAPEnvelope soapEnvelope)
			throws SOAPException, AxisFault, WSSecurityException, Exception {
		/**
		 * Insert all the supported ws-security UsernameToken headers to the
		 * soap envelope
		 */
		Document doc = null;
		try {
			// The envelope is copied into a DOM document so that WSS4J and the handlers can work
			// on it; a conversion failure is logged and rethrown unchanged.
			doc = Axis2Util.getDocumentFromSOAPEnvelope(soapEnvelope, false);
		} catch (Exception e1) {
			log.error("Error occurred", e1);
			throw e1;
		}
		ListIterator<WSSecurityHandler> iter = securityHandler.listIterator();
		String actor = "";
		boolean mustUnderstand = false;
		// One security header with an empty actor and mustUnderstand false is inserted before any
		// handler runs, and all handlers share it.
		WSSecHeader secHeader = new WSSecHeader(actor, mustUnderstand);
		secHeader.insertSecurityHeader(doc);

		boolean hasBinaryToken = false;
		boolean hasSecurityToken = false;
		while (iter.hasNext()) {
			// Set as soon as one handler exists, so with no handlers the DOM header is never
			// copied into the envelope.
			hasSecurityToken = true;
			WSSecurityHandler handler = iter.next();
			if (handler instanceof BinaryTokenHandler)
				hasBinaryToken = true;
			// A handler may return a different envelope, which is what the next handler and the
			// send step receive.
			soapEnvelope = handler.handle(soapEnvelope, secHeader, doc);
		}

		/*
		 * Unless a binary token handler was used, copy the collected security
		 * header into the soap header.
		 */
		try {
			if (!hasBinaryToken && hasSecurityToken) {
				soapEnvelope
						.getHeader()
						.addChild(
								buildOMElement(serializeXML(secHeader
										.getSecurityHeader())));
			}
		} catch (Exception e) {
			log.error("Error occurred", e);
			// Serialization or parse failures are rethrown as WSSecurityException with the same
			// message.
			throw new WSSecurityException(e.getMessage(), e);
		}

		EndpointReference targetEPR = new EndpointReference(endpoint);
		// Created before the try so that the finally block cleans it up on every exit, including
		// the early returns from the form and NTLM paths.
		ServiceClient client = new ServiceClient();
		try {
		Options options = client.getOptions();
		options.setProperty("mustUnderstand", "false");
		options.setTo(targetEPR);
		HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
		List<String> authSchemes = new ArrayList<String>();
		// Preemptive Basic sends the credentials with the first request instead of waiting for a
		// challenge; the authenticator goes into the options under Axis2's authentication property
		// key.
		if (isHTTPAuthEnabled()) {
			authSchemes.add("Basic");
			auth.setPreemptiveAuthentication(true);
			auth.setAuthSchemes(authSchemes);
			auth.setUsername(username);
			auth.setPassword(password);
			options.setProperty(
					"_NTLM_DIGEST_BASIC_AUTHENTICATION_",
					auth);
		} else {
			// The execution context decides the auth method, compared case-insensitively. Basic
			// uses the helper's credentials on the Axis2 path, while form, token passthrough and
			// NTLM return early through their own clients. Any other value, null included, falls
			// through to an Axis2 call without auth.
			AuthHelper authHelper = WSHelper.getAuthHelper(context);
			String authMethod = authHelper.getAuthMethod();
			if (isDebug)
				log.debug("authMethod: " + authMethod);
			if ("Basic".equalsIgnoreCase(authMethod)) {
				authSchemes.add("Basic");
				auth.setAuthSchemes(authSchemes);
				auth.setPreemptiveAuthentication(true);
				auth.setUsername(authHelper.getUsername());
				auth.setPassword(authHelper.getPassword());
				options.setProperty(
						"_NTLM_DIGEST_BASIC_AUTHENTICATION_",
						auth);
			} else if ("Form".equalsIgnoreCase(authMethod)
					|| "token_passthrough".equalsIgnoreCase(authMethod)) {
				// The envelope is posted by WSHttpClient, built from the current incoming request,
				// instead of Axis2; SOAP 1.1 gets text/xml plus a soapAction header, and any other
				// transport gets application/soap+xml.
				RequestData rdata = new RequestData(
						context.getRequestContext().getRequest());
				WSHttpClient wsclient = new WSHttpClient(rdata);
				wsclient.setContext(context);
				wsclient.setMethod(Transport.POST.toString());
				wsclient.setUrl(endpoint);
				if (Transport.SOAP11 == transport) {
					wsclient.addRequestHeader("Content-Type",
							"text/xml; charset=UTF-8");
					wsclient.addRequestHeader("soapAction", soapAction);
				} else {
					wsclient.addRequestHeader("Content-Type",
							"application/soap+xml; charset=UTF-8");
				}

				if (isDebug) {
					log.debug("Endpoint url          : " + endpoint);
					log.debug("Soap request envelope : " + soapEnvelope);
				}

				// Encoded as UTF-8 to match the charset declared in the Content-Type header.
				ByteArrayInputStream bin = new ByteArrayInputStream(
						soapEnvelope.toString().getBytes("UTF-8"));
				StringWriter writer = new StringWriter();
				wsclient.send(bin);
				wsclient.writeTo(writer);
				String response = writer.getBuffer().toString();
				if (isDebug) {
					log.debug("Soap response envelope : " + response);
				}
				// The proxy, timeout and chunking settings further down do not apply to this path.
				return WSHelper.processResponse(writer.getBuffer().toString());
			} else if ("NTLM".equalsIgnoreCase(authMethod)) {
				try {
					WSNtlmClient ntlmClient = new WSNtlmClient();
					ntlmClient.setEndpoint(endpoint);
					if (transport == Transport.SOAP11) {
						ntlmClient.addHttpHeader("Content-Type",
								"text/xml; charset=UTF-8");
						ntlmClient.addHttpHeader("soapAction", soapAction);
					} else {
						ntlmClient.addHttpHeader("Content-Type",
								"application/soap+xml; charset=UTF-8");
					}
					// NTLM settings come from the execution context; the HTTP headers are added
					// first, with the same content type rules as the form path.
					ntlmClient.init(WSHelper.getNtlmConfig(context));
					String sSoapEnvelope = soapEnvelope.toString();
					if (isDebug) {
						log.debug("Endpoint url          : " + endpoint);
						log.debug("Soap request envelope : " + sSoapEnvelope);
					}

					String response = ntlmClient.invoke(sSoapEnvelope);
					if (isDebug) {
						log.debug("Soap response envelope : " + response);
					}

					return WSHelper.processResponse(response);
				} catch (Exception e) {
					throw e;
				}
			}
		}

		// Proxy values are cached lazily, so the first call with useProxy false loads them.
		if (!useProxy && !Util.isProxyInfoCached()) {
			Util.setCacheProxyValue();
		}

		// The cached proxyPort must parse as a decimal integer, since Integer.parseInt throws
		// otherwise. A port of zero or less, and null or empty values for the other fields, leave
		// those properties unset.
		if (Util.useProxyForURL(getEndpoint())) {
			HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
			String proxyHost = Util.getCacheProxyValue("proxyHost");
			int proxyPort = Integer.parseInt(Util
					.getCacheProxyValue("proxyPort"));
			String proxyUser = Util.getCacheProxyValue("proxyUser");
			String proxyPass = Util.getCacheProxyValue("proxyPwd");
			String proxyDomain = Util.getCacheProxyValue("proxyNtlmDomain");

			if (proxyHost != null && !proxyHost.equals("")) {
				proxyProperties.setProxyName(proxyHost); // set proxy host
			}
			if (proxyPort > 0) {
				proxyProperties.setProxyPort(proxyPort); // set proxy port
			}
			if (proxyUser != null && !proxyUser.equals("")) {
				proxyProperties.setUserName(proxyUser); // set user name
			}
			if (proxyPass != null && !proxyPass.equals("")) {
				proxyProperties.setPassWord(proxyPass); // set password
			}
			if (proxyDomain != null && !proxyDomain.equals("")) {
				proxyProperties.setDomain(proxyDomain); // set NTLM domain
			}
			options.setProperty("PROXY", proxyProperties);
		}

		options.setAction(getSoapAction());
		// The timeout is in milliseconds, so the default 60000 allows one minute.
		options.setTimeOutInMilliSeconds(timeout);
		client.setOptions(options);

		// An anonymous out-in operation sends one request and waits for one reply.
		OperationClient operationClient = client
				.createClient(ServiceClient.ANON_OUT_IN_OP);

		MessageContext outMsgCtx = new MessageContext();
		outMsgCtx.setEnvelope(soapEnvelope);
		operationClient.addMessageContext(outMsgCtx);
		operationClient.getOptions().setProperty("ContentType", "text/xml");
		if (Transport.SOAP12 == transport) {
			operationClient.getOptions().setSoapVersionURI(
					"http://www.w3.org/2003/05/soap-envelope");
		} else {
			operationClient.getOptions().setSoapVersionURI(
					"http://schemas.xmlsoap.org/soap/envelope/");
		}
		// Turns chunked transfer encoding off for the outgoing request.
		operationClient.getOptions().setProperty(
				"__CHUNKED__",
				java.lang.Boolean.FALSE);

		if (isDebug) {
			log.debug("Endpoint url          : " + endpoint);
			log.debug("Soap request envelope : " + soapEnvelope);
		}
		// execute(true) blocks until the reply arrives. A fault starting with "Must Understand
		// check failed" is logged at debug and the In envelope is still read. Other AxisFaults are
		// rethrown; any other Throwable is logged and rethrown as an AxisFault.
		try {
			// Protected by Try catch to Catch intended MustUnderstand
			// checkfailures
			operationClient.execute(true);
		} catch (AxisFault fault) {
			if (fault.getMessage().startsWith("Must Understand check failed")) {
				if (isDebug)
					log.debug(fault.getMessage());
			} else {
				log.error(fault.getMessage(), fault);
				throw fault;
			}
		} catch (Throwable t) {
			log.error("Error occurred: " + t.getMessage(), t);
			throw new AxisFault(t.getMessage(), t);
		}
		// The reply is read from the In message context. build() parses the whole envelope before
		// the finally block calls cleanup, so the returned envelope stays complete. A null
		// envelope is returned as is.
		MessageContext inMsgCtx = operationClient.getMessageContext("In");
		SOAPEnvelope response = inMsgCtx.getEnvelope();
		if (isDebug) {
			log.debug("Soap response envelope : " + response);
		}
		if (response != null)
			response.build();
		return response;
		} finally {
			client.cleanup();
		}
	}

	/**
	 * Builds the OMElement for the given xml string
	 * 
	 * @param xmlString
	 * @return
	 * @throws XMLStreamException
	 * @throws FactoryConfigurationError
	 */
	public static OMElement buildOMElement(String xmlString)
			throws XMLStreamException, FactoryConfigurationError {
		XMLStreamReader parser = null;
		// Parses the string with a factory that ignores external entities and returns its root
		// element; malformed XML throws XMLStreamException.
		parser = createInputFactory().createXMLStreamReader(
				new StringReader(xmlString));
		StAXOMBuilder builder = new StAXOMBuilder(parser);
		OMElement reqElement = builder.getDocumentElement();
		return reqElement;
	}

	/**
	 * Builds the OMElement for the given input stream
	 * 
	 * @param stream
	 * @return
	 * @throws XMLStreamException
	 * @throws FactoryConfigurationError
	 */
	public static OMElement buildOMElement(InputStream stream) throws XMLStreamException, FactoryConfigurationError {
		XMLStreamReader parser = null;
		// Same as the string version, but reads from the caller's stream.
		parser = createInputFactory().createXMLStreamReader(stream);
		StAXOMBuilder builder = new StAXOMBuilder(parser);
		OMElement reqElement = builder.getDocumentElement();
		return reqElement;
	}

	/**
	 * Creates a StAX input factory that does not resolve external entities
	 * 
	 * @return the input factory
	 */
	private static XMLInputFactory createInputFactory() {
		// A new factory is made on every call, so the entity setting is applied to a private
		// instance.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
				Boolean.FALSE);
		return factory;
	}

	/**
	 * Serializes a DOM structure to XML String
	 * 
	 * @param ele
	 * @return serialized xml document
	 * @throws Exception
	 */
	public static String serializeXML(org.w3c.dom.Element ele) throws Exception {
		StringWriter writer = new StringWriter();
		// No indentation and no XML declaration, with namespace declarations kept, so the result
		// can be parsed back as a single header element by buildOMElement.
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
	 * Adds a WSSecurityHandler to this SoapClient
	 * 
	 * @param handler
	 */
	public void addSecurityHandler(WSSecurityHandler handler) {
		// Handlers keep insertion order, and adding the same handler twice makes it run twice.
		securityHandler.add(handler);
	}

	/**
	 * Remove the list of security handlers
	 */
	public void clearSecurityHandler() {
		securityHandler.clear();
	}

	public static byte[] previewSoapRequest(String soapBody, String soapHeader,
			boolean unwrapped, String operationName, String transport)
			throws XMLStreamException,
			FactoryConfigurationError, JDOMException, IOException,
			ClassNotFoundException {
		SOAPFactory fac = null;
		// The transport name is matched against SOAP12 case-insensitively; null or any other
		// string gives SOAP 1.1.
		if (transport != null && Transport.SOAP12.toString().equalsIgnoreCase(transport)) {
			fac = OMAbstractFactory.getSOAP12Factory();
		} else{
			fac = OMAbstractFactory.getSOAP11Factory();
		}
		SOAPEnvelope soapEnv = fac.getDefaultEnvelope();

		// Unlike prepareSOAPEnvelope, the templates are used as given, with no parameter
		// substitution or comment removal, and a blank header is skipped.
		boolean isHeader = soapHeader != null && soapHeader.trim().length() > 0;
		boolean isBody = soapBody != null && soapBody.trim().length() > 0;
		/* construct SOAP request with header and body */
		if (isHeader) {
			XMLStreamReader parser = null;
			parser = createInputFactory().createXMLStreamReader(
					new StringReader(soapHeader));
			StAXOMBuilder builder = new StAXOMBuilder(parser);
			OMElement headerElement = builder.getDocumentElement();
			if (headerElement != null && headerElement.getLocalName() != null) {
				if (headerElement.getLocalName().trim().equals(
						WSDLParser.MULTIPART_HEADER_NAME)) {
					// add all children parts of this header element
					// to the soap header
					Iterator<OMElement> iter = headerElement.getChildElements();
					while (iter.hasNext()) {
						OMElement headerPart = (OMElement) iter.next();
						soapEnv.getHeader().addChild(headerPart);
					}
				} else {
					soapEnv.getHeader().addChild(headerElement);
				}
			}
		}
		if (soapBody != null && !soapBody.trim().equals("")) {
			// unwrapped replaces the operation style check that prepareSOAPEnvelope makes, using
			// operationName as the root name to split.
			if (unwrapped) {
				Element root = XSDTypeUtils.stringToJDom(soapBody)
						.getRootElement();
				if (root.getName().equals(operationName)) {
					List nodeList = root.getContent(new ElementFilter());

					Iterator iterator = nodeList.iterator();
					while (iterator.hasNext()) {
						Element temp = (Element) iterator.next();

						XMLOutputter output = new XMLOutputter();
						output.setFormat(Format.getCompactFormat());
						String part = output.outputString(temp);
						soapEnv.getBody().addChild(buildOMElement(part));
					}
				} else {
					soapEnv.getBody()
							.addChild(buildOMElement(soapBody));
				}
			} else
				soapEnv.getBody().addChild(buildOMElement(soapBody));
		}
		/* convert xml to html to display request in ui */
		SAXBuilder saxBuilder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
		saxBuilder.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		saxBuilder.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		org.jdom.Document jdomDocument = saxBuilder
				.build(new StringReader(soapEnv.toString()));

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream output = new BufferedOutputStream(baos);
		// No charset is given, so the returned bytes use the platform default encoding.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
				output));
		XML2HTMLSerializer serializer = new XML2HTMLSerializer(jdomDocument,
				writer);
		serializer.removeCommentNodes();
		serializer.serialize();
		writer.flush();
		// Closing flushes both buffered layers into baos before its bytes are taken.
		writer.close();
		return baos.toByteArray();
	}

}
