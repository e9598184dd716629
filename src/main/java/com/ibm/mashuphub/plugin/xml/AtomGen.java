package com.ibm.mashuphub.plugin.xml;

import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.writer.Writer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This Utility class will take a XML document and convert it to an Atom document.
 */
public class AtomGen {	
	static final String copyright(){return "\n\nLicensed Materials - Property of IBM\n"+
									   "Package: com.ibm.mashuphub\n"+
									   "(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\n"+
									   "US Government Users Restricted Rights - Use, duplication or\n"+
									   "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";}


	private static final Log log=LogFactory.getLog(AtomGen.class);
	private static final boolean isTrace=AtomGen.log.isTraceEnabled();
	
	
	/** Template error occured message */
	private static final String ERROR_OCCURED_MESSAGE = "Error occured: "; //$NON-NLS-1$
	
	/** Template error occured when processing an entry message */
	private static final String ERROR_OCCURED_ENTRY_MSG = "Error occured when processing an entry: "; //$NON-NLS-1$
	
	/** XPath command to find entry level*/
	private static final String XPATH_COMMAND = "/*"; //$NON-NLS-1$
	
	/**
	 * createAtomDoc - Create an Atom Document fron an XML Document
	 * @param docXML - XML Document as DOM.    This should be as simple as possible
	 * @param user - Userid as String.    This is just used for the Author
	 * @param title -- Title for the Atom Document
	 * @param subtitle -- Subtitle for the Atom document
	 * @param url -- Link to place on the Atom Document
	 * @param maxEntries -- Maximum # of Atom Entries
	 * @param lifetime -- Cache life 
	 * @return the atom document as feed content
	 */
	public static FeedContent createAtomDoc( Document docXML, String user,String title,
										   String subtitle, String url, int maxEntries, int lifetime){
		if (isTrace){
			log.trace("AtomGen(XML): Entering createAtomDoc()");  //$NON-NLS-1$
		}
		String command;
		XPathFactory factory = XPathFactory.newInstance();
		javax.xml.xpath.XPath xpath = factory.newXPath();
		XPathExpression expr;
		Abdera abdera = new Abdera();
		Feed feed = null;
		NodeList nodes = null;
		try{
			command = FindEntryLevel(docXML);
		    expr = xpath.compile(command);
		    nodes = (NodeList) expr.evaluate(docXML, XPathConstants.NODESET);		    
		    feed = abdera.getFactory().newFeed();
		}catch (Exception e) {
			log.error(ERROR_OCCURED_MESSAGE, e);
			if (isTrace){
				log.trace("AtomGen(XML): Exiting createAtomDoc()");  //$NON-NLS-1$
			}
			return new FeedContent(null);
		}
		Element root = (Element) nodes.item(0);
		// One timestamp is shared by the feed and every entry.
		Date updated = Calendar.getInstance().getTime();
		try{
		    feed.setId(url);
		    feed.setSubtitle(subtitle);
		    feed.addLink(url,"self").setMimeType("application/atom+xml");
		    feed.setUpdated(updated);
		    feed.setTitle(title);
		    feed.setGenerator(null, null,"InfoSphere MashupHub");
		}catch (Exception e) {
			log.error(ERROR_OCCURED_MESSAGE, e);
			if (isTrace){
				log.trace("AtomGen(XML): Exiting createAtomDoc()");  //$NON-NLS-1$
			}
			return new FeedContent(null);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Falls back to the platform default encoding if UTF-8 is not listed.
		Charset charset  = Charset.availableCharsets().get("UTF-8"); //$NON-NLS-1$
		OutputStreamWriter writer = null;
		if (charset == null) {
			writer = new OutputStreamWriter(out);
		} else {
			writer = new OutputStreamWriter(out, charset);
		}

		org.apache.abdera.writer.Writer feed_writer = Util.getPrettyXMLWriter(abdera);

		String sFeed = ""; //$NON-NLS-1$ 
		try {
			StringWriter str_writer = new StringWriter();
			feed_writer.writeTo(feed, str_writer);
			sFeed = str_writer.toString();
			// Everything before the closing "</feed>" is written now so entries can be streamed
			// after the feed header. The rest is appended after the loop.
			writer.write(sFeed.substring(0, sFeed.lastIndexOf("</feed>"))); //$NON-NLS-1$
			writer.flush();
		} catch (IOException e1) {
			log.error("Failed to write the feed start tag. ", e1);
			if (isTrace){
				log.trace("AtomGen(XML): Exiting createAtomDoc()");  //$NON-NLS-1$
			}
			return new FeedContent(null);
		}
		for (int i=0; i < nodes.getLength(); i++){
			try{
				// The cap counts positions, not written entries. With maxEntries 3 only indices 0
				// to 2 are tried, and a skipped empty first node still uses one of them.
				// maxEntries 0 yields a feed with no entries.
				if(i >= maxEntries){
					break;
				}
				Node node = nodes.item(i);
				// Only the first node gets the empty check; a later empty node still becomes an
				// entry.
				if (node != null && i == 0){
					try{
						String content = node.getTextContent();
						// skip an empty first node
						if (!node.hasChildNodes() && content != null && content.equals("")){  //$NON-NLS-1$
							continue;
						}
					} catch(DOMException doe){
						break;
					} catch(NullPointerException npe) {
						break;
					}
				}
				// This new feed only serves as the parent of this entry; the entry is written, not
				// the feed.
				feed = abdera.getFactory().newFeed();
		    	Entry e = abdera.getFactory().newEntry(feed);
    			// Titles and ids come from the 1-based position, so index 0 gives "Item 1" and
    			// "urn:uuid:1".
    			e.setTitle("Item " + (i+1));  //$NON-NLS-1$
		    	e.setId("urn:uuid:" + (i+1)); //$NON-NLS-1$
		    	e.setUpdated(updated);
		    	e.addAuthor(user);
		    	e.setSummary("Atom Feed entry " + (i+1)); //$NON-NLS-1$
		    	if (root != null){
		    		Element mhub = docXML.createElement("RepeatingElement"); //$NON-NLS-1$
		    		mhub.setAttribute("xmlns", "http://www.ibm.com/xmlns/atom/content/xmldoc/1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		    		// appendChild moves the node out of docXML's tree into the wrapper, so this
		    		// call changes the caller's document.
		    		mhub.appendChild(nodes.item(i));
		    		e.setContent(Util.writeXML2String(mhub),Content.Type.XML);
		    	}
		    	try {
					// A failed entry is logged and the loop goes on. Entry text reaches out only
					// when writer is flushed after the loop.
					feed_writer.writeTo(e, writer);
					out.flush();
				} catch (IOException ex) {
					log.warn("Fail to write an entry to a feed. Entry title: "+e.getTitle(), ex); //$NON-NLS-1$
				}
				feed = null;
				e = null;
				node = null;
			}catch (Exception e) {
				log.error(ERROR_OCCURED_ENTRY_MSG, e);
			}
		}
		try {
			writer.write("\r\n"); //$NON-NLS-1$
			// Appends the closing tag and anything after it, completing the text that was split
			// before the loop.
			writer.write(sFeed.substring(sFeed.lastIndexOf("</feed>"))); //$NON-NLS-1$
			writer.flush();
		} catch (IOException e1) {
			log.error("Failed to write the feed end tag. ", e1);
			if (isTrace){
				log.trace("AtomGen(XML): Exiting createAtomDoc()");  //$NON-NLS-1$
			}
			return new FeedContent(null);
		}
		sFeed = null;
		if (out != null) {
			try {
				out.close();
			} catch(IOException ioe) {
				//eat the error. at this point, there is nothing to do to release the resources.
			}
			if (isTrace){
				log.trace("AtomGen(XML): Exiting createAtomDoc()");  //$NON-NLS-1$
			}
			// lifetime is passed only on success; every failure path returns a FeedContent built
			// from null.
			return new FeedContent(out.toByteArray(), lifetime);
		} else {
			log.error("Output stream with feed bytes is null." ); 
			if (isTrace){
				log.trace("AtomGen(XML): Exiting createAtomDoc()");  //$NON-NLS-1$
			}
			return new FeedContent(null);
		}
	}
	
	
    /**
     * FindEntryLevel
     * @param docXML
     * @return the entry level xPath statement
     */
    private static String FindEntryLevel(Document docXML) {
		String command;
		XPathFactory factory = XPathFactory.newInstance();
		javax.xml.xpath.XPath xpath = factory.newXPath();
		XPathExpression expr;
		try{
			command = "/*"; //$NON-NLS-1$
			String previouscommand = "/*"; //$NON-NLS-1$
			expr = xpath.compile(command);
			NodeList foundchildren = (NodeList) expr.evaluate(docXML, XPathConstants.NODESET);
			int length = foundchildren.getLength();
			while (length > 0){
				if (length > 1){
					Element current = (Element) foundchildren.item(0);
					Element test = (Element) foundchildren.item(1);
					Element test2 = (Element)foundchildren.item(length -1);
					if (current.getTagName().equals(test.getTagName()) && current.getTagName().equals(test2.getTagName())){
						return command;
					} else {
						//we don't know the child is a repeating element but this parent is not.
						return previouscommand;
					}
				} else {
					previouscommand = command;
					command = command + "/*"; //$NON-NLS-1$
					expr = xpath.compile(command);
					foundchildren = (NodeList) expr.evaluate(docXML, XPathConstants.NODESET);
					length = foundchildren.getLength();
				}
			}
			// Reached when a level has no element children, as with a chain of single elements
			// ending in a leaf. The root path is then used.
			return "/*";       //$NON-NLS-1$
		}catch (Exception e) {
			log.error(ERROR_OCCURED_MESSAGE, e);
			return "/*";       //$NON-NLS-1$
		}
	}
}
