/*
 * Exports a mashup and every entry it reads, directly or through nested mashups, as one feedexport
 * XML document. MashupDependants gathers the ids, getDBEntries reads each entry's rows, and
 * FeedExport writes those rows as a feed. Each feed is then copied under the root, after a
 * sourceSysInfo element holding this hub's ports and server names.
 */
package com.ibm.mashuphub.tools.export;

import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.tools.DTDResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports a mashup together with the entries it reads (directly or through other mashups): one
 * feed element an entry, written as FeedExport writes it, after a sourceSysInfo element with the
 * ports and the server names of this hub, by which the importing hub knows the feed URLs that
 * point at this one.
 */
public class MashupExport extends ExportImpl {

	private static final Log log = LogFactory.getLog(MashupExport.class);

	/**
	 * Read once when the class loads, so a later change of the log level does not switch the debug
	 * lines on or off.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	public String deepCopyOfExportEntries(String objectId, Connection con, Properties props, int propCount)
			throws Exception {
		// The constructor marks the mashup as visited, so the walk never lists it again; every
		// other id lands once, either in the stack or in the atomic feeds.
		MashupDependants dependants = new MashupDependants(objectId);
		dependants.recMashupEntryDependsOn(objectId);
		// Export order: the mashup, then its nested mashups as found (a Stack iterates bottom to
		// top), then the other feeds; M reading F and mashup N, which reads G, gives M, N, F, G.
		List<String> ids = new ArrayList<String>();
		ids.add(objectId);
		ids.addAll(dependants.getMashupStack());
		ids.addAll(dependants.getAtomicFeeds());

		Document xmlDocument = new DocumentImpl();
		Element root = xmlDocument.createElement("feedexport");
		xmlDocument.appendChild(root);
		Element info = xmlDocument.createElement("sourceSysInfo");
		addText(info, "defaultPortno", String.valueOf(ConfigFileHelper.getHttpPort()));
		addText(info, "securePortno", String.valueOf(ConfigFileHelper.getSslPort()));
		addText(info, "sonoaPortno", String.valueOf(ConfigFileHelper.getFCMPort()));
		// Each name gets a trailing comma, so names a and b give "a,b,", and no names give an
		// empty element.
		StringBuilder names = new StringBuilder();
		if (ConfigFileHelper.getServerNames() != null) {
			for (String name : ConfigFileHelper.getServerNames())
				names.append(name).append(',');
		}
		addText(info, "srcUrlNames", names.toString());
		root.appendChild(info);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new DTDResolver());
		FeedExport feedExport = new FeedExport();
		for (String id : ids) {
			Map<String, List<Map<String, Object>>> rows = getDBEntries(con, props, propCount, id);
			if (rows == null || rows.isEmpty())
				continue;
			String feedXml = feedExport.exportEntry(rows);
			// FeedExport returns text, so it is parsed back to a DOM and its first feed element is
			// imported deep, since a node of another document cannot be appended as it is.
			Document feedDoc = builder.parse(new ByteArrayInputStream(feedXml.getBytes("UTF-8")));
			root.appendChild(xmlDocument.importNode(feedDoc.getElementsByTagName("feed").item(0), true));
			if (isDebug)
				log.debug("exported entry " + id + " of the mashup " + objectId);
		}

		OutputFormat outputFormat = new OutputFormat(xmlDocument, "UTF-8", true);
		outputFormat.setIndent(1);
		outputFormat.setIndenting(true);
		outputFormat.setDoctype(null, "FeedExportSchema.dtd");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XMLSerializer xmlSerializer = new XMLSerializer(os, outputFormat);
		xmlSerializer.asDOMSerializer();
		xmlSerializer.serialize(xmlDocument.getDocumentElement());
		return os.toString("UTF-8");
	}

	private static void addText(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElement(name);
		e.appendChild(parent.getOwnerDocument().createTextNode(text));
		parent.appendChild(e);
	}
}
