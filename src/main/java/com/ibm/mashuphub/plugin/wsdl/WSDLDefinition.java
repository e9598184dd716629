package com.ibm.mashuphub.plugin.wsdl;

import javax.wsdl.Definition;

/**
 * A parsed WSDL document with the SOAP 1.1 service and binding chosen from it.
 */
public class WSDLDefinition {

	private final Definition definition;

	private final WSDLService wsdlService;

	private final WSDLBinding wsdlBinding;

	/**
	 * @throws WSDLParserException when the document has no service with a SOAP 1.1 binding
	 */
	public WSDLDefinition(Definition definition) throws WSDLParserException {
		this.definition = definition;
		this.wsdlService = new WSDLService(this);
		this.wsdlBinding = new WSDLBinding(wsdlService.getBinding());
	}

	public Definition getDefintion() {
		return definition;
	}

	/** @return the transport the service is chosen for: SOAP 1.1, which SoapClient speaks */
	public Transport getTransport() {
		return Transport.SOAP11;
	}

	public WSDLService getWsdlService() {
		return wsdlService;
	}

	public WSDLBinding getWsdlBinding() {
		return wsdlBinding;
	}
}
