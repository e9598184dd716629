package com.ibm.mashuphub.core.atom.document;

import javax.xml.namespace.QName;

/**
 * The XML document reporting an error: <code>&lt;error&gt;&lt;code/&gt;&lt;message/&gt;&lt;/error&gt;</code>.
 */
public class ErrorDocument {

	/**
	 * @param code the error code.
	 * @param message the error text.
	 * @return the serialized document.
	 */
	public static String createErrorXML(int code, String message) {
		Element error = new Element(new QName("error"), null); //$NON-NLS-1$
		error.createElement(new QName("code"), String.valueOf(code), null); //$NON-NLS-1$
		error.createElement(new QName("message"), message, null); //$NON-NLS-1$
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + error.serialize(""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
