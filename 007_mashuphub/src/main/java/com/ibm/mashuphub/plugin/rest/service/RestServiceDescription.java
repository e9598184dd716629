/*
 * Holds one REST service definition: a title, optional authentication, a request template and a
 * parameter list, plus display markup and an identifier. The constructor stores the given
 * references without checks, and the getters return them directly, so later changes to the passed
 * parameter list show through. getServiceType always returns REST.
 */
package com.ibm.mashuphub.plugin.rest.service;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestServiceDescription implements ServiceDescription, Serializable {

	static String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static Log log = LogFactory.getLog(RestServiceDescription.class);
	
	private static final long serialVersionUID = 1957336926903741335L;
	
	/**
	 * The constructor overwrites this empty default, so a null title passed in stays null.
	 */
	private String title = "";
	private Authentication authentication = null;
	private RestServiceTemplate template = null;
	private List<RestParameter> parameters = null;
	/**
	 * Starts empty and changes only through setMarkup; it is not a constructor argument.
	 */
	private String markup = "";
	/**
	 * A random UUID assigned at construction, so two descriptions built from identical values
	 * still get different ids. Deserialization restores the saved id instead of drawing a new one.
	 */
	private String id = UUID.randomUUID().toString();
	
	public RestServiceDescription(String title, Authentication authentication, RestServiceTemplate template, List<RestParameter> parameters) {
		this.title = title;
		this.authentication = authentication;
		this.template = template;
		this.parameters = parameters;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.mashuphub.plugin.rest.service.ServiceDescription#getTitle()
	 */
	@Override
	public String getTitle() {
		return title;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.mashuphub.plugin.rest.service.ServiceDescription#getAuthentication()
	 */
	@Override
	public Authentication getAuthentication() {
		return authentication;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.mashuphub.plugin.rest.service.ServiceDescription#getParameters()
	 */
	@Override
	public List<RestParameter> getParameters() {
		return parameters;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.mashuphub.plugin.rest.service.ServiceDescription#getTemplate()
	 */
	@Override
	public RestServiceTemplate getTemplate() {
		return template;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.mashuphub.plugin.rest.service.ServiceDescription#getMarkup()
	 */
	@Override
	public String getMarkup() {
		return markup;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.mashuphub.plugin.rest.service.ServiceDescription#getId()
	 */
	@Override
	public String getId() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.mashuphub.plugin.rest.service.ServiceDescription#getServiceType()
	 */
	@Override
	public String getServiceType() {
		return "REST";
	}
	
	public void setMarkup(String markup) {
		this.markup = markup;
	}

}
