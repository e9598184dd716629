/*
 * Stand-in for the mashup engine's (Damia) compiler entry point. It reads the runtime flow that the
 * hub's transform.xsl makes of a mashup model:
 *   <mflow action="..." mimetype="application/atom+xml" title="...">
 *     <var name="..." type="..." prompt="...">default</var>   (a URL parameter of the mashup)
 *     <source url="http://...?q=${name}"/>                  (a feed whose entries are merged)
 *   </mflow>
 */
package com.ibm.damia.compiler;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.ibm.damia.DamiaException;
import com.ibm.damia.MashupWorkUnit;

public class MFlow {

	public static FlowGraph parseMFlow(String runtimeFlow) throws DamiaException {
		return parseMFlow(runtimeFlow, null, null);
	}

	/**
	 * @param options preview options (format, topk, op, seq); not needed by this engine
	 * @param context not used
	 */
	public static FlowGraph parseMFlow(String runtimeFlow, Map<String, String> options, Object context)
			throws DamiaException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(runtimeFlow)))
					.getDocumentElement();
		} catch (Exception e) {
			throw new DamiaException("MFLOW", "The runtime flow cannot be read: " + e.getMessage(), e);
		}
		if (!"mflow".equals(root.getNodeName()))
			throw new DamiaException("MFLOW", "The runtime flow must have the root element mflow");
		String mimeType = root.getAttribute("mimetype");
		MashupWorkUnit unit = new MashupWorkUnit(root.getAttribute("title"),
				mimeType.length() > 0 ? mimeType : "application/atom+xml");
		NodeList vars = root.getElementsByTagName("var");
		for (int i = 0; i < vars.getLength(); i++) {
			Element var = (Element) vars.item(i);
			if (var.getAttribute("name").length() == 0)
				throw new DamiaException("MFLOW", "A var of the runtime flow has no name");
			unit.addVariable(var.getAttribute("name"), var.getAttribute("prompt"), var.getAttribute("type"),
					var.getTextContent());
		}
		NodeList sources = root.getElementsByTagName("source");
		for (int i = 0; i < sources.getLength(); i++) {
			String url = ((Element) sources.item(i)).getAttribute("url").trim();
			if (url.length() == 0)
				throw new DamiaException("MFLOW", "A source of the runtime flow has no url");
			unit.addSource(url);
		}
		return new FlowGraph(unit);
	}
}
