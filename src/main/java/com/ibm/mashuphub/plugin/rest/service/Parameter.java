/*
 * Read-only description of one service input; its style decides where templates place the value.
 */
package com.ibm.mashuphub.plugin.rest.service;

public interface Parameter
{

	public String getName();

	public boolean getRequired();
	

	public String getDefaultValue();

	public String getDescription();

	public String getStyle();

}
