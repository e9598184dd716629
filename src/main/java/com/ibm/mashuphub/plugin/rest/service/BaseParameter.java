/*
 * Immutable parameter description shared by concrete parameter classes; everything is set in the
 * constructor and only read afterwards.
 */
package com.ibm.mashuphub.plugin.rest.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseParameter implements Parameter
{
	static String copyright()
	{
		return "\n\n" + "Licensed Materials - Property of Example Corp\n" +
				"Package: com.ibm.mashuphub\n" +
				"(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\n" +
				"US Government Users Restricted Rights - Use, duplication or\n" +
				"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static Log log = LogFactory.getLog(BaseParameter.class);
	
	private String name = "";
	private boolean required = false;
	private String defaultValue = "";
	private String description = "";
	private String style = "";
	
	public BaseParameter(String name, boolean required, String defaultValue,
			String description, String style)
	{
	
		this.name = name;
		this.required = required;
		// Values that Util.isNullOrEmpty accepts are stored as empty strings for default,
		// description and style, while name is kept exactly as passed; an empty style matches none
		// of the styles the templates test with equalsIgnoreCase, so such a parameter is skipped
		// by every instantiate.
		this.defaultValue = (Util.isNullOrEmpty(defaultValue))? "" : defaultValue;
		this.description = (Util.isNullOrEmpty(description)) ? "" : description;
		this.style = (Util.isNullOrEmpty(style))? "" : style;
		
	}
	
	public String getDefaultValue()
	{
	
		return (this.defaultValue);
		
	}
	
	public String getDescription()
	{
	
		return (description);
		
	}
	
	public String getName()
	{
	
		return (name);
		
	}
	
	public boolean getRequired()
	{
	
		return (required);
		
	}
	
	public String getStyle()
	{
	
		return (style);
		
	}

}
