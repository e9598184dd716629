/*
 * Wraps an Abdera Element so that callers walk a parsed request through RequestElement objects
 * instead of the library type. Each navigation method builds a new wrapper around the node the
 * library returns, and turns a missing node into null instead of an exception. The other methods
 * pass straight through to the wrapped element.
 */
package com.ibm.mashuphub.core.atom;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.abdera.model.Element;

public class RequestElement {

	private Element element = null;
	
	/**
	 * The navigation methods depend on this null check: when the library returns null, this
	 * constructor throws, and their catch blocks return null.
	 */
	public RequestElement(Element e) throws Exception {
		if (e == null) {
			throw new Exception("Element null");
		} else {
			element = e;
		}
	}
	
	/**
	 * Any exception from the library call is also swallowed, so a null result does not tell a
	 * missing child apart from a failure.
	 */
	public RequestElement getFirstChild() {
		try {
			return new RequestElement(element.getFirstChild());
		} catch (Exception e) {
			return null;
		}
	}
	
	public RequestElement getFirstChild(QName qn) {
		try{
			return new RequestElement(element.getFirstChild(qn));
		}catch (Exception e) {
			return null;
		}
	}
	
	public String getAttributeValue(String key) {
		return element.getAttributeValue(key);
	}
	
	public String getAttributeValue(QName qn) {
		return element.getAttributeValue(qn);
	}
	
	public String getText() {
		return element.getText();
	}
	
	public RequestElement getNextSibling(QName qn) {
		try{
			return new RequestElement(this.element.getNextSibling(qn));
		}catch(Exception e) {
			return null;
		}
	}
	
	public void discard() {
		element.discard();
	}
	
	public List<QName> getAttributes() {
		return element.getAttributes();
	}
	
	public List<QName> getExtensionAttributes() {
		return element.getExtensionAttributes();
	}
	
	public String getLanguage() {
		return element.getLanguage();
	}
	
	public Locale getLocale() {
		return element.getLocale();
	}
	
	public boolean getMustPreserveWhitespace() {
		return element.getMustPreserveWhitespace();
	}
	
	public Map<String, String> getNamespaces() {
		return element.getNamespaces();
	}

	/**
	 * A parent that is not an Element fails the cast, and like an absent parent it yields null
	 * through the catch.
	 */
	public RequestElement getParentElement() {
		try{
			return new RequestElement((Element)element.getParentElement());
		}catch(Exception e) {
			return null;
		}
	}
	
	public RequestElement getPreviousSibling() {
		try{
			return new RequestElement(this.element.getPreviousSibling());
		}catch(Exception e) {
			return null;
		}
	}
	
	public RequestElement getPreviousSibling(QName qn) {
		try{
			return new RequestElement(this.element.getPreviousSibling(qn));
		}catch(Exception e) {
			return null;
		}
	}
		
	public QName getQName() {
		return element.getQName();
	}
}
