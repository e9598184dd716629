package com.ibm.mashuphub.security.acf.feed;

import com.ibm.mashuphub.security.acf.IActiveContentProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Filters a feed (any XML): parses it and writes it again through {@link ACFSAXHandler}, which
 * hands its text and XHTML content to the active content filter.
 */
public class FeedActiveContentProcessor implements IActiveContentProcessor {

	@Override
	public byte[] process(byte[] content) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ACFSAXHandler handler = new ACFSAXHandler(baos);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			SAXParser parser = factory.newSAXParser();
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler); //$NON-NLS-1$
			parser.parse(new ByteArrayInputStream(content), handler);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		return baos.toByteArray();
	}
}
