/*
 * Stand-in for the mashup engine's (Damia) description of a URL parameter of a mashup: its name,
 * prompt, type and default value.
 */
package com.ibm.damia;

import java.io.Serializable;

public class VarInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String prompt;
	private final String type;
	private final String value;

	public VarInfo(String name, String prompt, String type, String value) {
		this.name = name;
		this.prompt = prompt;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
