/*
 * Stand-in for the mashup engine's (Damia) runnable plan of a mashup. It is a small merge engine:
 * run() fetches each source of the flow through the ContentRetriever that the program hands in
 * (after putting the mashup's URL parameters, ${name}, into the source URL) and merges what they
 * return into one Atom feed: the entries of Atom feeds, the items of RSS channels (as Atom entries),
 * and any other XML document as the content of one entry. The plan is Serializable, as the program
 * stores it. The text-analytics annotators (SystemT) are a plain registry of names: no annotator
 * runs.
 */
package com.ibm.damia;

import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ibm.damia.extservice.ContentRetriever;
import com.ibm.damia.extservice.DamiaExternalServiceException;
import com.ibm.damia.util.DomUtils;

public class MashupWorkUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ATOM = "http://www.w3.org/2005/Atom";

	/** annotator name -> description, engine-wide */
	private static final Map<String, String> annotators = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	private static Object annotatorDataSource;

	private final String title;
	private final String mimeType;
	private final ArrayList<VarInfo> variables = new ArrayList<VarInfo>();
	private final ArrayList<String> sources = new ArrayList<String>();

	private transient ContentRetriever retriever;
	private transient Map<String, String> invocationNVPs;
	private transient Map<String, String> userContext;
	private transient List<String> requestors;
	private transient boolean previewFormat;
	private transient int entriesToReturn;
	private transient String output;
	private transient Throwable fatalError;
	private transient List<DamiaException> nonFatalErrors;

	public MashupWorkUnit(String title, String mimeType) {
		this.title = title;
		this.mimeType = mimeType;
	}

	public void addVariable(String name, String prompt, String type, String defaultValue) {
		variables.add(new VarInfo(name, prompt, type.length() > 0 ? type : "string", defaultValue));
	}

	public void addSource(String url) {
		sources.add(url);
	}

	public List<String> getSources() {
		return sources;
	}

	/**
	 * @param nvps the values of the URL parameters (and any other request parameter)
	 * @throws DamiaException when a value of a numeric parameter is no number
	 */
	public void setInvocationNVPs(Map<String, String> nvps) throws DamiaException {
		for (VarInfo var : variables) {
			String value = nvps == null ? null : nvps.get(var.getName());
			String type = var.getType().toLowerCase();
			if (value != null && value.length() > 0
					&& (type.equals("number") || type.equals("numeric") || type.startsWith("int") || type.equals("long"))) {
				try {
					Double.parseDouble(value);
				} catch (NumberFormatException e) {
					throw new DamiaException("PARAM", "The value of parameter " + var.getName() + " is no number: " + value);
				}
			}
		}
		invocationNVPs = nvps;
	}

	public void setUserContextInfo(String key, String value) {
		if (userContext == null)
			userContext = new HashMap<String, String>();
		userContext.put(key, value);
	}

	public void setMashupRequestors(List<String> requestors) {
		this.requestors = requestors;
	}

	public void setContentRetriever(ContentRetriever retriever) {
		this.retriever = retriever;
	}

	/** In the preview format the feed is wrapped as <result>feed<mhub-meta></mhub-meta></result>. */
	public void setPreviewFeedFormat(boolean preview) {
		this.previewFormat = preview;
	}

	/** @param count how many entries the output keeps at most; 0 or less keeps all */
	public void setNumberOfEntriesToReturn(int count) {
		this.entriesToReturn = count;
	}

	public String getMimeType() {
		return mimeType;
	}

	public List<VarInfo> getURLParameterInfo() {
		return new ArrayList<VarInfo>(variables);
	}

	/** Runs the plan; its output and errors are read afterwards. */
	public void run() {
		output = null;
		fatalError = null;
		nonFatalErrors = new ArrayList<DamiaException>();
		try {
			if (retriever == null)
				throw new DamiaException("RUN", "No content retriever is set");
			Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element feed = out.createElementNS(ATOM, "feed");
			out.appendChild(feed);
			addText(feed, "title", title.length() > 0 ? title : "Mashup");
			addText(feed, "id", "urn:uuid:" + UUID.nameUUIDFromBytes((title + sources).getBytes(StandardCharsets.UTF_8)));
			addText(feed, "updated", Instant.now().toString());
			for (String template : sources) {
				String url = resolve(template);
				byte[] content;
				try {
					List<String> ids = requestors == null ? new ArrayList<String>() : new ArrayList<String>(requestors);
					content = retriever.getContent(userContext == null ? new HashMap<String, String>() : userContext, url, 0, ids);
				} catch (DamiaExternalServiceException e) {
					DamiaException de = new DamiaException(e.getMashupMessageKey(), e.getMessage(), e);
					if (e.isFatal()) {
						fatalError = de;
						return;
					}
					nonFatalErrors.add(de);
					continue;
				}
				if (content == null || content.length == 0)
					continue;
				try {
					merge(feed, DomUtils.byteToDom(content).getDocumentElement());
				} catch (Exception e) {
					nonFatalErrors.add(new DamiaException("SOURCE", "The content of " + url + " is no XML: " + e.getMessage(), e));
				}
			}
			if (entriesToReturn > 0) {
				NodeList entries = feed.getElementsByTagNameNS(ATOM, "entry");
				for (int i = entries.getLength() - 1; i >= entriesToReturn; i--)
					feed.removeChild(entries.item(i));
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, previewFormat ? "yes" : "no");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(out), new StreamResult(sw));
			output = previewFormat ? "<result>" + sw + "<mhub-meta></mhub-meta></result>" : sw.toString();
		} catch (DamiaException e) {
			fatalError = e;
		} catch (Exception e) {
			fatalError = new DamiaInternalError("The mashup failed to run: " + e.getMessage(), e);
		}
	}

	/** Puts the values of the URL parameters (or their defaults) into a source URL. */
	private String resolve(String template) throws UnsupportedEncodingException {
		String url = template;
		for (VarInfo var : variables) {
			String value = invocationNVPs == null ? null : invocationNVPs.get(var.getName());
			if (value == null)
				value = var.getValue() == null ? "" : var.getValue();
			url = url.replace("${" + var.getName() + "}", URLEncoder.encode(value, "UTF-8"));
		}
		return url;
	}

	private void merge(Element feed, Element root) {
		Document out = feed.getOwnerDocument();
		String name = root.getLocalName() != null ? root.getLocalName() : root.getNodeName();
		if (ATOM.equals(root.getNamespaceURI()) && name.equals("entry")) {
			feed.appendChild(out.importNode(root, true));
		} else if (ATOM.equals(root.getNamespaceURI()) && name.equals("feed")) {
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
				if (ATOM.equals(n.getNamespaceURI()) && "entry".equals(n.getLocalName()))
					feed.appendChild(out.importNode(n, true));
		} else if (name.equals("rss") || name.equals("RDF")) {
			NodeList items = root.getElementsByTagNameNS("*", "item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				Element entry = out.createElementNS(ATOM, "entry");
				String link = childText(item, "link");
				String guid = childText(item, "guid");
				addText(entry, "title", childText(item, "title"));
				addText(entry, "id", guid.length() > 0 ? guid : link);
				addText(entry, "updated", Instant.now().toString());
				Element l = out.createElementNS(ATOM, "link");
				l.setAttribute("href", link);
				entry.appendChild(l);
				addText(entry, "summary", childText(item, "description"));
				feed.appendChild(entry);
			}
		} else {
			Element entry = out.createElementNS(ATOM, "entry");
			addText(entry, "title", name);
			addText(entry, "id", "urn:uuid:" + UUID.randomUUID());
			addText(entry, "updated", Instant.now().toString());
			Element content = out.createElementNS(ATOM, "content");
			content.setAttribute("type", "application/xml");
			content.appendChild(out.importNode(root, true));
			entry.appendChild(content);
			feed.appendChild(entry);
		}
	}

	private static String childText(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
				return n.getTextContent().trim();
		return "";
	}

	private static void addText(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(ATOM, name);
		e.setTextContent(text);
		parent.appendChild(e);
	}

	public Throwable getFatalError() {
		return fatalError;
	}

	public boolean hasFatalError() {
		return fatalError != null;
	}

	/** @return the output of the last run (this engine makes one, index 0), or null */
	public String getXMLOutput(int index) {
		return index == 0 ? output : null;
	}

	public boolean hasNonFatalError() {
		return nonFatalErrors != null && !nonFatalErrors.isEmpty();
	}

	public List<DamiaException> getNonFatalErrors() {
		return nonFatalErrors == null ? new ArrayList<DamiaException>() : nonFatalErrors;
	}

	public void setAnnotatorDataSource(Object dataSource, boolean enabled) {
		annotatorDataSource = enabled ? dataSource : null;
	}

	public String[] getAnnotatorNames() {
		return annotators.keySet().toArray(new String[0]);
	}

	/** Registers an annotator under its name; its rules are kept by the program, not run here. */
	public void addAnnotators(byte[] rules, String name, String description) {
		if (rules == null || rules.length == 0)
			throw new IllegalArgumentException("The annotator " + name + " has no rules");
		annotators.put(name, description);
	}
}
