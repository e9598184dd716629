/*
 * Holds an ordered list of key/value attributes for the local Element tree and writes them out as
 * XML attribute text. Keys are stored as plain strings, so a QName is flattened to prefix:local
 * and its namespace is dropped.
 */
package com.ibm.mashuphub.core.atom.document;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class Attributes {

	List<Attribute> atts = new ArrayList<Attribute>();
	
	public void addAttribute(String key, String value) {
		atts.add(new Attribute(key, value));
	}
	
	public void addAttribute(QName qname, String value) {
		String key = qname.getLocalPart();
		if (qname.getPrefix() != null && !"".equals(qname.getPrefix())) {
			key = qname.getPrefix() + ":" + key;
		}
		atts.add(new Attribute(key, value));
	}
	
	/**
	 * Scans the list in insertion order. With duplicate keys the first one added wins, and an
	 * unknown key gives null.
	 */
	public String getAttribute(String key) {
		if (atts != null && !atts.isEmpty()) {
			for (Attribute at : atts) {
				if (at.key.equals(key)) {
					return at.value;
				}
			}
		}
		return null;
	}
	
	public List<Attribute> getAttributes() {
		return atts;
	}
	
	/**
	 * Each attribute is written with a leading space so the result can follow the element name
	 * directly; for example, key type with value text gives ' type="text"'.
	 */
	public String serialize() {
		if (atts.isEmpty()) {
			return "";
		}
		
		StringWriter writer = new StringWriter();
		for (Attribute at : atts) {
			writer.append(" ");
			writer.append(at.getKey() + "=\"" + escapeAttribute(at.getValue()) + "\"");
		}
		return writer.toString();
	}
	
	/**
	 * Escapes the double quote as well as &, < and >, because values are written inside double
	 * quotes.
	 */
	private static String escapeAttribute(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	class Attribute {
		String key = "";
		String value = "";
		
		Attribute(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		String getKey() {
			return key;
		}
		
		String getValue() {
			return value;
		}
	}

}
