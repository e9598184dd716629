package com.ibm.mashuphub.tools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler of the parse of an exported XML: records whether the parser reported an error.
 */
public class XMLValidator implements ErrorHandler {

	private static final Log log = LogFactory.getLog(XMLValidator.class);

	private boolean valid = true;

	/**
	 * @return false when the parser reported an error
	 */
	public boolean isValid() {
		return valid;
	}

	public void warning(SAXParseException e) throws SAXException {
		log.warn("Exported XML, line " + e.getLineNumber() + ": " + e.getMessage());
	}

	public void error(SAXParseException e) throws SAXException {
		log.error("Exported XML, line " + e.getLineNumber() + ": " + e.getMessage());
		valid = false;
	}

	public void fatalError(SAXParseException e) throws SAXException {
		valid = false;
		throw e;
	}
}
