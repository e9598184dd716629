/*
 * Checks an uploaded widget entry that carries either a definition URL attribute or a packaged
 * file, and reads metadata from it. The constructor reads the URL from the entry, and validate
 * then chooses a path. For a URL it checks the syntax, fetches the document over HTTP and copies
 * the root element's name attribute into the entry title. For a .war package it copies the bytes
 * into a temporary file, opens that file as a zip and requires WEB-INF/catalog.xml.
 * listWidgetsInPackage takes the same temporary-file route and turns each catalog entry into a
 * localized title and description, and both zip paths close and delete the temporary copy in a
 * finally block.
 */
package com.ibm.mashuphub.plugin.iwidgets;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.dataobject.Widget;
import com.ibm.mashuphub.util.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IWidget  extends Widget {

	static final  java.lang.String copyright() { 
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; 
	}
	private static final Log log = LogFactory.getLog(IWidget.class);

	
	/**
	 * Entry attribute that holds the definition URL; the constructor reads it once.
	 */
	public final static String DEFINITIONURL_ATTRIBUTE = "definitionUrl";

	private String definitionURL;
	
	private IWidgetValidationException validationException;
	
	/**
	 * Request context; the HTTP fetch uses it, and so does the catalog parse, which reads the
	 * request locale, so both paths need it non-null.
	 */
	private RequestData rdata=null;
	
	public IWidget(RequestData rdata, Entry e) {
		super(e);
		this.rdata = rdata;
		// Read once here, so a later change to the entry attribute is not seen by validate.
		definitionURL = entry.getAttribute(DEFINITIONURL_ATTRIBUTE);
	}

	/**
	 * A definition URL wins over a file when both are set. The method returns true or throws and
	 * never returns false. The extension check is case-sensitive: "w.war" goes to verifyWarFile,
	 * while "w.WAR" or "w.zip" raise PACKAGE_IS_NOT_WAR_OR_JAR_ERROR_ID.
	 */
	public boolean  validate() throws IWidgetValidationException {
		
		if (definitionURL != null) {
			validateByDefinitionURL(definitionURL);
			return true;
		}		
		else if (fileName != null) {
			Resource resource = entry.getResource(fileName);
			if (fileName.endsWith(".war")) {
				verifyWarFile(fileName, resource);
				return true;
			} else if ((fileName.endsWith(".jar"))) {
				verifyOSGIBundleFile(fileName, resource);
				return true;
			} 
			throw new IWidgetValidationException(IWidgetValidationException.PACKAGE_IS_NOT_WAR_OR_JAR_ERROR_ID);
		} else {
			throw new IWidgetValidationException(IWidgetValidationException.PACKAGE_OR_DEFINITION_URL_REQUIRED_ERROR_ID);
		} 
	}

	private void validateByDefinitionURL(String url) throws IWidgetValidationException {
		try {
			// Only the syntax and a known protocol are checked here; a malformed string such as
			// "abc" raises DEFINITION_NOT_VALID_ERROR_ID before any network call.
			new java.net.URL(url);
		} catch (Exception e) {
			throw new IWidgetValidationException(IWidgetValidationException.DEFINITION_NOT_VALID_ERROR_ID);
		} 
		
		HttpClient httpClient = new HttpClient(rdata);
		try {
			java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
			httpClient.setUrl(url);
			httpClient.setMethod("GET");
			httpClient.send();
			
			bout = new java.io.ByteArrayOutputStream();
			httpClient.writeTo(bout);
			// The whole response body is buffered in memory before it is parsed.
			extractMetadataFromWidgetDefinition(new java.io.ByteArrayInputStream(bout.toByteArray()));
		} catch (Exception e) {
			// a definition that cannot be fetched or read is not treated as an error
			return;
		} finally {
			// Runs on the early return in the catch as well, so the client is closed on every path
			// past its construction.
			httpClient.close();
		}
	}
	
	private void verifyOSGIBundleFile(String fileName, Resource resource) throws IWidgetValidationException {
		log.info("verifyOSGIBundleFile() Not Implemented yet.");
	}
	
	/**
	 * A package passes when its bytes open as a zip archive holding a WEB-INF/catalog.xml entry;
	 * parsing the catalog is left to listWidgetsInPackage.
	 */
	private void verifyWarFile(String fileName, Resource resource) throws IWidgetValidationException {
		ZipFile zipFile = null;
		try {
			try {
				zipFile =  openZipPackage(fileName, resource);
			} catch (IOException e) {
				throw new IWidgetValidationException(IWidgetValidationException.PACKAGE_IS_NOT_A_ZIP_FILE_ERROR_ID, e);
			}
			ZipEntry catalogXmlEntry = zipFile.getEntry("WEB-INF/catalog.xml");
			if (catalogXmlEntry == null) {
				throw new IWidgetValidationException(IWidgetValidationException.PACKAGE_MISSING_CATALOG_XML_ERROR_ID);
			}
			try {
				InputStream  catalogXmlInputStream = zipFile.getInputStream(catalogXmlEntry);
			} catch (IOException e) {
				throw new IWidgetValidationException(IWidgetValidationException.PACKAGE_IS_NOT_A_ZIP_FILE_ERROR_ID, e);
			}
			
		} finally { 
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
					// ignore
				}
				// zipFile.getName() is the path of the temporary copy made by openZipPackage, and
				// it is closed first because an open handle can block deletion on some platforms.
				try {
					// remove temp file if possible
					File file = new File(zipFile.getName());
					file.delete();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Loads the full resource into memory on each call; fileName must name a resource of the
	 * entry.
	 */
	public InputStream getInputStream() {
		Resource resource = entry.getResource(fileName);
		return new ByteArrayInputStream(resource.loadResource());
	}
	
	/**
	 * Returns one title/description map per catalog entry, in document order; it relies on
	 * fileName being set, as isPackage reports.
	 */
	public List<Map<String, String>> listWidgetsInPackage() throws IWidgetValidationException {
		ZipFile zipFile = null;
		try {
			try {
				zipFile =  openZipPackage(fileName, entry.getResource(fileName));
			} catch (IOException e) {
				throw new IWidgetValidationException(IWidgetValidationException.PACKAGE_IS_NOT_A_ZIP_FILE_ERROR_ID, e);
			}
			ZipEntry catalogXmlEntry = zipFile.getEntry("WEB-INF/catalog.xml");
			if (catalogXmlEntry == null) {
				throw new IWidgetValidationException(IWidgetValidationException.PACKAGE_MISSING_CATALOG_XML_ERROR_ID);
			}
			try {
				InputStream  catalogXmlInputStream = zipFile.getInputStream(catalogXmlEntry);
				// The list is fully built before the finally block closes the zip, because the
				// catalog stream cannot be read after the zip is closed.
				return listWidgetFromCatalogXml(catalogXmlInputStream);
			} catch (IOException e) {
				throw new IWidgetValidationException(IWidgetValidationException.PACKAGE_IS_NOT_A_ZIP_FILE_ERROR_ID, e);
			}
			
		} finally { 
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
					// ignore
				}
				try {
					// remove temp file if possible
					File file = new File(zipFile.getName());
					file.delete();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Parses the catalog into a DOM with an identity transformer, then reads entries with XPath.
	 * Either kind of failure is mapped to PACKAGE_PARSE_CATALOG_XML_ERROR_ID.
	 */
	private List<Map<String, String>> listWidgetFromCatalogXml(InputStream inputStream) throws IWidgetValidationException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		StreamSource source = new StreamSource(inputStream);
		DOMResult result = new DOMResult();
		try {
			TransformerFactory tf = TransformerFactory.newDefaultInstance();
			// Set on the factory before newTransformer so the transformer it creates inherits the
			// restriction.
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Transformer transformer = tf.newTransformer();
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new IWidgetValidationException(IWidgetValidationException.PACKAGE_PARSE_CATALOG_XML_ERROR_ID, e);
		}
		Document document = (Document)result.getNode();
		
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		try {
			// The path has no namespace context, so it matches only elements named catalog,
			// category and entry that carry no namespace.
			NodeList widgets = (NodeList) xpath.evaluate("/catalog/category/entry", document,
					XPathConstants.NODESET);
			// Language code only, for example "de" for a German locale, compared with each
			// nls-string lang attribute.
			String captionLang = rdata.getRequest().getLocale().getLanguage();
			
			for (int i=0;i<widgets.getLength();i++){
				Element widgetEntry = (Element)widgets.item(i);
				
				String title = getLocaleValue ((NodeList)xpath.evaluate("title/nls-string", widgetEntry,
						XPathConstants.NODESET), captionLang);
				String description = getLocaleValue ((NodeList)xpath.evaluate("description/nls-string", widgetEntry,
						XPathConstants.NODESET), captionLang);
				Map<String, String> map = new HashMap<String, String>();
				// Values may be null when an entry has no nls-string children, which HashMap
				// accepts.
				map.put("title", title);
				map.put("description", description);
				list.add(map);
			}
		} catch (XPathExpressionException e) {
			throw new IWidgetValidationException(IWidgetValidationException.PACKAGE_PARSE_CATALOG_XML_ERROR_ID, e);
		}
		return list;
	}
	
	// first value, overridden by "en", overridden by the requested language
	private String getLocaleValue(NodeList list, String locale) {
		// Example with nls-strings in the order fr, en, de: for locale "de" the result moves from
		// the fr text to the en text, then to the de text, where the loop stops; for "ja" the en
		// text is kept; with no en and no match the first text is returned; an empty list gives
		// null.
		String returnText = null;
		for (int i=0;i<list.getLength();i++) {
			Element nlsStringElement = (Element)list.item(i);
			String lang = nlsStringElement.getAttribute("lang");
			if (returnText == null) {
				returnText = nlsStringElement.getTextContent();
			}
			if ("en".equals(lang)) {
				returnText = nlsStringElement.getTextContent();
			}
			if (locale.equals(lang)) {
				returnText = nlsStringElement.getTextContent();
				break;
			}
		}
		
		return returnText;
	}
	/**
	 * Parses the fetched definition and copies the root element's name into the entry title,
	 * clearing the description.
	 */
	private void extractMetadataFromWidgetDefinition(InputStream inputStream) throws IWidgetValidationException {
		StreamSource source = new StreamSource(inputStream);
		DOMResult result = new DOMResult();
		try {
			TransformerFactory tf = TransformerFactory.newDefaultInstance();
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Transformer transformer = tf.newTransformer();
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new IWidgetValidationException("CDHWI0147E", e);
		}
		Document document = (Document)result.getNode();
		Element root = document.getDocumentElement();
		String name = root.getAttribute("name");
		// getAttribute yields an empty string rather than null for a missing attribute, so the
		// length test is what rejects it.
		if (name != null && name.length() > 0) {
			entry.setTitle(name);
			entry.setDescription("");
		} else {
			throw new IWidgetValidationException(IWidgetValidationException.DEFINITION_NOT_VALID_ERROR_ID);
		}
		
	}
	
	private ZipFile openZipPackage(String fileName, Resource resource) throws IOException {
		// fileName becomes the temporary-file prefix and the current milliseconds the suffix;
		// File.createTempFile throws IllegalArgumentException for a prefix shorter than three
		// characters.
		File zipFile = File.createTempFile(fileName, String.valueOf(System.currentTimeMillis()));
		FileOutputStream fout = new FileOutputStream(zipFile);
		try {
			fout.write(resource.loadResource());
		} finally {
			fout.close();
		}
		try {
			return new ZipFile(zipFile);
		} catch (IOException e) {
			// Removes the copy when the bytes are not a zip, because the caller never gets a
			// ZipFile whose name it could delete.
			zipFile.delete();
			throw e;
		}
	}

	public String getDefinitionURL() {
		return definitionURL;
	}

	@Override
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * True whenever a file name is set, even if a definition URL is also present and validate
	 * would take the URL path.
	 */
	public boolean isPackage() {
		return fileName != null;
	}
	
	public IWidgetValidationException getValidationException() {
		return validationException;
	}
	
}
