/*
 * Holds one WSDL operation's SOAP binding details: name, display name, SOAPAction, style, use,
 * encoding and whether it is wrapped. Defaults are document/literal, unwrapped. The WSDL Operation
 * and Binding are transient, so they come back null after deserialization while the other fields
 * survive.
 */
package com.ibm.mashuphub.plugin.wsdl;

import java.io.Serializable;

import javax.wsdl.Binding;
import javax.wsdl.Operation;

public class SoapOperation implements Serializable {
	private static final long serialVersionUID = 1919312124015546137L;
	
	final static String copyright() {
		return "\n\nLicensed Materials - Property of Sample Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Vendor 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
	};

	public static final String STYLE_RPC = "rpc";
	public static final String STYLE_DOCUMENT = "document";
	public static final String USE_ENCODED = "encoded";
	public static final String USE_LITERAL = "literal";

	private String name;
	private String displayName;
	private String SOAPAction;
	/**
	 * setStyle keeps isDocumentStyle in step with this string, and setUse does the same for
	 * isUseLiteral with use.
	 */
	private String style = STYLE_DOCUMENT;
	private String use = USE_LITERAL;
	private String encodingStyle = null;
	private String encodingNamespace = null;
	private boolean isDocumentStyle = true;
	private boolean isUseLiteral = true;
	/**
	 * setWrappedStyle autoboxes its argument into this field, so it is never null.
	 */
	private Boolean wrappedStyle = new Boolean(false);
	/**
	 * WSDL operation and binding; not serialized.
	 */
	private transient Operation operation;
	private transient Binding binding;

	public SoapOperation(String name, String action) {
		this.name = name;
		this.SOAPAction = action;
	}

	public String getName() {
		return name;
	}

	public String getSOAPAction() {
		return SOAPAction;
	}

	/**
	 * Example: name getQuote, action urn:q and the defaults give "name:getQuote soapAction:urn:q
	 * style:document/literal"; the encoding style is appended only when set.
	 */
	public String toString() {
		return "name:" + name + " soapAction:" + SOAPAction + " style:"
				+ style + "/" + use
				+ (encodingStyle == null ? "" : " encodingStyle:" + encodingStyle);
	}

	public boolean isWrappedStyle() {
		return wrappedStyle.booleanValue();
	}

	public void setWrappedStyle(boolean wrappedStyle) {
		this.wrappedStyle = wrappedStyle ;
	}

	public String getEncodingStyle() {
		return encodingStyle;
	}

	public void setEncodingStyle(String encoding) {
		this.encodingStyle = encoding;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		// A null style is ignored, keeping both the old string and the old flag; any string other
		// than "document", in any case, counts as non-document.
		if (style != null)
		{
			this.style = style;
			if(STYLE_DOCUMENT.equalsIgnoreCase(style)) {
				isDocumentStyle = true;
			} else {
				isDocumentStyle = false;
			}
		}
	}

	public String getUse() {
		return use;
	}

	public void setUse(String use)
	{
		// A null use is ignored; only "literal", in any case, sets isUseLiteral.
		if (use != null)
		{
			this.use = use;
			if(USE_LITERAL.equalsIgnoreCase(use)) {
				isUseLiteral = true;
			} else {
				isUseLiteral = false;
			}
		}
	}

	public void setEncodingNamespace(String namespace)
	{
		this.encodingNamespace = namespace;
	}
        
    public String getEncodingNamespace()
    {
        return this.encodingNamespace;
    }
    
	public boolean isDocumentStyle() {
		return isDocumentStyle;
	}

	public boolean isUseLiteral() {
		return isUseLiteral;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public Binding getBinding() {
		return binding;
	}

	public void setBinding(Binding binding) {
		this.binding = binding;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

}
