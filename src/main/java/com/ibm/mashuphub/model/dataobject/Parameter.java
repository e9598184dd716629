package com.ibm.mashuphub.model.dataobject;

import com.ibm.mashuphub.core.model.IParameter;

import java.io.Serializable;

/**
 * A parameter of a catalog entry: one row of the PARAMETERS table.
 */
public class Parameter implements IParameter, Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String defaultValue;
	private String type;
	private String helpText;
	private String prompt;
	private boolean optional;
	private int parameterOrder;
	private String timestamp;
	private String displayName;
	/** the value of this request, not stored: the table holds the default value */
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	/**
	 * Returns the prompt flag, "Y" when the user is asked for the value.
	 */
	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	/**
	 * Sets the optional flag from its stored form "Y" (any case) or "N".
	 */
	public void setOptional(String optional) {
		this.optional = "Y".equalsIgnoreCase(optional); //$NON-NLS-1$
	}

	public int getParameterOrder() {
		return parameterOrder;
	}

	public void setParameterOrder(int parameterOrder) {
		this.parameterOrder = parameterOrder;
	}

	/**
	 * Sets the order from its stored form; an empty or bad value gives 0.
	 */
	public void setParameterOrder(String parameterOrder) {
		try {
			this.parameterOrder = Integer.parseInt(parameterOrder.trim());
		} catch (Exception e) {
			this.parameterOrder = 0;
		}
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Returns the name shown to the user; the parameter name when none is set.
	 */
	public String getDisplayName() {
		return displayName != null ? displayName : name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
