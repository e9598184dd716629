/*
 * Re-serializes a parsed XML document into a byte stream while passing its text through an active
 * content processor for text/html. Character events are buffered and flushed when the next
 * element, comment, prefix mapping, CDATA start or document end arrives, so one run of text is
 * filtered as one string. Inside an element whose type attribute is xhtml, the nested markup is
 * rebuilt as a string instead. That string is filtered once when the element closes and printed
 * raw through ExtendedXMLSerializer. One serializer receives every event, so events must arrive in
 * document order.
 */
package com.ibm.mashuphub.security.acf.feed;

import com.ibm.mashuphub.util.Util;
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

class ACFSAXHandler extends DefaultHandler2 {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	}

	private static final Log log = LogFactory.getLog(ACFSAXHandler.class);
	/**
	 * Debug level is read once when the class loads, so later log level changes do not affect the
	 * count message.
	 */
	private static final boolean isDebug = log.isDebugEnabled();
	
	/**
	 * True from a CDATA start until the next flush; inside a capture it makes characters append
	 * text without escaping.
	 */
	private boolean inCDATA = false;
	
	/**
	 * Set while an entity is open inside a capture, so its expanded characters are dropped and
	 * only the "&name;" reference written by startEntity remains.
	 */
	private boolean isEntity = false;

	/**
	 * Pending text outside a capture; null means there is nothing to flush.
	 */
	private StringBuffer characters = null;
	/**
	 * Non-null exactly while an xhtml element is captured; the depth counts elements open inside
	 * it, with 0 meaning the capturing element itself.
	 */
	private StringBuffer xhtmlcontent = null;
	private int xhtmlDepth = 0;
	/**
	 * Namespace declarations reported before a captured element's start tag, appended to that tag
	 * and then cleared.
	 */
	private StringBuffer xhtmlnamespaces = new StringBuffer();

	// characters with length under this threshold are considered safe
	// and no need to process with ACF.
	private static final int CHECK_CHAR_SZ = 15;

	private ActiveContentProcessor processor = null;

	private ExtendedXMLSerializer serializer = null;

	/**
	 * Successful processor calls in the current document; reset in endDocument.
	 */
	private int countACF = 0;

	/**
	 * If the factory or the text/html processor cannot be obtained, the error is logged and
	 * construction still completes.
	 */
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
		// Flushes text left after the last element before the document is closed.
		processCharacters();
		serializer.endDocument();
		if (isDebug)
			log.debug("Total ACF invocation(s): " + countACF);
		countACF = 0;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		String type = attrs.getValue("type");
		// An element with type="xhtml" (in any case) starts capture: it is serialized itself, and
		// everything inside it is collected as markup text instead of being serialized, with the
		// namespace declarations made inside it.
		if (xhtmlcontent != null) {
			// e.g. for <content type="xhtml"><div><b>x</b></div></content>, depth becomes 1 at div
			// and 2 at b; attribute values are HTML-escaped.
			xhtmlDepth++;
			xhtmlcontent.append("<" + qName + "");
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					xhtmlcontent.append(" " + attrs.getQName(i) + "=\""
							+ Util.escapeHtmlString(attrs.getValue(i)) + "\"");
				}
			}
			xhtmlcontent.append(xhtmlnamespaces);
			xhtmlnamespaces.setLength(0);
			xhtmlcontent.append(">");
			return;
		}
		// Pending text and any open CDATA section are written before the new start tag, keeping
		// output order.
		processCharacters();
		processCDATA();
		serializer.startElement(uri, localName, qName, attrs);
		// The type check comes after the capturing element is serialized, so its own tag stays in
		// the XML output.
		if (type != null && type.equalsIgnoreCase("xhtml")) {
			xhtmlcontent = new StringBuffer();
			xhtmlDepth = 0;
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Closing a nested element only writes its end tag and lowers the depth; depth 0 means
		// this is the capturing element.
		if (xhtmlcontent != null && xhtmlDepth > 0) {
			xhtmlDepth--;
			xhtmlcontent.append("</" + qName + ">");
			return;
		}
		// The end of the element that started the capture closes it. The collected markup is
		// filtered as one string and printed unescaped, then later elements are serialized again.
		if (xhtmlcontent != null) {
			// All captured markup is filtered in one call and printed without escaping, so it
			// stays markup in the output.
			String safecontent = callACF(xhtmlcontent.toString());
			serializer.callPrintText(safecontent);
			xhtmlcontent = null;
		}
		processCharacters();
		processCDATA();
		serializer.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// Captured text is HTML-escaped except inside CDATA, where the CDATA delimiters are
		// written around it too.
		if (xhtmlcontent != null) {
			if (!isEntity) {
				String text = new String(ch, start, length);
				xhtmlcontent.append(inCDATA ? text : Util.escapeHtmlString(text));
			}
		} else {
			// Consecutive character events are joined so a split text run is filtered as one
			// string.
			if (characters == null) {
				characters = new StringBuffer();
			}
			characters.append(ch, start, length);
		}
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		if (xhtmlcontent != null) {
			// e.g. prefix "h" with uri U gives ` xmlns:h="U"`; an empty prefix gives ` xmlns="U"`.
			xhtmlnamespaces.append(" xmlns" + (prefix.length() > 0 ? ":" + prefix : "") + "=\"" + uri + "\"");
			return;
		}
		processCharacters();
		processCDATA();
		serializer.startPrefixMapping(prefix, uri);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		// Mappings made inside the capture went into the collected markup.
		if (xhtmlcontent != null) {
			return;
		}
		processCharacters();
		processCDATA();
		serializer.endPrefixMapping(prefix);
	}

	public void startCDATA() throws SAXException {
		if (xhtmlcontent != null) {
			xhtmlcontent.append("<![CDATA[");
			inCDATA = true;
			return;
		}
		// A repeated start while already in CDATA is ignored; the section is closed by
		// processCDATA on the next structural event.
		if (!inCDATA) {
			processCharacters();
			inCDATA = true;
			serializer.startCDATA();
		}
	}

	public void endCDATA() throws SAXException {
		// Outside a capture nothing happens here; the serializer's CDATA section stays open until
		// processCDATA runs.
		if (xhtmlcontent != null) {
			xhtmlcontent.append("]]>");
			inCDATA = false;
			return;
		}
	}

	public void startEntity(String name) throws SAXException {
		if (xhtmlcontent != null) {
			// The reference stands in for its replacement text, which characters skips while
			// isEntity is set.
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
	 * The buffer is cleared before filtering, so the same text is never flushed twice, even if
	 * filtering throws.
	 */
	private void processCharacters() throws SAXException {

		if (characters == null)
			return;

		String text = characters.toString();
		characters = null;
		// Text is always written trimmed. A trimmed run of up to 15 characters skips filtering: "
		// Hello  " becomes "Hello" and is written as is, while a 20-character run goes through
		// callACF. Whitespace-only runs become empty text.
		String safecontent = text.trim();
		if (!safecontent.equals("") && safecontent.length() > CHECK_CHAR_SZ) {
			text = safecontent;
			safecontent = callACF(text);
		}

		serializer.characters(safecontent.toCharArray(), 0, safecontent
				.length());
	}

	/**
	 * Clears the flag and ends CDATA in the serializer; called before every structural event,
	 * whether or not a section is open.
	 */
	private void processCDATA() throws SAXException {
		inCDATA = false;
		serializer.endCDATA();
	}

	/**
	 * Text is processed as UTF-8; processor and I/O failures become SAXException and stop the
	 * parse, and the counter rises only on success.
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
