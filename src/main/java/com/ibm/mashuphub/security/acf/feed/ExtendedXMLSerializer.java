/*
 * Extends the XML serializer with one entry point that writes a string inside the current element
 * without escaping, so filtered markup is emitted as markup.
 */
package com.ibm.mashuphub.security.acf.feed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

class ExtendedXMLSerializer extends XMLSerializer {
	static final String copyright(){ return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";}  
	
	private static final Log log = LogFactory.getLog(ExtendedXMLSerializer.class);
	
	public ExtendedXMLSerializer(ByteArrayOutputStream baos, OutputFormat of) {
		super(baos, of);
	}

	/**
	 * content() closes a pending start tag so the text lands inside the element; write errors are
	 * logged, not rethrown.
	 */
	public void callPrintText(String text) {
		try {
			// closes the start tag of the current element first
			content();
			printText(text, true, true);
		} catch (IOException e) {
			log.error(e);
		}
	}
}
