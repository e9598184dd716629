/*
 * SAX entity resolver that serves FeedExportSchema.dtd from the classpath, in this class's
 * package, instead of fetching it from the location named in the document. Any other entity
 * returns null, which under the SAX contract tells the parser to use its default resolution.
 */
package com.ibm.mashuphub.tools;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DTDResolver  implements EntityResolver {

	private static final Log log = LogFactory.getLog(DTDResolver.class);
    private static boolean isDebug = log.isDebugEnabled(); 

	/* (non-Javadoc)
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
	 */
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
				
		InputSource inputSource = null;
		
		// The substring test matches any system ID containing the file name, whether it is a
		// relative path or a full URL.
		if( systemId != null && systemId.indexOf("FeedExportSchema.dtd") != -1 ) {
			InputStream inputStream = DTDResolver.class.getResourceAsStream("FeedExportSchema.dtd");
			if( inputStream != null) {
				inputSource = new InputSource(inputStream);
				if( isDebug ) log.debug(" Preparing InputSource object for ::: " + systemId);

			}
			
		}
		// The result is also null when the resource is not on the classpath, so the parser falls
		// back to the system ID.
		return inputSource;

		
	}

}
