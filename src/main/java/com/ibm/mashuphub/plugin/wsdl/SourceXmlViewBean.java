/*
 * Holds the XML header and body source texts of a WSDL operation for the sourceXml.jsp page,
 * loading the plugin's localized strings when constructed.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.model.ViewBean;

public class SourceXmlViewBean extends ViewBean {
	
	private String suffix = "wsdl_xml_source";
	public static final String PARAM_XML_SOURCE = "xml_source";
	public static final String PARAM_XML_HEADER = "xml_header";
	/**
	 * Both texts default to an empty string, so a page reading them before any set gets "" rather
	 * than null.
	 */
	private String xmlHeader = "";
	private String xmlSource = "";
	
	public SourceXmlViewBean() {
		super();
		setI18NProperties("com.ibm.mashuphub.plugin.wsdl.nls.wsdl");
	}

	@Override
	public String getJSPPath() {
		// The page path is fixed inside the WSDL plugin's server folder; suffix does not alter it.
		return "/server/plugins/com.ibm.mashuphub.plugin.wsdl/sourceXml.jsp";
	}

	public String getSuffix() {
		return this.suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getXmlSource() {
		return xmlSource;
	}

	public void setXmlSource(String xmlSource) {
		this.xmlSource = xmlSource;
	}

	public String getXmlHeader() {
		return xmlHeader;
	}

	public void setXmlHeader(String xmlHeader) {
		this.xmlHeader = xmlHeader;
	}

}
