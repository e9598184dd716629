package com.ibm.mashuphub.plugin.wsdl;

import java.io.Serializable;

/**
 * A value of a SOAP request: a ":name" placeholder of the request template, with the type of its
 * element or attribute and the value it is sent with. Stored in Java serialization.
 */
public class OperationParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final String localType;

	private String value;

	public OperationParameter(String name, String localType, String value) {
		this.name = name;
		this.localType = localType;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/** @return the XML Schema type of the value, without prefix (string when the template names none) */
	public String getLocalType() {
		return localType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
