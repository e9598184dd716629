/*
 * Models a minimal XML element tree in memory: each node keeps a QName, optional text, an
 * Attributes list and ordered children. Trees are built top-down with createElement, which appends
 * a child and returns it so the caller can keep nesting. serialize turns a node and its subtree
 * into indented XML text, writing namespace declarations on each element.
 */
package com.ibm.mashuphub.core.atom.document;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class Element {

	private QName qname;
	private String text;
	private Attributes atts;
	private List<Element> children;

	public Element(QName qname, Attributes atts) {
		this.qname = qname;
		this.atts = atts;
		this.children = new ArrayList<Element>();
	}

	/**
	 * Null text leaves the field null, which serialize uses to choose between text content and
	 * child content.
	 */
	public Element(QName qname, String text, Attributes atts) {
		this.qname = qname;
		if (text != null)
			this.text = text;
		this.atts = atts;
		this.children = new ArrayList<Element>();
	}

	public Element createElement(QName qname, Attributes atts) {
		return createElement(qname, null, atts);
	}

	/**
	 * Children are kept in call order, and serialize writes them in that order.
	 */
	public Element createElement(QName qname, String text, Attributes atts) {
		Element e = new Element(qname, text, atts);
		children.add(e);
		return e;
	}

	public String getNamespace() {
		return qname.getNamespaceURI();
	}

	public String getLocalPart() {
		return qname.getLocalPart();
	}

	public String getPrefix() {
		return qname.getPrefix();
	}
	
	public QName getQName() {
		return qname;
	}

	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public Attributes getAttributes() {
		return atts;
	}
	
	public void setAttribute(String key, String value) {
		if (atts == null) {
			atts = new Attributes();
		}
		atts.addAttribute(key, value);
	}
	
	public void setAttribute(QName qname, String value) {
		if (atts == null) {
			atts = new Attributes();
		}
		atts.addAttribute(qname, value);
	}

	public Element getFirstChild() {
		return (!children.isEmpty()) ? children.get(0) : null;
	}

	/**
	 * Matches on local name only, ignoring namespace and prefix. Returns a new list, which is
	 * empty when nothing matches.
	 */
	public List<Element> getChild(String name) {
		List<Element> list = new ArrayList<Element>();
		for (Element child : children) {
			if (child.getLocalPart().equals(name)) {
				list.add(child);
			}
		}
		
		return list;
	}
	
	public Element getLastChild() {
		return (!children.isEmpty()) ? children.get(children.size() - 1) : null;
	}

	/**
	 * Returns the internal list itself, so changes to it change this element's children.
	 */
	public List<Element> getChildren() {
		return children;
	}
	
	public Element getContentElement() {
		for (Element child : children) {
			if (child.getLocalPart().equals("content")) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Text is compared only when both sides have text, so an element without text equals one with
	 * text. Attributes and children are not compared.
	 */
	public boolean equals(Element e) {
		if (!e.getNamespace().equals(getNamespace())) {
			return false;
		}
		if (!e.getPrefix().equals(getPrefix())) {
			return false;
		}
		if (!e.getLocalPart().equals(getLocalPart())) {
			return false;
		}
		if (e.getText() != null && getText() != null) {
			if (!e.getText().equals(getText())) {
				return false;
			}
		}

		// TODO should we loop through children elements as well?

		return true;
	}

	/**
	 * There are three output shapes. Text with no children is written inline, and children with no
	 * text are nested two spaces deeper. Any other case, including both text and children, is
	 * self-closed with neither written. For example, local name a with text x<y gives
	 * <a>x&lt;y</a> followed by a newline.
	 */
	public String serialize(String indent) {
		StringWriter writer = new StringWriter();
		writer.append(indent);
		writer.append("<");
		writer.append(getElementName());
		writer.append(writeXMLNS());
		if (atts != null) {
			writer.append(atts.serialize());
		}
		if (text != null && children.isEmpty()) {
			writer.append(">");
			writer.append(escapeText(text));
			writer.append("</");
			writer.append(getElementName());
			writer.append(">");
			writer.append("\n");

		} else if (text == null && !children.isEmpty()) {
			writer.append(">");
			writer.append("\n");
			for (Element child : children) {
				writer.append(child.serialize(indent + "  "));
			}
			writer.append(indent);
			writer.append("</");
			writer.append(getElementName());
			writer.append(">");
			writer.append("\n");
		} else {
			writer.append("/>");
			writer.append("\n");
		}
		return writer.toString();
	}
	
	/**
	 * Quotes are left alone because text content is not delimited by them.
	 */
	private static String escapeText(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private String getElementName() {
		if (qname.getPrefix() != null && !"".equals(qname.getPrefix())) {
			return qname.getPrefix() + ":" + qname.getLocalPart();
		} else {
			return qname.getLocalPart();
		}
	}
	
	/**
	 * Each element with a non-empty namespace URI declares it itself, so a nested child with the
	 * same namespace repeats the declaration. A child with an empty URI but a prefix, such as the
	 * catalog children built in DocumentHelper, declares nothing and relies on its ancestor.
	 */
	private String writeXMLNS() {
		String ns = "";
		if (qname.getNamespaceURI() != null && !"".equals(qname.getNamespaceURI())) {
			if (qname.getPrefix() != null && !"".equals(qname.getPrefix())) {
				return " xmlns:" + qname.getPrefix() + "=\"" + qname.getNamespaceURI() + "\"";
			} else {
				return " xmlns=\"" + qname.getNamespaceURI() + "\"";
			}
		}
		return ns;
	}

}
