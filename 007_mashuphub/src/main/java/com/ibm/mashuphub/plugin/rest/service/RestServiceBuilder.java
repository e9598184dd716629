/*
 * Serializes REST service descriptions into an XMLBeans service-description document and returns
 * the document as bytes. One description becomes a single service root element, while two or more
 * become service children of a services root. For each description, the template's content type,
 * HTTP method, URL, headers and body are copied onto a template element, followed by an optional
 * authentication element and the parameters. Optional values that are missing leave their
 * attributes out. A missing template, an empty URL value or an unnamed parameter stops the build
 * with a coded RestException.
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

public class RestServiceBuilder implements ServiceBuilder {

	static String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static Log log = LogFactory.getLog(RestServiceBuilder.class);

	/**
	 * When true, build writes no authentication element, even for descriptions that carry
	 * credentials; the no-argument constructor leaves it false.
	 */
	private boolean hideAuthenticationInfo = false;
	
	public RestServiceBuilder() {
	}
	
	public RestServiceBuilder(boolean hideAuthenticationInfo) {
		super();
		this.hideAuthenticationInfo = hideAuthenticationInfo;
	}

	/**
	 * Copies only the title, template and parameters into a new description and passes null for
	 * authentication, so this overload never writes an authentication element. It then delegates
	 * to the list overload with a one-element list. A ServiceDescription of any other type fails
	 * the cast with a ClassCastException, which is not wrapped in a RestException.
	 */
	public byte[] build(ServiceDescription description) throws RestException {
		RestServiceDescription restDescription = (RestServiceDescription) description;
		List<RestServiceDescription> newDescriptions = new ArrayList<RestServiceDescription>();
		newDescriptions.add(new RestServiceDescription(restDescription.getTitle(), null, restDescription.getTemplate(), restDescription.getParameters()));
		return build(newDescriptions);
	}

	@Override
	@SuppressWarnings("unchecked")
	public byte[] build(List<? extends ServiceDescription> descriptions) throws RestException {
		try {
			// An empty list yields null rather than an empty document, so callers must handle a
			// null result.
			if (descriptions.size() == 0) {
				return null;
			}

			XmlOptions ops = new XmlOptions();
			ops.setSaveNamespacesFirst();
			ops.setUseDefaultNamespace();
			ops.setSavePrettyPrint();
			// Saving the outer element keeps the service or services element itself in the output,
			// not only its contents.
			ops.setSaveOuter();
			
			ServicesDocument.Services services = null;
			ServiceType service = null;
			
			
			// The root is chosen by count. With one description the loop fills that single service
			// directly; with several, services is non-null and each pass adds a fresh service
			// child.
			if (descriptions.size() > 1) {
				ServicesDocument servicesDoc = ServicesDocument.Factory.newInstance(ops);
				services = servicesDoc.addNewServices();
			} else {
				ServiceDocument serviceDoc = ServiceDocument.Factory.newInstance(ops);
				service = serviceDoc.addNewService();
			}

			for (RestServiceDescription description: (List<RestServiceDescription>)descriptions) {
				if (services != null) {
					service = services.addNewService();
				}
				service.setTitle(description.getTitle());

				if (description.getTemplate() == null) {
					// A description without a template aborts the whole build, so nothing is
					// returned for the descriptions handled before it either.
					throw new RestException("CDHFD1650E");
				}

				TemplateType template = service.addNewTemplate();
	
				if (!Util.isNullOrEmpty(description.getTemplate().getContentType())) {
					template.setContentType(description.getTemplate().getContentType());
				} else {
					template.setContentType(null);
					// Setting null and then unsetting leaves the attribute absent from the saved
					// XML; the same pattern is used for every optional value below.
					template.unsetContentType();
				}
				if (!Util.isNullOrEmpty(description.getTemplate().getMethod())) {
					template.setHttpMethod(Util.getHttpMethod(description.getTemplate().getMethod()));
				} else {
					// In other case, we just unset the attribute.
					template.setHttpMethod(null);
					template.unsetHttpMethod();
				}
				
				// A null URL template just omits the url attribute, whereas a template whose value
				// is null or empty is an error.
				if (description.getTemplate().getURLTemplate() != null) {
					if (Util.isNullOrEmpty(description.getTemplate().getURLTemplate().getValue())) {
						throw new RestException("CDHFD1651E");
					} else {
						template.setUrl(description.getTemplate().getURLTemplate().getValue());
					}
				}
				
				if (description.getTemplate().getHeaderTemplates() != null) {
					// Headers are written in list order with their raw name and value strings; no
					// parameter substitution happens here.
					for (HttpHeaderTemplate httpHeader: description.getTemplate().getHeaderTemplates()) {
						HeaderType header = template.addNewHeader();
						header.setName(httpHeader.getName());
						header.setValue(httpHeader.getValue());
					}
				}

				if (description.getTemplate().getBodyTemplate() != null) {
					BodyType body = template.addNewBody();

					if (!Util.isNullOrEmpty(description.getTemplate().getBodyTemplate().getContentType())) {
						body.setContentType(description.getTemplate().getBodyTemplate().getContentType());
					} else {
						body.setContentType(null);
						body.unsetContentType();
					}
					
					// The body content is added as a text node of the body element, so it is
					// stored as character data and not parsed into child elements.
					body
						.getDomNode()
						.appendChild(body
							.getDomNode()
							.getOwnerDocument()
							.createTextNode(description.getTemplate().getBodyTemplate().getContent()));
				}

				// The type is always BASIC, whatever the Authentication implementation. Unless
				// hideAuthenticationInfo is set, username and password are written as plain-text
				// child elements in the authentication element's own namespace.
				if (description.getAuthentication() != null && !hideAuthenticationInfo) {
					AuthenticationType auth = service.addNewAuthentication();
					auth.setType("BASIC");
					Element username = auth.getDomNode().getOwnerDocument().createElementNS(auth.getDomNode().getNamespaceURI(), "username");
					username.appendChild(auth.getDomNode().getOwnerDocument().createTextNode(description.getAuthentication().getUsername()));
					auth.getDomNode().appendChild(username);
					Element password = auth.getDomNode().getOwnerDocument().createElementNS(auth.getDomNode().getNamespaceURI(), "password");
					password.appendChild(auth.getDomNode().getOwnerDocument().createTextNode(description.getAuthentication().getPassword()));
					auth.getDomNode().appendChild(password);
				}
				
				if (description.getParameters() != null) {
					for (RestParameter restParameter: description.getParameters()) {
						
						// The parameter element is added before its name is checked, but an
						// unnamed parameter throws anyway, so no document containing it is
						// returned.
						ParameterType parameter = service.addNewParameter();

						if (!Util.isNullOrEmpty(restParameter.getName())) {
							parameter.setName(restParameter.getName());
							parameter.setRequired(restParameter.getRequired());
							
							if (!Util.isNullOrEmpty(restParameter.getDefaultValue())) {
								parameter.setDefaultValue(restParameter.getDefaultValue());
							} else {
								parameter.setDefaultValue(null);
								parameter.unsetDefaultValue();
							}
							
							if (!Util.isNullOrEmpty(restParameter.getDescription())) {
								parameter.setDescription(restParameter.getDescription());
							} else {
								parameter.setDescription(null);
								parameter.unsetDescription();
							}
							
							if (!Util.isNullOrEmpty(restParameter.getStyle())) {
								parameter.setStyle(Util.getStyle(restParameter.getStyle()));
							} else {
								parameter.setStyle(null);
								parameter.unsetStyle();
							}
						} else {
							throw new RestException("CDHFD1652E");
						}
					}
				}
			}

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			if (services != null) {
				services.save(outStream, ops);
			} else {
				service.save(outStream, ops);
			}
			return outStream.toByteArray();
		}
		catch (RestException e) {
			// RestException is rethrown unchanged to keep its code. An IOException from saving
			// maps to CDHFD1653E, and anything else maps to CDHFD1654E.
			throw e;
		}
		catch (IOException e) {
			throw new RestException("CDHFD1653E", e);
		}
		catch (Exception e) {
			throw new RestException("CDHFD1654E", e);
		}
	}
}
