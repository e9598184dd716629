package com.ibm.mashuphub.security.acf.feed;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.ContentTypeNotSupportedException;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.serialize.OutputFormat;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Re-serializes a feed into the given stream and filters its text through the active content
 * processor before it is written. Character data is buffered until the next structural event, so
 * adjacent chunks are filtered as one string.
 */
class ACFSAXHandler extends DefaultHandler2 {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	}

	private static final Log log = LogFactory.getLog(ACFSAXHandler.class);
	/**
	 * Read once when the class loads, so later changes to the log level are not seen here.
	 */
	private static final boolean isDebug = log.isDebugEnabled();
	
	private boolean inCDATA = false;
	
	private boolean isEntity = false;

	private StringBuffer characters = null;
	private StringBuffer xhtmlcontent = null;
	private String xhtmlprefix = null;

	private static final String XHTMLURI = "http://www.w3.org/1999/xhtml";

	// characters with length under this threshold are considered safe
	// and no need to process with ACF.
	private static final int CHECK_CHAR_SZ = 15;

	private ActiveContentProcessor processor = null;

	private ExtendedXMLSerializer serializer = null;

	private int countACF = 0;

	public ACFSAXHandler(ByteArrayOutputStream baos) {
		serializer = new ExtendedXMLSerializer(baos, new OutputFormat());
		try {
			ActiveContentProcessorFactory factory = ActiveContentProcessorFactoryHome
					.getActiveContentProcessorFactory();
			processor = factory
					.getActiveContentProcessor("text/html");
		} catch (ContentTypeNotSupportedException e) {
			log.error(e);
		} catch (ActiveContentProcessorException e) {
			log.error(e);
		} catch (ClassNotFoundException e) {
			log.error(e);
		} catch (InstantiationException e) {
			log.error(e);
		} catch (IllegalAccessException e) {
			log.error(e);
		}
	}

	public void startDocument() throws SAXException {
		serializer.startDocument();
	}

	public void endDocument() throws SAXException {
		processCharacters();
		serializer.endDocument();
		if (isDebug)
			log.debug("Total ACF invocation(s): " + countACF);
		// Reset so that a reused handler reports a count for each document.
		countACF = 0;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		String type = attrs.getValue("type");
		String namespace = null;
		// An element with type="xhtml" (in any case) starts capture. From here on, it and
		// everything inside it are collected as markup text instead of being serialized. Prefix
		// mappings are reported before their element starts, so xhtmlprefix has already been set
		// from the XHTML namespace mapping.
		if (type != null && type.equalsIgnoreCase("xhtml")) {
			xhtmlcontent = new StringBuffer();
			namespace = " xmlns:" + xhtmlprefix + "=\"" + XHTMLURI + "\"";
		}
		if (xhtmlcontent != null) {
			xhtmlcontent.append("<" + qName + "");
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					xhtmlcontent.append(" " + attrs.getQName(i) + "=\""
							+ attrs.getValue(i) + "\"");
				}
			}
			if (namespace != null)
				xhtmlcontent.append(namespace);
			xhtmlcontent.append(">");
			return;
		}
		// Pending text is flushed first so it is written before this element.
		processCharacters();
		processCDATA();
		serializer.startElement(uri, localName, qName, attrs);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (xhtmlcontent != null) {
			xhtmlcontent.append("</" + qName + ">");
			return;
		}
		processCharacters();
		processCDATA();
		serializer.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (xhtmlcontent != null) {
			// Inside an entity the replacement text is skipped, because startEntity already
			// appended the reference as "&name;".
			if (!isEntity) {
				xhtmlcontent.append(ch, start, length);
			}
		} else {
			if (characters == null) {
				characters = new StringBuffer();
			}
			characters.append(ch, start, length);
		}
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		processCharacters();
		processCDATA();
		if (uri.equalsIgnoreCase(XHTMLURI))
			xhtmlprefix = prefix;
		serializer.startPrefixMapping(prefix, uri);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		// Ending the XHTML prefix mapping closes the capture. The collected markup is filtered as
		// one string and printed unescaped, then capture state is cleared so later elements are
		// serialized again.
		if (prefix.equalsIgnoreCase(xhtmlprefix)) {
			String xhtml = xhtmlcontent.toString();
			String safecontent = callACF(xhtml);
			serializer.callPrintText(safecontent);
			xhtmlcontent = null;
			xhtmlprefix = null;
		}
		processCharacters();
		processCDATA();
		serializer.endPrefixMapping(prefix);
	}

	public void startCDATA() throws SAXException {
		if (xhtmlcontent != null) {
			xhtmlcontent.append("<![CDATA[");
			return;
		}
		// Nested CDATA starts are ignored while a section is already open.
		if (!inCDATA) {
			processCharacters();
			inCDATA = true;
			serializer.startCDATA();
		}
	}

	public void endCDATA() throws SAXException {
		if (xhtmlcontent != null) {
			xhtmlcontent.append("]]>");
			return;
		}
	}

	public void startEntity(String name) throws SAXException {
		if (xhtmlcontent != null) {
			xhtmlcontent.append("&" + name + ";");
			isEntity = true;
			return;
		}
		serializer.startEntity(name);
	}

	public void endEntity(String name) throws SAXException {
		if (xhtmlcontent != null) {
			isEntity = false;
			return;
		}
		serializer.endEntity(name);
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
		if (xhtmlcontent != null) {
			xhtmlcontent.append("<!--");
			xhtmlcontent.append(ch, start, length);
			xhtmlcontent.append("-->");
			return;
		}
		processCharacters();
		processCDATA();
		serializer.comment(ch, start, length);
	}

	/**
	 * Text is trimmed first. Trimmed text longer than CHECK_CHAR_SZ (15) goes through ACF, while
	 * shorter text is written trimmed without filtering. For example, "  hello  " is written as
	 * "hello", and whitespace-only text is written as an empty string.
	 */
	private void processCharacters() throws SAXException {

		if (characters == null)
			return;

		String text = characters.toString();
		// The buffer is cleared before filtering, so the same text is never written twice.
		characters = null;
		String safecontent = text.trim();
		if (!safecontent.equals("") && safecontent.length() > CHECK_CHAR_SZ) {
			text = safecontent;
			safecontent = callACF(text);
		}

		serializer.characters(safecontent.toCharArray(), 0, safecontent
				.length());
	}

	/**
	 * Called at every element, comment and prefix boundary; it clears the CDATA flag and asks the
	 * serializer to end a section.
	 */
	private void processCDATA() throws SAXException {
		inCDATA = false;
		serializer.endCDATA();
	}

	/**
	 * A processor failure becomes a SAXException, which stops the parse. countACF counts only
	 * successful calls.
	 */
	private String callACF(String text) throws SAXException {
		try {
			String safecontent = processor.process(text, "UTF-8");
			countACF++;
			return safecontent;
		} catch (ActiveContentProcessorException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void startDTD(String name, String publicId, String systemId)
			throws SAXException {
		serializer.startDTD(name, publicId, systemId);
	}

	public void endDTD() throws SAXException {
		serializer.endDTD();
	}
}
