/*
 * Turns one WSDL binding into SoapOperation objects and decides which request message parts go
 * into the SOAP body and which into SOAP headers. getSoapOperations walks each binding operation
 * and combines binding-level and operation-level SOAP settings. It then asks getOrderedBodyParts
 * whether the operation is wrapped. The static part lookups find the matching binding operation
 * with getBindingOperation and read its input's soap:body and soap:header elements. They share no
 * state, so any call order works.
 */
package com.ibm.mashuphub.plugin.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;

/**
 * The SOAP operations of a WSDL binding, and the body and header parts of an operation's request.
 */
public class WSDLBinding {

	private final Binding binding;

	public WSDLBinding(Binding binding) {
		this.binding = binding;
	}

	/**
	 * @return the operations of the binding with their SOAP action, style, use and encoding
	 */
	public List<SoapOperation> getSoapOperations() {
		List<SoapOperation> operations = new ArrayList<SoapOperation>();
		// With no binding there are no operations, so an empty list comes back rather than an
		// exception.
		if (binding == null)
			return operations;
		// The style of a soap:binding element is the default for every operation; if several are
		// present the last one wins, and it stays null when there is none.
		String bindingStyle = null;
		for (Object el : binding.getExtensibilityElements())
			if (el instanceof SOAPBinding)
				bindingStyle = ((SOAPBinding) el).getStyle();
		for (Object o : binding.getBindingOperations()) {
			BindingOperation bop = (BindingOperation) o;
			// An operation without a soapAction gets the empty string, never null.
			String action = "";
			// An operation's own style replaces the binding style only when it sets one, so a null
			// soap:operation style keeps the binding's.
			String style = bindingStyle;
			for (Object el : bop.getExtensibilityElements()) {
				if (el instanceof SOAPOperation) {
					SOAPOperation sop = (SOAPOperation) el;
					if (sop.getSoapActionURI() != null)
						action = sop.getSoapActionURI();
					if (sop.getStyle() != null)
						style = sop.getStyle();
				}
			}
			SoapOperation op = new SoapOperation(bop.getName(), action);
			op.setStyle(style);
			SOAPBody body = getBody(bop);
			if (body != null) {
				op.setUse(body.getUse());
				// Only the first listed encoding style is kept.
				if (body.getEncodingStyles() != null && !body.getEncodingStyles().isEmpty())
					op.setEncodingStyle((String) body.getEncodingStyles().get(0));
				op.setEncodingNamespace(body.getNamespaceURI());
			}
			op.setBinding(binding);
			op.setOperation(bop.getOperation());
			// document style whose only part is an element named as the operation: wrapped
			List<Part> parts = getOrderedBodyParts(binding, bop.getOperation());
			op.setWrappedStyle(op.isDocumentStyle() && parts.size() == 1 && parts.get(0).getElementName() != null
					&& parts.get(0).getElementName().getLocalPart().equals(bop.getName()));
			operations.add(op);
		}
		return operations;
	}

	private static BindingOperation getBindingOperation(Binding binding, Operation operation) {
		if (binding == null || operation == null)
			return null;
		for (Object o : binding.getBindingOperations()) {
			BindingOperation bop = (BindingOperation) o;
			// This reads as identity OR (same name AND compatible input names), since && binds
			// tighter than ||. Input names are compared only when both inputs and the operation's
			// input name exist, so overloaded operations sharing a name are told apart by input
			// name.
			if (bop.getOperation() == operation || bop.getName().equals(operation.getName())
					&& (operation.getInput() == null || bop.getBindingInput() == null
							|| operation.getInput().getName() == null
							|| operation.getInput().getName().equals(bop.getBindingInput().getName())))
				return bop;
		}
		return null;
	}

	/**
	 * Returns the first soap:body of the request, or null when the operation has no input or no
	 * soap:body.
	 */
	private static SOAPBody getBody(BindingOperation bop) {
		BindingInput input = bop.getBindingInput();
		if (input != null)
			for (Object el : input.getExtensibilityElements())
				if (el instanceof SOAPBody)
					return (SOAPBody) el;
		return null;
	}

	/**
	 * @return the parts of the operation's request that go into the SOAP body, in the order of
	 *         the soap:body parts attribute, else of the message
	 */
	public static List<Part> getOrderedBodyParts(Binding binding, Operation operation) {
		List<Part> parts = new ArrayList<Part>();
		if (operation == null || operation.getInput() == null || operation.getInput().getMessage() == null)
			return parts;
		Message message = operation.getInput().getMessage();
		BindingOperation bop = getBindingOperation(binding, operation);
		SOAPBody body = bop == null ? null : getBody(bop);
		List<?> names = body == null ? null : body.getParts();
		// When soap:body lists parts, that list alone sets order and membership, and names the
		// message lacks are dropped.
		if (names != null && !names.isEmpty()) {
			for (Object name : names) {
				Part part = message.getPart((String) name);
				if (part != null)
					parts.add(part);
			}
			return parts;
		}
		// Otherwise every message part is used except those a soap:header binds from this same
		// message. Example: parts a, b, c with a header on b give a body of a, c.
		List<String> headerParts = new ArrayList<String>();
		for (Object h : getOrderedHeaderParts(binding, operation)) {
			SOAPHeader header = (SOAPHeader) h;
			if (message.getQName().equals(header.getMessage()))
				headerParts.add(header.getPart());
		}
		for (Object p : message.getOrderedParts(null)) {
			Part part = (Part) p;
			if (!headerParts.contains(part.getName()))
				parts.add(part);
		}
		return parts;
	}

	/**
	 * @return the first soap:header of the operation's request, or null
	 */
	public static SOAPHeader getHeader(Binding binding, Operation operation) {
		List<SOAPHeader> headers = getOrderedHeaderParts(binding, operation);
		return headers.isEmpty() ? null : headers.get(0);
	}

	/**
	 * @return the soap:header elements of the operation's request, in document order
	 */
	public static List<SOAPHeader> getOrderedHeaderParts(Binding binding, Operation operation) {
		List<SOAPHeader> headers = new ArrayList<SOAPHeader>();
		BindingOperation bop = getBindingOperation(binding, operation);
		if (bop == null || bop.getBindingInput() == null)
			return headers;
		for (Object el : bop.getBindingInput().getExtensibilityElements())
			if (el instanceof SOAPHeader)
				headers.add((SOAPHeader) el);
		return headers;
	}
}
