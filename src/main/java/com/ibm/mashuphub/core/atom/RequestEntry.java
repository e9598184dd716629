/*
 * Wraps an Abdera Entry for request handling. It hands out the content element and neighbouring
 * nodes as RequestElement wrappers, and passes attribute and text reads straight to the entry.
 * Each wrapping method returns null when the node is missing or the call throws.
 */
package com.ibm.mashuphub.core.atom;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.abdera.model.Entry;

public class RequestEntry {

	private Entry entry = null;
	
	/**
	 * The entry is stored without a null check. With a null entry the wrapping methods return null
	 * through their catch blocks, while the plain delegates throw.
	 */
	public RequestEntry(Entry entry) {
		this.entry = entry;
	}
	
	/**
	 * Returns null when the entry has no content element, because RequestElement rejects null.
	 */
	public RequestElement getContentElement() {
		try{
			return new RequestElement(entry.getContentElement());
		}catch(Exception e) {
			return null;
		}
	}
	
	public String getAttributeValue(String key) {
		return entry.getAttributeValue(key);
	}
	
	public String getAttributeValue(QName qn) {
		return entry.getAttributeValue(qn);
	}
	
	public List<QName> getAttributes() {
		return entry.getAttributes();
	}
	
	public RequestElement getFirstChild() {
		try{
			return new RequestElement(entry.getFirstChild());
		}catch(Exception e) {
			return null;
		}
	}
	
	public RequestElement getFirstChild(QName qn) {
		try{
			return new RequestElement(entry.getFirstChild(qn));
		}catch(Exception e) {
			return null;
		}
	}
	
	public RequestElement getNextSibling() {
		try{
			return new RequestElement(entry.getNextSibling());
		} catch (Exception e) {
			return null;
		}
	}
	
	public RequestElement getNextSibling(QName qn) {
		try{
			return new RequestElement(entry.getNextSibling(qn));
		}catch(Exception e) {
			return null;
		}
	}
	
	
	public RequestElement getPreviousSibling() {
		try{
			return new RequestElement(entry.getPreviousSibling());
		}catch(Exception e) {
			return null;
		}
	}
	
	public RequestElement getPreviousSibling(QName qn) {
		try{
			return new RequestElement(entry.getPreviousSibling(qn));
		}catch(Exception e) {
			return null;
		}
	}
	
	public String getText() {
		return entry.getText();
	}
	
}
