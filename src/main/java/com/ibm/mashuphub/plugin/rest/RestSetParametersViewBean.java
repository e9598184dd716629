package com.ibm.mashuphub.plugin.rest;

import com.ibm.mashuphub.plugin.rest.service.RestParameter;
import com.ibm.mashuphub.ui.ParamsFormViewBean;

import java.util.List;

/**
 * The parameters form of a REST service: asks for the values of the service's parameters (with
 * their descriptions) and calls the entry's URL with them.
 */
public class RestSetParametersViewBean extends ParamsFormViewBean {

	private String resourcesPath;
	private List<RestParameter> parameters;

	public RestSetParametersViewBean() {
		super();
		this.setI18NProperties("com.ibm.mashuphub.plugin.rest.nls.rest"); //$NON-NLS-1$
	}

	public String getJSPPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.rest/restSetParameters.jsp"; //$NON-NLS-1$
	}

	public String getResourcesPath() {
		return resourcesPath;
	}

	public void setResourcesPath(String resourcesPath) {
		this.resourcesPath = resourcesPath;
	}

	public List<RestParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<RestParameter> parameters) {
		this.parameters = parameters;
	}
}
