package com.ibm.mashuphub.plugin.mashup;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A DOM of an XML document with XPath access: values are read and written by XPath, relative to
 * the document or to the i-th node of the last find, and the document is transformed by XSLT.
 */
public class XMLParse {

	private static final Log log = LogFactory.getLog(XMLParse.class);

	/** the nodes of the last find */
	public NodeList currentFind;

	private final boolean namespaceAware;

	private Document doc;

	private final Map<String, String> namespaces = new HashMap<String, String>();

	private final XPath xpath = XPathFactory.newInstance().newXPath();

	public XMLParse(boolean namespaceAware) {
		this.namespaceAware = namespaceAware;
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				String uri = namespaces.get(prefix);
				return uri != null ? uri : XMLConstants.NULL_NS_URI;
			}

			public String getPrefix(String uri) {
				return null;
			}

			public Iterator<String> getPrefixes(String uri) {
				return null;
			}
		});
	}

	/** Reads the document of the stream (without namespaces). */
	public XMLParse(InputStream in) {
		this(false);
		try {
			doc = builderFactory().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			log.error("The XML document cannot be read", e);
			throw new IllegalArgumentException("The XML document cannot be read", e);
		}
	}

	private DocumentBuilderFactory builderFactory() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	/**
	 * @param xml the document
	 * @param validate whether the document is checked against its DTD
	 * @return false when the document cannot be read
	 */
	public boolean createDOM(String xml, boolean validate) {
		try {
			DocumentBuilderFactory factory = builderFactory();
			factory.setValidating(validate);
			doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			return true;
		} catch (Exception e) {
			log.error("The XML document cannot be read", e);
			doc = null;
			return false;
		}
	}

	/**
	 * @param spec prefix:uri pairs, each ended by ';'
	 */
	public void setNamespaces(String spec) {
		for (String pair : spec.split(";")) {
			int colon = pair.indexOf(':');
			if (colon > 0)
				namespaces.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
		}
	}

	private NodeList select(String xp, Node context) {
		try {
			return (NodeList) xpath.evaluate(xp, context, XPathConstants.NODESET);
		} catch (Exception e) {
			log.error("XPath " + xp + " failed", e);
			return null;
		}
	}

	/**
	 * Selects the nodes of the XPath from the document.
	 * 
	 * @param keep whether the nodes become the current find
	 */
	public NodeList find(String xp, boolean keep) {
		NodeList nodes = select(xp, doc);
		if (keep)
			currentFind = nodes;
		return nodes;
	}

	/** Sets the value of the nodes of the XPath; an attribute or a text that is not there is made. */
	public void setValue(String xp, String value) {
		setValue(xp, value, doc);
	}

	/** As setValue, relative to the i-th node of the current find. */
	public void setValue(String xp, String value, int i) {
		setValue(xp, value, currentFind.item(i));
	}

	private void setValue(String xp, String value, Node context) {
		NodeList nodes = select(xp, context);
		if (nodes != null && nodes.getLength() > 0) {
			for (int n = 0; n < nodes.getLength(); n++)
				nodes.item(n).setTextContent(value);
			return;
		}
		int slash = xp.lastIndexOf('/');
		String last = xp.substring(slash + 1);
		String parentPath = slash < 0 ? "." : xp.substring(0, slash);
		NodeList parents = parentPath.length() == 0 || parentPath.endsWith("/") ? null : select(parentPath, context);
		if (parents == null)
			return;
		for (int n = 0; n < parents.getLength(); n++) {
			Node parent = parents.item(n);
			if (last.startsWith("@") && parent instanceof Element)
				createAttribute(parent, last.substring(1), value);
			else if (last.equals("text()"))
				parent.setTextContent(value);
		}
	}

	/** @return the text value of the XPath relative to the i-th node of the current find */
	public String getValue(String xp, int i) {
		try {
			return xpath.evaluate(xp, currentFind.item(i));
		} catch (Exception e) {
			log.error("XPath " + xp + " failed", e);
			return null;
		}
	}

	/** @return the first node of the XPath, or null */
	public Node getNode(String xp) {
		NodeList nodes = select(xp, doc);
		return nodes == null || nodes.getLength() == 0 ? null : nodes.item(0);
	}

	/** @return the first node of the XPath relative to the i-th node of the current find, or null */
	public Node getNode(String xp, int i) {
		NodeList nodes = select(xp, currentFind.item(i));
		return nodes == null || nodes.getLength() == 0 ? null : nodes.item(0);
	}

	public void createAttribute(Node node, String name, String value) {
		Attr attr = node.getOwnerDocument().createAttribute(name);
		attr.setValue(value);
		((Element) node).setAttributeNode(attr);
	}

	/** @return the document transformed by the stylesheet, or null when the transformation fails */
	public String translate(InputStream xsl) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			log.error("The XML document cannot be transformed", e);
			return null;
		}
	}

	@Override
	public String toString() {
		if (doc == null)
			return "";
		try {
			StringWriter sw = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			log.error("The XML document cannot be written", e);
			return "";
		}
	}
}
