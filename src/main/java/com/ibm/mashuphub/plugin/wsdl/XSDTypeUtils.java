package com.ibm.mashuphub.plugin.wsdl;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The values of a SOAP request template (made by XSDSchemaParser): each element text or attribute
 * value ":name" is a placeholder of the value of parameter name.
 */
public class XSDTypeUtils {

	private static final Namespace XSI = Namespace.getNamespace("http://www.w3.org/2001/XMLSchema-instance");

	private XSDTypeUtils() {
	}

	/**
	 * @return the document of the XML text, read without DTDs
	 * @throws IllegalArgumentException when the text is no XML
	 */
	public static Document stringToJDom(String xml) {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return builder.build(new StringReader(xml));
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a well-formed XML document: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the DOM document (namespace aware) of the XML text, read without DTDs
	 * @throws IOException when the text is no XML
	 */
	public static org.w3c.dom.Document stringToDom(String xml) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new IOException("Not a well-formed XML document: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the parameters of the template's placeholders, in document order, each once
	 */
	public static List<OperationParameter> getOperationParameters(String xml) {
		List<OperationParameter> params = new ArrayList<OperationParameter>();
		List<String> names = new ArrayList<String>();
		Element root = stringToJDom(xml).getRootElement();
		List<Element> elements = new ArrayList<Element>();
		elements.add(root);
		for (Iterator<?> it = root.getDescendants(new ElementFilter()); it.hasNext();)
			elements.add((Element) it.next());
		for (Element e : elements) {
			for (Object a : e.getAttributes()) {
				String value = ((Attribute) a).getValue().trim();
				if (isPlaceholder(value) && !names.contains(value)) {
					names.add(value);
					params.add(new OperationParameter(value.substring(1), "string", ""));
				}
			}
			String text = e.getTextTrim();
			if (e.getChildren().isEmpty() && isPlaceholder(text) && !names.contains(text)) {
				names.add(text);
				String type = e.getAttributeValue("type", XSI);
				type = type == null ? "string" : type.substring(type.indexOf(':') + 1);
				params.add(new OperationParameter(text.substring(1), type, ""));
			}
		}
		return params;
	}

	private static boolean isPlaceholder(String s) {
		return s.length() > 1 && s.startsWith(XSDSchemaParser.VARIABLE_PREFIX);
	}

	/**
	 * @return parameter name to the value it is sent with ("" when it has none)
	 */
	public static Map<String, String> getXMLForParameters(List<OperationParameter> params) {
		Map<String, String> values = new HashMap<String, String>();
		if (params != null)
			for (OperationParameter p : params)
				values.put(p.getName(), p.getValue() == null ? "" : p.getValue());
		return values;
	}

	/**
	 * @return the template with each placeholder of a known parameter replaced by its value
	 */
	public static String getXMLForParameters(String template, Map<String, String> values) {
		Document doc = stringToJDom(template);
		List<Element> elements = new ArrayList<Element>();
		elements.add(doc.getRootElement());
		for (Iterator<?> it = doc.getRootElement().getDescendants(new ElementFilter()); it.hasNext();)
			elements.add((Element) it.next());
		for (Element e : elements) {
			for (Object a : e.getAttributes()) {
				Attribute attr = (Attribute) a;
				String value = attr.getValue().trim();
				if (isPlaceholder(value) && values.containsKey(value.substring(1)))
					attr.setValue(values.get(value.substring(1)));
			}
			String text = e.getTextTrim();
			if (e.getChildren().isEmpty() && isPlaceholder(text) && values.containsKey(text.substring(1)))
				e.setText(values.get(text.substring(1)));
		}
		XMLOutputter out = new XMLOutputter(Format.getCompactFormat().setOmitDeclaration(true));
		return out.outputString(doc);
	}
}
