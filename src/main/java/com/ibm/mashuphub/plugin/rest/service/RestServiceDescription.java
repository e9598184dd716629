package com.ibm.mashuphub.plugin.rest.service;

import com.ibm.mashuphub.core.util.UUID;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class used to hold the definition of a REST service.
 */
public class RestServiceDescription implements ServiceDescription, Serializable {

	/**
	 * Returns the copyright notice.
	 */
	static String copyright() {
		return "\n\nLicensed Materials - Property of Sample Company\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Company 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Company.\n\n"; //$NON-NLS-1$
	}

	private static Log log = LogFactory.getLog(RestServiceDescription.class);

	/**
	 * Keep fixed so serialized instances stay readable after compatible changes.
	 */
	private static final long serialVersionUID = 1957336926903741335L;

	/**
	 * These defaults are overwritten by the constructor, so title can still be null if null is
	 * passed.
	 */
	private String title = "";
	private Authentication authentication = null;
	private RestServiceTemplate template = null;
	private List<RestParameter> parameters = null;
	/**
	 * Not set by the constructor and stays empty until setMarkup is called.
	 */
	private String markup = "";

	/**
	 * A new id is made for every instance and is not taken from the constructor, so two
	 * descriptions with equal contents still differ in id.
	 */
	private String id = UUID.getUUID();
	
	/**
	 * Constructor for a Rest Service Description
	 * 
	 * @param title
	 * @param authentication
	 * @param template
	 * @param parameters
	 */
	public RestServiceDescription(String title, Authentication authentication, RestServiceTemplate template,
			List<RestParameter> parameters) {
		// The given references are stored directly, so later changes to the passed list are seen
		// here.
		this.title = title;
		this.authentication = authentication;
		this.template = template;
		this.parameters = parameters;
	}

	/**
	 * Returns the title of the service.
	 */
	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the Authentication associated with this service.
	 */
	@Override
	public Authentication getAuthentication() {
		return authentication;
	}

	/**
	 * Returns the parameters describing this service.
	 */
	@Override
	public List<RestParameter> getParameters() {
		return parameters;
	}

	/**
	 * Returns the template which can be used to instantiate this service.
	 */
	@Override
	public RestServiceTemplate getTemplate() {
		return template;
	}

	/**
	 * Returns the markup of the service definition.
	 */
	@Override
	public String getMarkup() {
		return markup;
	}

	/**
	 * Returns the unique id (UUID) of the instance
	 */
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getServiceType() {
		return "REST";
	}
	
	public void setMarkup(String markup) {
		this.markup = markup;

	}
}
