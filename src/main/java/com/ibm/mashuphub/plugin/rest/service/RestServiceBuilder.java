/*
 * Turns one or more REST service descriptions into an XML document and returns its serialized
 * bytes. The single-description `build` overload copies the description, dropping its
 * authentication when hiding is on, and passes the copy to the list overload, which does all the
 * XML work. A single description becomes a document whose root is one service element. Two or more
 * become a services root with one service child each. The hide flag is set once in the
 * constructor, and the list overload checks it again, so callers of either overload get the same
 * treatment.
 */
package com.ibm.mashuphub.plugin.rest.service;

import com.ibm.rest.description.x10.AuthenticationType;
import com.ibm.rest.description.x10.BodyType;
import com.ibm.rest.description.x10.HeaderType;
import com.ibm.rest.description.x10.ParameterType;
import com.ibm.rest.description.x10.ServiceDocument;
import com.ibm.rest.description.x10.ServiceType;
import com.ibm.rest.description.x10.ServicesDocument;
import com.ibm.rest.description.x10.TemplateType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Element;

/**
 * Builder class used to build the XML document of one or more REST service
 * definitions.
 */
public class RestServiceBuilder implements ServiceBuilder {

	/**
	 * When true, build leaves out the authentication.
	 */
	private boolean hideAuthenticationInfo = false;
	/*****************************************************************
	 * Constructor for RestServiceBuilder
	 *****************************************************************/
	public RestServiceBuilder(){
		// Delegates with false, so by default the authentication details are written into the
		// output.
		this(false);
	}

	/*******************************************************************************************
	 * Constructor for RestServiceBuilder
	 * @param hideAuthenticationInfo
	 *******************************************************************************************/
	public RestServiceBuilder(boolean hideAuthenticationInfo) {
		this.hideAuthenticationInfo = hideAuthenticationInfo;
	}
	/**
	 * Returns the copyright notice.
	 */
	static String copyright() {
		return "\n\nLicensed Materials - Property of Sample Company\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Company 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Company.\n\n"; //$NON-NLS-1$
	}

	private static Log log = LogFactory.getLog(RestServiceBuilder.class);


	/**
	 * Wraps one description in a list and delegates. When authentication info is hidden the copy is
	 * given a null authentication, so no authentication element is written. Being a new instance, the copy also gets
	 * its own id.
	 */
	public byte[] build(ServiceDescription description) throws RestException 
	{
		// Convert an individual service description to a list of service descriptions
		RestServiceDescription restDescription = (RestServiceDescription)description;
		List<RestServiceDescription> newDescriptions = new ArrayList<RestServiceDescription>();
		newDescriptions.add(
				new RestServiceDescription(restDescription.getTitle(), 
						hideAuthenticationInfo ? null : restDescription.getAuthentication(), 
						restDescription.getTemplate(), 
						restDescription.getParameters()));
		
		// The list overload checks hideAuthenticationInfo again, so the null authentication here
		// only doubles that guard.
		return build(newDescriptions);
	}

