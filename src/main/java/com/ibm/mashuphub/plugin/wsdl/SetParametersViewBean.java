/*
 * Holds the parameter list that setParameters.jsp shows; its id suffix wsdl_parameters and its
 * message bundle are fixed.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.model.ViewBean;

import java.util.List;

/**
 * Backs setParameters.jsp: the parameters of the selected operation, each with its value.
 */
public class SetParametersViewBean extends ViewBean {

	private String suffix = "wsdl_parameters";
	/**
	 * The name and type of each parameter are final; only the value can change on the objects of
	 * this list.
	 */
	private List<OperationParameter> parameters;

	public SetParametersViewBean() {
		super();
		setI18NProperties("com.ibm.mashuphub.plugin.wsdl.nls.wsdl");
	}

	@Override
	public String getJSPPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.wsdl/setParameters.jsp";
	}

	public String getSuffix() {
		return suffix;
	}

	public List<OperationParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<OperationParameter> parameters) {
		this.parameters = parameters;
	}
}
