package com.ibm.mashuphub.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.Copyright;

/**
 * Turns a TMX file (translation memory: &lt;tu tuid="key"&gt; units, each with &lt;tuv
 * xml:lang="..."&gt;&lt;seg&gt;text&lt;/seg&gt;&lt;/tuv&gt; variants) into a JSON object of
 * key → text for the browser client.
 */
public class TMX2JSON {

	static final String copyright() {
		return Copyright.copyright;
	}

	private static final Log log = LogFactory.getLog(TMX2JSON.class);

	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace"; //$NON-NLS-1$

	private TMX2JSON() {}

	/**
	 * @param path class path resource of the TMX file, e.g. "/com/ibm/mashuphub/tmx/en_US.tmx"
	 * @param locale the language wanted; each unit gives the variant of the same language and
	 *            country, else of the same language, else its first variant
	 * @return key → text; empty when the resource cannot be read
	 */
	public static JSONObject convertTMXResource2JSON(String path, Locale locale) {
		JSONObject result = new JSONObject();
		InputStream in = TMX2JSON.class.getResourceAsStream(path);
		if (in == null) {
			log.error("TMX resource not found: " + path); //$NON-NLS-1$
			return result;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(in);
			NodeList units = doc.getElementsByTagName("tu"); //$NON-NLS-1$
			for (int i = 0; i < units.getLength(); i++) {
				Element tu = (Element) units.item(i);
				String key = tu.getAttribute("tuid"); //$NON-NLS-1$
				Element seg = pickSegment(tu, locale == null ? Locale.getDefault() : locale);
				if (key.length() > 0 && seg != null) {
					result.put(key, seg.getTextContent());
				}
			}
		} catch (Exception e) {
			log.error("Failed to read TMX resource " + path, e); //$NON-NLS-1$
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
		return result;
	}

	private static Element pickSegment(Element tu, Locale locale) {
		String full = locale.getLanguage() + "-" + locale.getCountry(); //$NON-NLS-1$
		Element first = null;
		Element sameLanguage = null;
		NodeList variants = tu.getElementsByTagName("tuv"); //$NON-NLS-1$
		for (int i = 0; i < variants.getLength(); i++) {
			Element tuv = (Element) variants.item(i);
			NodeList segs = tuv.getElementsByTagName("seg"); //$NON-NLS-1$
			if (segs.getLength() == 0) {
				continue;
			}
			Element seg = (Element) segs.item(0);
			String lang = tuv.getAttributeNS(XML_NS, "lang").replace('_', '-'); //$NON-NLS-1$
			if (lang.length() == 0) {
				lang = tuv.getAttribute("lang").replace('_', '-'); //$NON-NLS-1$
			}
			if (lang.equalsIgnoreCase(full)) {
				return seg;
			}
			if (sameLanguage == null && lang.toLowerCase().startsWith(locale.getLanguage().toLowerCase())) {
				sameLanguage = seg;
			}
			if (first == null) {
				first = seg;
			}
		}
		return sameLanguage != null ? sameLanguage : first;
	}
}
