package com.ibm.mashuphub.plugin.wsdl;

/**
 * A WSDL document cannot be used: 1003 it defines no service, 1008 no port of its services has a
 * binding of the transport asked for.
 */
public class WSDLParserException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public WSDLParserException(int code) {
		super("WSDL error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
