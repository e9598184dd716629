/*
 * Builds an Atom feed as a tree rooted at a private feed element and writes it out as text. The
 * constructor seeds the feed with default children: id, updated, title, an author and four
 * os-prefixed elements. Later calls to createElement, addLink, addAuthor and startMashuphubEntry
 * add to that same tree rather than to the inherited element list. Namespace declarations collect
 * as ready-made attribute strings, starting with the Atom default namespace, and serialize writes
 * them onto the feed start tag before the indented children.
 */
package com.ibm.mashuphub.core.atom.document;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.abdera.protocol.server.RequestContext;

public class FeedDocument extends XMLDocument {
        
    /**
     * Each entry is a complete attribute text with a leading space, so serialize can append the
     * entries directly after the tag name.
     */
    private List<String> ns;
	private Element feed = new Element(new QName("feed"), null);
	
	/**
	 * Field initializers run after super returns, so feed already exists when
	 * addDefaultFeedElements and its addAuthor call use it; ns is not touched there, so assigning
	 * it afterwards is enough.
	 */
	public FeedDocument(RequestContext requestContext) {
	    super(requestContext);
	    addDefaultFeedElements();
	    ns = new ArrayList<String>();
	    ns.add(" xmlns=\"http://www.w3.org/2005/Atom\"");
	}

	private void addDefaultFeedElements() {
		feed.createElement(new QName("id"), null);
		feed.createElement(new QName("updated"), null);
		Attributes atts = new Attributes();
		atts.addAttribute("type", "text");
		feed.createElement(new QName("title"), atts);
		addAuthor("InfoSphere MashupHub");
		feed.createElement(new QName("", "startIndex", "os"), null);
		feed.createElement(new QName("", "itemsPerPage", "os"), null);
		feed.createElement(new QName("", "totalResults", "os"), null);
		feed.createElement(new QName("", "Query", "os"), null);
	}
	
    public void declareNS(String namespaceURI, String prefix) {
        ns.add(" xmlns:"+prefix+"=\""+namespaceURI+"\"");
    }
	
	public void setId(String id) {
		// Relies on the id element being the first child, since addDefaultFeedElements creates it
		// before anything else.
		feed.getFirstChild().setText(id);
	}
	
	public void addLink(String href, String rel) {
		Attributes atts = new Attributes();
		// Only & is escaped, so a?x=1&y=2 becomes a?x=1&amp;y=2. rel is written as given.
		href=href.replace("&","&amp;");
		atts.addAttribute("href", href);
		atts.addAttribute("rel", rel);
		// Each link is inserted right after the id element, so links end up in reverse call order:
		// adding A then B leaves id, B, A.
		createElementAfter(feed.getFirstChild(), new QName("link"), atts);
	}
	
    public Element createElement(QName qname, Attributes atts) {
        return createElement(qname, null, atts);
    }
    
    public Element createElement(QName qname, String text, Attributes atts) {
        return feed.createElement(qname, text, atts);
    }

    private Element createElementAfter(Element after, QName qname, Attributes atts) {
        return createElementAfter(after, qname, null, atts);
    }
    
    /**
     * Finds after by equals among the feed's children and inserts the new element at the next
     * index; when after is not found it adds nothing and returns null.
     */
    private Element createElementAfter(Element after, QName qname, String text, Attributes atts) {
        List<Element> list = feed.getChildren();
        int size = list.size();
        for (int i=0;i<size;i++) {
            Element child = list.get(i);
            if (child.equals(after)) {
                Element toAdd = new Element(qname, text, atts);
                if ((i+1)!=size)
                    list.add(i+1, toAdd);
                else
                    list.add(toAdd);
                return toAdd;
            }
        }
        return null;
    }

	public Element startMashuphubEntry(String id, String category, boolean isEditable) {
		// This class's createElement is used, so the entry becomes a child of feed and is written
		// inside it after the default children.
		Element e = createElement(new QName("entry"), null);
		// Entry ids become URNs, for example id 42 gives urn:id:42.
		e.createElement(new QName("id"), "urn:id:"+id, null);
		
		String uri = createEntryURI(id);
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
	    return feed.getChild(name);
	}

 	public void addAuthor(String name) {
 		// Appends a new author after whatever children exist on each call; it does not replace the
 		// default author.
 		Element author = feed.createElement(new QName("author"), null);
 		author.createElement(new QName("name"), name, null);
 	}
	
	public String serialize() {
	    StringWriter writer = new StringWriter();
        writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.append("\n");
        writer.append("<");
        writer.append("feed");
        if (!ns.isEmpty()){
            // Prefix and URI strings from declareNS are written exactly as given, without
            // escaping.
            for (String n : ns)
                writer.append(n);
        }
        writer.append(">");
        writer.append("\n");
	    // Children get a two-space indent under the feed tag.
	    for (Element el : feed.getChildren())
	        writer.append(el.serialize("  "));        
        writer.append("</");
        writer.append("feed");
        writer.append(">");
	    return writer.toString();
	}
}