	@Override
	public byte[] build(List<? extends ServiceDescription> descriptions) throws RestException {
		try {
			// An empty list gives null rather than an empty document, so callers must check for
			// null. A null list fails on `size()` and reaches the generic catch below.
			if (descriptions.size() == 0)
				return null;
			

			// The same options object is used to create the document and to save it, so namespace
			// and formatting settings match at both ends.
			XmlOptions ops = new XmlOptions();
			ops.setSaveNamespacesFirst();
			ops.setUseDefaultNamespace();
			ops.setSavePrettyPrint();
			// Saving from an element rather than its document needs this, or the element's own
			// start and end tags would be left out.
			ops.setSaveOuter();

			ServicesDocument.Services services = null;
			ServiceType service = null;
			// Picks the root: with two or more descriptions the services wrapper holds the
			// entries, and with one the lone service element is the root. Later steps test
			// `services != null` to tell the two shapes apart.
			if (descriptions.size() > 1)
			{
				ServicesDocument servicesDoc = ServicesDocument.Factory
						.newInstance(ops);
				services = servicesDoc.addNewServices();
			} else
			{
				ServiceDocument serviceDoc = ServiceDocument.Factory
						.newInstance(ops);
				service = serviceDoc.addNewService();

			}
			// The cast is unchecked, so a description of another class fails with
			// ClassCastException at this loop and is rethrown under key CDHFD1654E.
			for (RestServiceDescription description : (List<RestServiceDescription>)descriptions)
			{
				// In the wrapper case each pass adds a fresh service child. In the single case
				// `service` already points at the root element.
				if (services != null)
					service = services.addNewService();

				service.setTitle(description.getTitle());

				// A description without a template aborts the whole build, so no partial document
				// is ever returned.
				if (description.getTemplate() == null)
					throw new RestException("CDHFD1650E");
				TemplateType template = service.addNewTemplate();
				// A null or empty content type leaves the attribute out of the output instead of
				// writing an empty value.
				if (!Util.isNullOrEmpty(description.getTemplate().getContentType()))
				{
					template.setContentType(description.getTemplate().getContentType());
				} else
				{
					template.setContentType(null);
					template.unsetContentType();
				}
				
				// The method string goes through `Util.getHttpMethod` before it is stored. An
				// empty method leaves the attribute out.
				if (!Util.isNullOrEmpty(description.getTemplate().getMethod()))
					template.setHttpMethod(Util.getHttpMethod(description.getTemplate().getMethod()));
				else
				{
					template.setHttpMethod(null);
					template.unsetHttpMethod();
				}
				
				// A missing URL template is allowed and writes no url. A template that exists but
				// has an empty value is rejected.
				if (description.getTemplate().getURLTemplate() != null)
				{
					if (Util.isNullOrEmpty(description.getTemplate().getURLTemplate().getValue()))
						throw new RestException("CDHFD1651E");
					template.setUrl(description.getTemplate().getURLTemplate().getValue());
				}

				// Process headers
				if (description.getTemplate().getHeaderTemplates() != null)
				{
					// Headers are copied with their name and value as given, in list order, with
					// no instantiation.
					for (HttpHeaderTemplate httpHeader : description.getTemplate().getHeaderTemplates())
					{
						HeaderType header = template.addNewHeader();
						header.setName(httpHeader.getName());
						header.setValue(httpHeader.getValue());
					}
				}

				// Process body
				if (description.getTemplate().getBodyTemplate() != null)
				{
					BodyType body = template.addNewBody();
					if (!Util.isNullOrEmpty(description.getTemplate().getBodyTemplate().getContentType()))
					{
						body.setContentType(description.getTemplate().getBodyTemplate().getContentType());
					} else
					{
						body.setContentType(null);
						body.unsetContentType();
					}
					// The body content goes in as a DOM text node, so the serializer escapes any
					// markup characters instead of treating them as child elements.
					body.getDomNode()
							.appendChild(
									body.getDomNode()
											.getOwnerDocument()
											.createTextNode(
													description.getTemplate().getBodyTemplate().getContent()));
				}

				// Process the authentication if one exists and is not to be hidden
				if (description.getAuthentication() != null && !hideAuthenticationInfo)
				{
					// The authentication element is added even when the type matches none of the
					// known names. In that case it carries no type and no child elements.
					AuthenticationType auth = service.addNewAuthentication();
					String type = description.getAuthentication().getType();
					// Matching ignores case, but the stored type is always upper case; for example
					// "basic" is written as "BASIC".
					if (type.equalsIgnoreCase("BASIC")) {
						auth.setType("BASIC");
					} else if (type.equalsIgnoreCase("SSO")){														
						auth.setType("SSO");
					} else {
						if (type.equalsIgnoreCase("FORM")) {
							auth.setType("FORM");
						}
					}
					// BASIC credentials become `username` and `password` child elements in the
					// authentication element's namespace, in that order.
					if (type.equalsIgnoreCase("BASIC")) {
						BasicAuthentication basicAuth = (BasicAuthentication)description.getAuthentication();
						Element username = auth.getDomNode().getOwnerDocument().createElementNS(auth.getDomNode().getNamespaceURI(), "username");
						username.appendChild(auth.getDomNode().getOwnerDocument().createTextNode(basicAuth.getUsername()));
						auth.getDomNode().appendChild(username);
	
						Element password = auth.getDomNode().getOwnerDocument().createElementNS(auth.getDomNode().getNamespaceURI(), "password");
						password.appendChild(password.getOwnerDocument().createTextNode(basicAuth.getPassword()));
						auth.getDomNode().appendChild(password);
					}
					if (type.equalsIgnoreCase("FORM")) {
						// FORM needs the description to hold a FormAuthentication; the seven
						// children below are appended in a fixed order.
						FormAuthentication formAuth = (FormAuthentication)description.getAuthentication();
						Element username = auth.getDomNode().getOwnerDocument().createElementNS(auth.getDomNode().getNamespaceURI(), "formuserid");
						username.appendChild(auth.getDomNode().getOwnerDocument().createTextNode(formAuth.getUsername()));
						auth.getDomNode().appendChild(username);
						
						Element password = auth.getDomNode().getOwnerDocument().createElementNS(auth.getDomNode().getNamespaceURI(), "formpassword");
						password.appendChild(password.getOwnerDocument().createTextNode(formAuth.getPassword()));
						auth.getDomNode().appendChild(password);
						
						Element useridname = auth.getDomNode().getOwnerDocument().createElementNS(auth.getDomNode().getNamespaceURI(), "formuseridname");
						useridname.appendChild(auth.getDomNode().getOwnerDocument().createTextNode(formAuth.getUserIdName()));
						auth.getDomNode().appendChild(useridname);
						
						Element passwordname = auth.getDomNode().getOwnerDocument().createElementNS(auth.getDomNode().getNamespaceURI(), "formpasswordname");
						passwordname.appendChild(auth.getDomNode().getOwnerDocument().createTextNode(formAuth.getPwordName()));
						auth.getDomNode().appendChild(passwordname);
						
						Element loginurl = auth.getDomNode().getOwnerDocument().createElementNS(auth.getDomNode().getNamespaceURI(), "formloginurl");
						loginurl.appendChild(auth.getDomNode().getOwnerDocument().createTextNode(formAuth.getLoginUrl()));
						auth.getDomNode().appendChild(loginurl);
						
						Element logouturl = auth.getDomNode().getOwnerDocument().createElementNS(auth.getDomNode().getNamespaceURI(), "formlogouturl");
						logouturl.appendChild(auth.getDomNode().getOwnerDocument().createTextNode(formAuth.getLogoutUrl()));
						auth.getDomNode().appendChild(logouturl);
						
						Element formdata = auth.getDomNode().getOwnerDocument().createElementNS(auth.getDomNode().getNamespaceURI(), "formdata");
						formdata.appendChild(auth.getDomNode().getOwnerDocument().createTextNode(formAuth.getFormData()));
						auth.getDomNode().appendChild(formdata);
					}
				}

				// Process parameters
				if (description.getParameters() != null)
				{
					for (RestParameter restParameter : description.getParameters())
					{
						// The parameter element is added before its name is checked. A missing
						// name still throws, so the half-built element is dropped with the whole
						// document.
						ParameterType parameter = service.addNewParameter();
						if (!Util.isNullOrEmpty(restParameter.getName()))
						{
							parameter.setName(restParameter.getName());
						} else
							throw new RestException("CDHFD1652E");

						// Required is always copied. The optional fields below are left out when
						// null or empty.
						parameter.setRequired(restParameter.getRequired());
						
						if (!Util.isNullOrEmpty(restParameter.getDefaultValue()))
							parameter.setDefaultValue(restParameter.getDefaultValue());
						else
						{
							parameter.setDefaultValue(null);
							parameter.unsetDefaultValue();
						}
						
						if (!Util.isNullOrEmpty(restParameter.getDescription()))
							parameter.setDescription(restParameter.getDescription());
						else
						{
							parameter.setDescription(null);
							parameter.unsetDescription();
						}
						// The style string goes through `Util.getStyle` before it is stored, as
						// the HTTP method does.
						if (!Util.isNullOrEmpty(restParameter.getStyle()))
							parameter.setStyle(Util.getStyle(restParameter.getStyle()));
						else
						{
							parameter.setStyle(null);
							parameter.unsetStyle();
						}
					}
				}
			}

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			// Serializes from the wrapper or from the single service element, and setSaveOuter
			// keeps that element's own tag in the output.
			if (services != null)
				services.save(outStream, ops);
			else
				service.save(outStream, ops);
			return outStream.toByteArray();
		} catch (RestException e) {
			// Rethrown unchanged so its specific key is not replaced by the generic catch below.
			throw e;
		} catch (IOException e) {
			// Only the save step throws IOException here, so this key marks a serialization
			// failure.
			log.error("Service Description cannot be saved", e);
			throw new RestException("CDHFD1653E", e);
		} catch (Exception e) {
			// Anything else, such as a ClassCastException from the authentication casts, is logged
			// and wrapped under one generic key.
			log.error("Unhandled exception in service builder", e);
			throw new RestException("CDHFD1654E",e);
		}

	}

}
