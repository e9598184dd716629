/*
 * Holds an XML document as a flat list of top-level elements and writes them out after an XML
 * declaration. The request context is kept to build entry URIs from the request's collection
 * parameter, and a DocumentHelper is created once per document from the same context.
 */
package com.ibm.mashuphub.core.atom.document;

import com.ibm.mashuphub.atom.Parameters;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.abdera.protocol.server.RequestContext;

public class XMLDocument {
    
	/**
	 * Top-level elements in insertion order; createElement appends here and serialize writes them
	 * in this order.
	 */
	protected List<Element> elements = new ArrayList<Element>();
	
	private RequestContext rc;
	private DocumentHelper dh;
	
	public XMLDocument(RequestContext requestContext) {
	    this.rc = requestContext;
	    this.dh = new DocumentHelper(requestContext);
	}
	
	public Element createElement(QName qname, Attributes atts) {
		return createElement(qname, null, atts);
	}
	
	public Element createElement(QName qname, String text, Attributes atts) {
		Element e = new Element(qname, text, atts);
		elements.add(e);
		return e;
	}
	
	public Element startMashuphubEntry(String id, String category, boolean isEditable) {
		// Unlike the feed version, the entry element here carries the Atom namespace URI in its
		// QName.
		Element e = createElement(new QName("http://www.w3.org/2005/Atom", "entry"), null);
		e.createElement(new QName("id"), "urn:id:"+id, null);
		
		String uri = createEntryURI(id);
		// The URI goes into href attributes, so & is escaped, e.g. a&b becomes a&amp;b.
		uri=uri.replace("&","&amp;");
		
	    Attributes atts = new Attributes();
	    atts.addAttribute("href", uri);
	    atts.addAttribute("rel", "self");
	    e.createElement(new QName("link"), atts);

	    atts = new Attributes();
	    atts.addAttribute("href", uri);
	    atts.addAttribute("rel", "edit");
	    e.createElement(new QName("link"), atts);
	    
	    atts = new Attributes();
	    atts.addAttribute("term", category);
	    e.createElement(new QName("category"), atts);
	    
		return e;
	}
	
	public List<Element> getElement(String name) {
	    List<Element> list = new ArrayList<Element>();
	    for (Element el : elements) {
	        // Matches on local part only and searches top-level elements only; a fresh list is
	        // returned on each call, empty when nothing matches.
	        if (el.getLocalPart().equals(name))
	            list.add(el);
	    }
	    return list;
	}
	
	public DocumentHelper getDocumentHelper() {
	    return dh;
	}
	
    public String createEntryURI(String id) {
        // The collection comes from the parameters read for rc, so the URI depends on the current
        // request.
        return Parameters.createEntryURI(rc, Parameters.parameters(rc).getCollection(), id);
    }
	
	public String serialize() {
	    StringWriter writer = new StringWriter();
        writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.append("\n");
	    // No indent is passed, so top-level elements start at column zero.
	    for (Element el : elements)
	        writer.append(el.serialize(""));        
	    return writer.toString();
	}
}
