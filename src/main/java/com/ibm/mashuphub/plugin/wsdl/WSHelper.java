/*
 * Turns SOAP response text into an Axiom envelope and opens HTTP connections using the entry's
 * stored authentication settings. processResponse parses the text to DOM, converts it with
 * getSOAPEnvelopeFromDOMDocument and raises the body's fault if there is one. getConnection opens
 * a plain connection when there is no context or auth method. Otherwise it asks the credential
 * service, through getHttpURLConnection, for a credential matching the entry's authfeed and
 * authmethod attributes. The credential slot name is built from a fixed prefix, the plugin id and
 * the object id in two places that must agree.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.IExecutionContext;
import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.service.credentialservice.CredentialSecretNotSetException;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpBasicAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpFormBasedAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpNoAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IJaasSubjectCredential;
import com.ibm.mashuphub.helper.AuthHelper;
import com.ibm.mashuphub.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axis2.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rampart.util.Axis2Util;
import org.apache.ws.security.WSSecurityException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class WSHelper {

	private final static Log log = LogFactory.getLog(WSHelper.class);

	/**
	 * When the document's DOM implementation supports Load and Save, the DOM is written to bytes
	 * and read back through StAX into Axiom's SOAP builder; otherwise Rampart's Axis2Util converts
	 * it directly. Any failure on either path becomes an IllegalArgumentException with the cause
	 * attached.
	 */
	public static SOAPEnvelope getSOAPEnvelopeFromDOMDocument(Document doc) {
		SOAPEnvelope soapEnvelope = null;
		try {
			DOMImplementation domImpl = doc.getImplementation();
			if (domImpl instanceof DOMImplementationLS) {
				DOMImplementationLS domImplLS = (DOMImplementationLS) domImpl;
				LSOutput lso = domImplLS.createLSOutput();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				lso.setByteStream(baos);
				LSSerializer lss = domImplLS.createLSSerializer();
				lss.write(doc, lso);
				ByteArrayInputStream bais = new ByteArrayInputStream(baos
						.toByteArray());
				// External entities and DTDs are not resolved
				XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
				XMLStreamReader xsr = xmlInputFactory
						.createXMLStreamReader(bais);
				StAXSOAPModelBuilder stAXSOAPModelBuilder = new StAXSOAPModelBuilder(
						xsr, null);
				soapEnvelope = stAXSOAPModelBuilder.getSOAPEnvelope();
			} else {
				soapEnvelope = Axis2Util.getSOAPEnvelopeFromDOMDocument(doc,
						false);
			}
			return soapEnvelope;
		} catch (Exception ex) {
			throw new IllegalArgumentException(
					"DOM to SOAPEnvelope conversion error occurred", ex);
		}
	}

	public static SOAPEnvelope processResponse(final String soapResponse)
			throws WSSecurityException, IOException, AxisFault {

		final Document doc = XSDTypeUtils.stringToDom(soapResponse);

		final SOAPEnvelope soapEnvelope = getSOAPEnvelopeFromDOMDocument(doc);

		// Only the body is checked for a fault; a body without one returns the whole envelope.
		SOAPBody soapBody = soapEnvelope.getBody();
		SOAPFault fault = soapBody.getFault();
		if (fault != null) {
			// The fault is rethrown as AxisFault, so callers see a SOAP fault as an exception
			// rather than as a returned envelope.
			throw new AxisFault(fault);
		}
		return soapEnvelope;
	}

	public static AuthHelper getAuthHelper(IExecutionContext context) {

		// The slot name is prefix:pluginId:objectId, so plugin p and object 42 give
		// RequestData_Resource_UploadForm_AuthenticationToken:p:42. getConnection builds the same
		// form from the request context, so both must change together.
		String slotName = "RequestData_Resource_UploadForm_AuthenticationToken" + ":"
				+ context.currentEntry().getPluginId() + ":"
				+ context.currentEntry().getObjectId();

		return AuthHelper.restoreFromEntry(context, "",
				slotName);
	}

	public static String getAuthMethod(IExecutionContext context) {
		AuthHelper authHelper = getAuthHelper(context);
		return authHelper.getAuthMethod();
	}

	public static Map<String, Object> getNtlmConfig(IExecutionContext context) {

		Map<String, Object> config = new HashMap<String, Object>();

		// Each value comes from a separate restoreFromEntry call on the same slot.
		config.put("userid", getAuthHelper(context).getUsername());
		config.put("password", getAuthHelper(context).getPassword());
		config.put("ntlmDomain", getAuthHelper(context).getNtlmDomain());

		return config;
	}

	public static HttpURLConnection getConnection(String url,
			IExecutionContext context) throws IOException, CoreException,
			CredentialSecretNotSetException, CredentialServiceException {
		HttpURLConnection connection = null;
		// The || short-circuits, so getAuthMethod is never called with a null context.
		if (context == null || getAuthMethod(context) == null) {
			// No authenticated used. Can use general openConnection() method
			connection = (HttpURLConnection) new URL(url).openConnection();
		} else {
			// Authentication used. It is better to use credential service
			ICredentialService credVault = (ICredentialService) context
					.getService(ICredentialService.class);

			// The request context must be a HubRequestContext to supply its plugin id and entry
			// id; any other implementation fails with ClassCastException here.
			HubRequestContext requestContext = (HubRequestContext) context
					.getRequestContext();
			String slotName = "RequestData_Resource_UploadForm_AuthenticationToken" + ":"
					+ requestContext.getPluginId() + ":"
					+ requestContext.getEntryId();
			connection = getHttpURLConnection(credVault, slotName,
					requestContext, requestContext.getExecutionContext()
							.currentEntry(), new URL(url));
		}
		return connection;
	}

	public static HttpURLConnection getHttpURLConnection(
			ICredentialService credentialService, String slotName,
			IRequestContext requestContext, IEntry entry, URL url)
			throws CredentialSecretNotSetException, CredentialServiceException,
			IOException {
		// Find out if there is authentication setting
		String authFeed = entry
				.getAttribute("authfeed");
		// Only the exact value on enables authentication; null, empty or any other text, such as
		// ON, falls to the no-auth branch.
		boolean isAuthFeed = (authFeed != null && authFeed
				.equals("on"));
		IHttpFormBasedAuthCredential formAuthCred = null;
		String userIdAttrName = "";
		String pwdAttrName = "";
		String loginUrl = "";
		String logoutUrl = "";
		String formData = "";
		// authType stays null unless authentication is on, and it is read only inside that branch.
		String authType = null;
		Map<String, Object> config = new HashMap<String, Object>();
		HttpURLConnection connection;

		if (isAuthFeed) {
			// Check the authentication type selected
			String authMethod = entry
					.getAttribute("authmethod");
			// A missing or empty method defaults to Basic before Util.getAuthType maps it to the
			// type compared below.
			if (authMethod == null || authMethod.equals("")) {
				authMethod = "Basic";
			}
			if (log.isDebugEnabled()) {
				log.debug("Using auth method: " + authMethod);
			}
			authType = Util.getAuthType(authMethod);

			// Form login details are copied from the entry into config under the keys passed to
			// the form-based credential; other types leave config empty.
			if (authType.equals("form")) {
				// If it is Form based authentication, get related information
				userIdAttrName = entry
						.getAttribute("authuseridattrname");
				pwdAttrName = entry
						.getAttribute("authpwdattrname");
				loginUrl = entry
						.getAttribute("authloginurl");
				logoutUrl = entry
						.getAttribute("authlogouturl");
				formData = entry
						.getAttribute("authformdata");

				config
						.put("USER_ID_ATTRIBUTE_KEY",
								userIdAttrName);
				config
						.put("PASSWORD_ATTRIBUTE_KEY",
								pwdAttrName);
				config.put("LOGIN_URL_KEY", loginUrl);
				config.put("LOGOUT_URL_KEY",
						logoutUrl);
				config.put("FORM_DATA_KEY", formData);
			}

			// Basic, Form and the fallback look up a credential in this entry's slot, while
			// token_passthrough uses the fixed USER_JAAS_SUBJECT_SLOT and ignores slotName. Any
			// unrecognised type opens an unauthenticated connection from the slot's no-auth
			// credential.
			if (authType
					.equalsIgnoreCase("Basic")) {
				// Authenticate with basic HTTP authentication
				IHttpBasicAuthCredential cred = (IHttpBasicAuthCredential) credentialService
						.getCredential(slotName, "HttpBasicAuth",
								config, requestContext);
				connection = cred.getAuthenticatedConnection(url);
			} else if (authType.equalsIgnoreCase("Form")) {
				// Authenticate with form based authentication
				formAuthCred = (IHttpFormBasedAuthCredential) credentialService
						.getCredential(slotName, "HttpFormBasedAuth",
								config, requestContext);

				connection = formAuthCred
						.getAuthenticatedConnection(url);
			} else if (authType
					.equalsIgnoreCase("token_passthrough")) {
				IJaasSubjectCredential cred = (IJaasSubjectCredential) credentialService
						.getSSOTokenCredential(
								"USER_JAAS_SUBJECT_SLOT",
								config, requestContext);
				connection = cred.getAuthenticatedConnection(url);
			} else {
				IHttpNoAuthCredential cred = (IHttpNoAuthCredential) credentialService
						.getCredential(slotName, "HttpNoAuth", config,
								requestContext);
				connection = cred.getHttpURLConnection(url);
			}
		} else {
			// With authentication off, the shared NO_AUTH_SUBJECT_SLOT slot is used with an empty
			// config, and the entry's slot name is ignored.
			IHttpNoAuthCredential cred = (IHttpNoAuthCredential) credentialService
					.getCredential(
							"NO_AUTH_SUBJECT_SLOT",
							"HttpNoAuth", config,
							requestContext);
			connection = cred.getHttpURLConnection(url);
		}

		return connection;
	}

}
