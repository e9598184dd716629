/*
 * Reports a failed widget check by a message id. The id is both passed to the superclass and kept
 * in a field, and getMessage joins it with text looked up from IWidgetMessages.
 */
package com.ibm.mashuphub.plugin.iwidgets;

import com.ibm.mashuphub.plugin.iwidgets.utils.IWidgetMessages;

public class IWidgetValidationException extends Exception {
	static final  java.lang.String copyright() { 
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; 
	}
	private static final long serialVersionUID = 1L;

	/**
	 * Message ids that IWidget passes to the constructors; each must have an entry in
	 * IWidgetMessages for getMessage to show readable text.
	 */
	public final static String PACKAGE_OR_DEFINITION_URL_REQUIRED_ERROR_ID 		= "CDHWI0140E";
	public final static String PACKAGE_IS_NOT_WAR_OR_JAR_ERROR_ID 				= "CDHWI0141E";
	public final static String PACKAGE_IS_NOT_A_ZIP_FILE_ERROR_ID 				= "CDHWI0142E";
	public final static String PACKAGE_MISSING_CATALOG_XML_ERROR_ID      		= "CDHWI0143E";
	public final static String PACKAGE_PARSE_CATALOG_XML_ERROR_ID      			= "CDHWI0144E";
	public final static String DEFINITION_NETWORK_ERROR_ID      				= "CDHWI0145E";
	public final static String DEFINITION_NOT_EXIST_OR_ACCESSIBLE_ERROR_ID		= "CDHWI0146E";
	public final static String DEFINITION_NOT_VALID_ERROR_ID      				= "CDHWI0147E";
	
	String id = null ;
	
	public IWidgetValidationException(String id) {
		super(id);
		this.id = id;
	}

	public IWidgetValidationException(String id, Throwable t) {
		super(id,t);
		this.id = id;
	}
	public String getId() {
		return id;
	}
	
	@Override
	public String getMessage() {
		return id+":"+IWidgetMessages.getString(id) ;
	}
	
}
