package com.ibm.mashuphub.core.model;

/**
 * A parameter of an entry: a value the feed's URL may carry, with its default.
 */
public interface IParameter {

	public String getId();

	public String getTimestamp();

	public String getName();

	public void setName(String name);

	public String getDefaultValue();

	public void setDefaultValue(String defaultValue);

	public String getType();

	public void setType(String type);

	public String getHelpText();

	public void setHelpText(String helpText);

	/** Returns "Y" when the user is asked for the value. */
	public String getPrompt();

	public void setPrompt(String prompt);

	public boolean isOptional();

	public void setOptional(boolean optional);

	public int getParameterOrder();

	public void setParameterOrder(int order);
}
