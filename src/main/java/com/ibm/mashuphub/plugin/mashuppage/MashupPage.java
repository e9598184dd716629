/*
 * Wraps a stored mashup page entry, checks that it is usable, and rewrites its Atom page package
 * for deployment. The constructor captures the entry's definitionUrl attribute. validate then
 * takes one of two paths: a syntax check of that URL when it exists, otherwise a parse of the
 * stored package whose first atom:id must start with "resource:". generateDeployPackage parses the
 * package into a DOM with an identity transformer, rewrites titles and in-reply-to refs through
 * XPath queries that use the shared prefix map, and serializes the DOM back to bytes.
 */
package com.ibm.mashuphub.plugin.mashuppage;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Page;
import com.ibm.mashuphub.model.dataobject.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MashupPage extends Page {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Sample Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
	}
	
	/**
	 * Logger for this class
	 */
	private static final Log log = LogFactory.getLog(MashupPage.class);
	 
	/**
	 * Entry attribute name for an external page definition URL; when it is present, validate
	 * checks that URL instead of a page package.
	 */
	public static final String DEFINITIONURL_ATTRIBUTE = "definitionUrl";
	
	/**
	 * Prefix-to-namespace map shared by the XPath namespace context and the atom:id lookup; the
	 * XPath expressions below resolve only because these prefixes are registered here.
	 */
	private static Map<String,String> NAMESPACES = new HashMap<String,String>();
	
	/**
	 * Snapshot of the entry's definitionUrl taken at construction, so attribute changes made on
	 * the entry later are not seen by this instance.
	 */
	private String definitionURL;
	
	static {
		NAMESPACES.put("atom", "http://www.w3.org/2005/Atom");
		NAMESPACES.put("model", "http://www.ibm.com/xmlns/prod/lotus/mashups/v1.0/model-elements");
		NAMESPACES.put("base", "http://www.ibm.com/xmlns/prod/lotus/mashups/v1.0/base");
        NAMESPACES.put("thr", "http://purl.org/syndication/thread/1.0");
	}
	
	public MashupPage(RequestData rdata, Entry entry) {
		super(entry);
		definitionURL = entry.getAttribute(DEFINITIONURL_ATTRIBUTE);
	}
	
	/**
	 * Generate the deploy package for a Mashup Page object. 
	 */
	public InputStream generateDeployPackage(String title, String description, String target) {
		Resource resource = entry.getResource(getFileName());
		byte[] data = resource.loadResource();
	
		try {
			StreamSource source = new StreamSource(new ByteArrayInputStream(data));
			DOMResult result = new DOMResult();
			
			// A transformer with no stylesheet copies input to output unchanged, so it parses the
			// stream into a DOM here and later writes the edited DOM back out. The empty
			// ACCESS_EXTERNAL_DTD value permits no protocol for fetching external DTDs.
			TransformerFactory factroy = TransformerFactory.newDefaultInstance();
			factroy.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Transformer transformer = factroy.newTransformer();
			
			transformer.transform(source, result);
			Document document = (Document) result.getNode();
			
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			// Resolves the prefixes in the expressions below through NAMESPACES; an unregistered
			// prefix resolves to null.
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					return NAMESPACES.get(prefix);
				}
				
				public String getPrefix(String namespaceURI) {
					for (String prefix : NAMESPACES.keySet()) {
						if (namespaceURI.equals(NAMESPACES.get(prefix))) {
							return prefix;
						}
					}
					return null;
				}
				
				public Iterator<String> getPrefixes(String namespaceURI) {
					List<String> result = new ArrayList<String>();
					for (String prefix : NAMESPACES.keySet()) {
						if (namespaceURI.equals(NAMESPACES.get(prefix))) {
							result.add(prefix);
						}
					}
					return result.iterator();
				}
			});
			
			// Update title
			NodeList nodes = (NodeList) xpath.evaluate("/atom:feed/atom:entry/atom:content/model:navigation-node/model:title/base:nls-string", 
					document, XPathConstants.NODESET);
			if (nodes != null) {
				for (int i = 0; i < nodes.getLength(); i++) {
					// setTextContent replaces each matching nls-string's children with one text
					// node holding the title.
					nodes.item(i).setTextContent(title);
				}
			}
			
            // Replace the last segment of each in-reply-to ref with the target.
            NodeList replyToNodesAttr = (NodeList) xpath.evaluate("/atom:feed/atom:entry/thr:in-reply-to/@ref", 
                     document, XPathConstants.NODESET);
            if (replyToNodesAttr != null) {
                for (int i = 0; i < replyToNodesAttr.getLength(); i++) {
                    String replyToValue = replyToNodesAttr.item(i).getNodeValue();
                    // Everything up to and including the last colon is kept and the rest is
                    // replaced, e.g. "urn:a:b:old" with target "new" becomes "urn:a:b:new". A
                    // value with no colon gives insertPos -1, so the whole value becomes the
                    // target.
                    int insertPos = replyToValue.lastIndexOf(":");
                    replyToValue = replyToValue.substring(0, insertPos + 1) + target;
                    replyToNodesAttr.item(i).setNodeValue(replyToValue);
                }
            }
            
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DOMSource domSource = new DOMSource(document);
			StreamResult streamResult = new StreamResult(output);
			
			// The same identity transformer serializes the edited DOM, and the caller gets an
			// in-memory stream over the result.
			transformer.transform(domSource, streamResult);
			
			return new ByteArrayInputStream(output.toByteArray());
		} catch (Exception e) {
			// Any parse, XPath or serialization failure is logged and rethrown unchecked, so the
			// caller gets no partial package.
			log.error(e);
			throw new IllegalStateException("Unable to generate the deploy package", e);
		}
	}
	
	public void validate() throws MashupPageValidationException {
		if (definitionURL != null) {
			// Validate by definition URL
			validateByDefinitionURL(definitionURL);
		} else {
			// fileName is the inherited page-package name; with neither a URL nor a package,
			// validation fails with CDHFD0440E.
			if (fileName == null) {
				// Fatal: no definition URL and no page package was found.
				throw new MashupPageValidationException("CDHFD0440E");				
			}
			
			Resource resource = entry.getResource(fileName);
			validateByPagePackage(resource);
		}
	}
	
	private void validateByPagePackage(Resource resource) throws MashupPageValidationException {
		try {
			Document doc = createXMLFile(resource);
			// Only the first atom:id in document order is checked; a document with no atom:id
			// fails.
			NodeList ids = doc.getElementsByTagNameNS(NAMESPACES.get("atom"), "id");
			if (ids != null && ids.getLength() > 0) {
				Node id = ids.item(0);
				if (id.getNodeType() == Node.ELEMENT_NODE) {
					String text = id.getTextContent();
					if (!text.trim().startsWith("resource:")) {
						throw new MashupPageValidationException("CDHFD0442E");
					}
				}
			} else {
				throw new MashupPageValidationException("CDHFD0442E");
			}
		} catch (Exception e) {
			// This broad catch also catches the CDHFD0442E exceptions thrown just above, so every
			// failure leaves as a new CDHFD0442E that carries its cause.
			throw new MashupPageValidationException("CDHFD0442E", e);
		}
	}
	
	/**
	 * Parses a resource's bytes into a DOM in the same way as generateDeployPackage, and reports a
	 * transform failure as CDHFD0442E.
	 */
	private Document createXMLFile(Resource resource) throws Exception {
		InputStream input = new ByteArrayInputStream(resource.loadResource());
		StreamSource source = new StreamSource(input);
		DOMResult result = new DOMResult();
		
		try {
			TransformerFactory factory = TransformerFactory.newDefaultInstance();
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Transformer transformer = factory.newTransformer();
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new MashupPageValidationException("CDHFD0442E", e);
		}
		Document doc = (Document) result.getNode();
		return doc;
	}
	
	private void validateByDefinitionURL(String url) throws MashupPageValidationException {
		try {
			if ("http://".equals(url)) {
				throw new MashupPageValidationException("CDHFD0447E");
			}
			// Building the URL only checks its syntax and protocol; nothing is fetched. Every
			// failure, including the one thrown above, becomes CDHFD0447E without its cause.
			new URL(url);
		} catch (Exception e ) 
        {
			throw new MashupPageValidationException("CDHFD0447E");
		}
		
	}
	
	@Override
	public String getObjectId() {
	    return this.objectId;
	}
	
	@Override
	public void setObjectId(String objectId) {
	    this.objectId = objectId;
	}
}
