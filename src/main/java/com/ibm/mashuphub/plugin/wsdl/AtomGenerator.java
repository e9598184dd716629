package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.model.BasicFeedContent;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.impl.EntryImpl;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.util.Util;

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
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Streams the feed as bytes: first the feed header, then one serialized entry per repeating SOAP
 * fragment, then the closing tag.
 */
public class AtomGenerator {

	static final String copyright() {
	       return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(AtomGenerator.class);
	
	private static final String XPATH_COMMAND = "/*";
	
	/**
	 * Create atom feed document.  It parses individual entries from the SOAP response
	 * and adds each repeating fragment of the response in an atom:content element.
	 *
	 * 
	 * @param soapResult SOAP response, either a W3C Document or a String
	 * @param entry  IEntry entry
	 * @param maxEntries maximum number of entries to write
	 * @return BasicFeedContent containing the atom Feed.
	 * @throws GeneratorException
	 */
	public static BasicFeedContent createAtomDoc(Object soapResult, IEntry entry, int maxEntries) throws GeneratorException {
		
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		
		Abdera abdera = new Abdera();
		Feed feed = abdera.getFactory().newFeed();
		
		Date updated = Calendar.getInstance().getTime();
		feed.setId(entry.getUrl());
		feed.setSubtitle(entry.getDescription());
		feed.addLink(entry.getUrl(), "self").setMimeType("application/atom+xml");
		feed.setUpdated(updated);
		feed.setTitle(entry.getTitle());
		feed.setGenerator(null, null, "InfoSphere MashupHub");
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter writer = null;
		// Uses the platform default encoding when the runtime does not list UTF-8.
		Charset charset = Charset.availableCharsets().get("UTF-8");
		if (charset == null) {
			writer = new OutputStreamWriter(out);
		} else {
			writer = new OutputStreamWriter(out, charset);
		}
		
		Writer feed_writer = Util.getPrettyXMLWriter(abdera);
		
		//There should be a better way of doing this, but for right now,
		//we will extract the opening feed tag this way.
		String sFeed = "";
		// The empty feed is serialized once. Everything before its last "</feed>" is written now
		// and the rest is kept for the end, so the entries land in between.
		try {
			StringWriter str_writer = new StringWriter();
			feed_writer.writeTo(feed, str_writer);
			sFeed = str_writer.toString();
			
			writer.write(sFeed.substring(0, sFeed.lastIndexOf("</feed>")));
			writer.flush();
		} catch (IOException ioe) {
			log.error("Failed to write the feed start tag. ", ioe);
			throw new GeneratorException("Failed to write the feed start tag. ", ioe);
	    }
		
		if (soapResult instanceof Document) {
			Document doc = (Document) soapResult;
			NodeList nl = null;
			
			try {
				// Each node at the level FindEntryLevel picks becomes one entry.
				String command = FindEntryLevel(doc);
				XPathExpression expr = xpath.compile(command);
				nl = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			} catch (Exception e) {
				log.error("XPATH error occured.", e);
			}
			
			Element root = (Element)nl.item(0);
			// At most maxEntries nodes are read, and zero or a negative value writes no entry.
			// Numbering follows the node index, so a skipped first node makes the first entry
			// "Item 2".
			for (int i = 0; i < nl.getLength() && i < maxEntries; ++i) {
				try {
					Node n = nl.item(i);
					if (n != null) {
						// Only the first node is tested. It is skipped when it has no attributes,
						// no children and empty text; if it cannot be read, no entries are written
						// at all.
						if (i == 0) {
							//skip an empty first node; stop processing if it cannot be read
							try {
								String content = n.getTextContent();
								if (!n.hasAttributes() && !n.hasChildNodes() && content != null && content.equals(""))
								{
									
									continue;
									
								}
							} 
							catch (DOMException e) 
							{
								break;
							} 
							catch (NullPointerException e)
							{
								break;
								
							}
						} 
					}

					feed = abdera.getFactory().newFeed();
					Entry e = abdera.getFactory().newEntry(feed);
					
			        e.setTitle("Item " + (i+1));
			        // Title, id and summary come from the position: the third node gives "Item 3"
			        // and "urn:uuid:3".
			        e.setId("urn:uuid:" + (i+1));
			        e.setUpdated(updated);
			        e.addAuthor(entry.getCreatorId());
			        e.setSummary("Atom Feed entry " + (i+1));
			        
			        //Add the SOAP fragment as content.
					if(root != null) {
	                    Element mhub = doc.createElement("RepeatingElement");                       
	            		mhub.setAttribute("xmlns", "http://www.ibm.com/xmlns/atom/content/xmldoc/1.0");
						// appendChild moves the node out of the response document into the
						// wrapper.
						mhub.appendChild(nl.item(i));
						
						e.setContent(Util.writeXML2String(mhub), Content.Type.XML);
					}
					
			        // A failed write drops only this entry, and the loop goes on.
			        try {
			        	feed_writer.writeTo(e, writer);
			        	out.flush();
			        } catch (IOException ex) {
			        	log.warn("Fail to write an entry to a feed. Entry title: " + e.getTitle(), ex);
			        }
			        
			        feed = null;
			        e = null;
			        n = null;
				} catch (Exception e) {
					log.error("Error occured while processing an entry.", e);
				}
			}
		} else {
			// Any non-Document result must be a String, as the cast below requires. It becomes
			// exactly one entry.
			Entry e = abdera.getFactory().newEntry(feed);
			e.setTitle("Item 1");
	        e.setId("urn:uuid:1");
	        e.setUpdated(updated);
	        e.addAuthor(entry.getCreatorId());
	        e.setSummary("Atom Feed entry 1");
	        
	        XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
	        org.jdom.Element root = new org.jdom.Element("RepeatingElement", "RepeatingElement");
	        root.setText((String)soapResult);
	        // The whole wrapper element, markup included, is stored as plain text content.
	        e.setContent(outputter.outputString(root), Content.Type.TEXT);
	        
	        try {
	        	feed_writer.writeTo(e, writer);
	        	out.flush();
	        } catch (IOException ex) {
	        	log.warn("Fail to write an entry to a feed. Entry title: " + e.getTitle(), ex);
	        }
	        
	        e = null;
		}
		
		try {
			writer.write("\r\n");
			writer.write(sFeed.substring(sFeed.lastIndexOf("</feed>")));
			writer.flush();
	    } catch (IOException ioe) {
	    	log.error("Failed to write the feed end tag. ", ioe);
			throw new GeneratorException("Failed to write the feed end tag. ", ioe);
	    }
		
		sFeed = null;
		if (out != null) {
            try {
            	out.close();
            } catch (IOException e) {}
            return new BasicFeedContent(out.toByteArray(), entry.getLifeTime());
        } else {
        	String errMsg = "Output stream with feed bytes is null.";
        	log.debug(errMsg);
        	throw new GeneratorException(errMsg);
        }
	   
	}
	
	/**
	 * The feed of a SOAP response for an old-API entry, as createAtomDoc(Object, IEntry, int) makes it.
	 * @return the feed, or <code>null</code> when it cannot be written
	 */
	public static FeedContent createAtomDoc(Document soapResult, com.ibm.mashuphub.model.dataobject.Entry entry, int maxEntries) {
		try {
			BasicFeedContent fc = createAtomDoc(soapResult, new EntryImpl(entry), maxEntries);
			return new FeedContent(fc.getFeed(), fc.getTimeToLive());
		} catch (GeneratorException e) {
			log.error("Failed to generate feed.", e);
			return null;
		}
	}

	/**
	 * Determines the XPath to use to traverse a SOAP response and find entries
	 * @param docXML the W3C document containing the SOAP response
	 * @return the XPath command to use to find entries
	 */
	private static String FindEntryLevel(Document docXML) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		
		try {
			//Descend one level at a time ("/*", "/*/*", ...) until a level
			//with more than one element is found.
			String command = XPATH_COMMAND;
			String previouscommand = XPATH_COMMAND;
			XPathExpression expr = xpath.compile(command);
			NodeList foundchildren = (NodeList) expr.evaluate(docXML, XPathConstants.NODESET);
			
			while (foundchildren.getLength() > 0) {
				if (foundchildren.getLength() > 1) {
					//this implies that the tag stored in this element
					//(*) isn't a wrapper element, and likely the body
					Element first = (Element)foundchildren.item(0);
					Element second = (Element)foundchildren.item(1);
					// Only the first, second and last tags are compared; the middle elements are
					// not checked.
					Element last = (Element)foundchildren.item(foundchildren.getLength()-1);
					
					//If the tags match for the children we found, this is likely the child
					//element that isn't a wrapper (the body) because all the tags are the same,
					//and the other child in this level will be a wrapper (which we don't want!)
					if (first.getTagName().equals(second.getTagName()) &&
						first.getTagName().equals(last.getTagName())) {
							return command;
					} else {
						return previouscommand;
					}
							
				}

				previouscommand = command;
				command += XPATH_COMMAND;

				expr = xpath.compile(command);
				foundchildren = (NodeList) expr.evaluate(docXML, XPathConstants.NODESET);
			}
		}		
		catch (Exception e) {
			log.error("Error locating XPATH command.", e);
		}
		
		//no suitable level was found, so fall back to the unaltered /*
		return XPATH_COMMAND;
	}
		
}
