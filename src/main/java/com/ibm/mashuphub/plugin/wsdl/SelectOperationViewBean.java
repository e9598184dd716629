/*
 * Holds what selectOperation.jsp shows and sends back: the caller fills operations, and the choice
 * comes back as a string in selectedOperation. The form's id suffix and its message bundle are
 * fixed.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.model.ViewBean;

import java.util.List;

/**
 * Backs selectOperation.jsp: the operations of a WSDL, one of them to pick.
 */
public class SelectOperationViewBean extends ViewBean {

	/**
	 * There is no setter, so every instance reports wsdl_operation as its suffix.
	 */
	private String suffix = "wsdl_operation";
	private List<SoapOperation> operations;
	private String selectedOperation;

	public SelectOperationViewBean() {
		super();
		setI18NProperties("com.ibm.mashuphub.plugin.wsdl.nls.wsdl");
	}

	@Override
	public String getJSPPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.wsdl/selectOperation.jsp";
	}

	public String getSuffix() {
		return suffix;
	}

	public List<SoapOperation> getOperations() {
		return operations;
	}

	public void setOperations(List<SoapOperation> operations) {
		this.operations = operations;
	}

	public String getSelectedOperation() {
		return selectedOperation;
	}

	public void setSelectedOperation(String selectedOperation) {
		this.selectedOperation = selectedOperation;
	}
}
