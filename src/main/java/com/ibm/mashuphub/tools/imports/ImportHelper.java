/*
 * Parses an exported catalog XML document and hands the extracted rows to the matching importer.
 * readExportedXML validates the document and turns each feed element into a map from its object
 * type to a list of table maps (table element name, then column name, then text).
 * importCatalogEntry sends a lone non-mashup feed to FeedImport. A mashup or several feeds go to
 * MashupDependantsImport, after readSourceSysInfoFromXml parses the document again to give it the
 * source system's ports and server names. Either path returns the importer's result map.
 */
package com.ibm.mashuphub.tools.imports;

import com.ibm.mashuphub.tools.DTDResolver;
import com.ibm.mashuphub.tools.XMLValidator;
import com.ibm.mashuphub.tools.exception.ImportException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 *ImportHelper : helper class for importing exportedXML files
 * 
 */
public class ImportHelper {
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	private final static Log log = LogFactory.getLog(ImportHelper.class);
	private static boolean isDebug = log.isDebugEnabled();
	/**
	 * Both flags are read once at class load, so later log level changes are not seen here.
	 */
	private static boolean isError = log.isErrorEnabled();
	
	/**
	 * importCatalogEntry method will parse the exported xml and import the extracted 
	 * data, either as a single feed or as a mashup with its dependants.
	 * @param xmlString
	 * @param loginUser
	 * @throws Exception 
	 */
	public Map importCatalogEntry(String xmlString, String loginUser) throws Exception{

		// Stays null when the document yields no feed, or when the single feed's table list is
		// empty; an ImportException from FeedImport is logged at debug level and rethrown
		// unchanged.
		Map result = null;
		List feedList = null;
		feedList = readExportedXML(xmlString.trim());
		int success = 0;
		if( feedList != null && feedList.size() > 0 ){
			Map<String,Object> feedData = (LinkedHashMap<String,Object>) feedList.get( 0 );
			Set<String> keys = feedData.keySet();
			// readExportedXML puts exactly one key into each feed map, its object type, so the
			// first key is the type.
			String feedType = keys.iterator().next();
			// For example, one feed of type "feed" goes to FeedImport, while one "mashup" or two
			// feeds of any type go to MashupDependantsImport.
			if( feedList.size() == 1 && feedType != null && !feedType.equals("mashup") ){
				List<Map<String,Map<String, Object>>> tablesData = (List<Map<String,Map<String, Object>>>) feedData.get( feedType );
				if( tablesData != null && tablesData.size() > 0 ){
					try{
						FeedImport feedImport = new FeedImport();
						result = feedImport.importEntry( tablesData, loginUser );
					}catch( ImportException imExcep ){
						if( isDebug ){
							log.debug( " Error in importing the feedType :: " + feedType + " :: Reason :: " + imExcep.getLocalizedMessage() );
						}
						throw imExcep;
					}
				}
			}else{
				//create importmashupdependants object and read sourceinfo
				MashupDependantsImport mashupDependantsImport = new MashupDependantsImport();
				// Source info is read before importEntries so the importer has the ports and
				// server names when it runs.
				readSourceSysInfoFromXml( xmlString, mashupDependantsImport );
				result = mashupDependantsImport.importEntries( feedList, loginUser );
			}
		}
		
		return result;
	}
	

	/**
	 * 

	 * @param xmlString
	 * @return
	 * @throws Exception
	 */
	private List readExportedXML(String xmlString) throws Exception{
		// The list holds one single-key map per feed element that has an object type and at least
		// one non-empty table; other feed elements are left out.
		List feedsList = null;
		xmlString = xmlString.trim();
		DocumentBuilder docBuilder;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setNamespaceAware(true);
		// Validation is on; parse errors go to the XMLValidator set below, whose isValid answer
		// decides whether the document is rejected.
		docBuilderFactory.setValidating(true);
		// External general and parameter entities are not loaded, and the parser asks the
		// DTDResolver set below for external entities.
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilder = docBuilderFactory.newDocumentBuilder();
		XMLValidator xmlValidator = new XMLValidator();
		docBuilder.setErrorHandler(xmlValidator);
		docBuilder.setEntityResolver(new DTDResolver());
		// The string is encoded as UTF-8 bytes for parsing.
		Document doc = docBuilder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
		boolean invalidXML =  !xmlValidator.isValid();
		if( invalidXML ){
			if( isDebug ){
				log.debug( " Invalid xml ::::: " + xmlString );
			}
			throw new ImportException("Invalid exported XML ::: Not matching FeedExportSchema.dtd ");
		}else{
			if( isDebug ){
				log.debug( " Valid xml ::::: " + xmlString );
			}
		}
		
		//optional, but recommended
		doc.getDocumentElement().normalize();
		if( isDebug ){
			log.debug("Root element of the exporting xml doc is " + doc.getDocumentElement().getNodeName());
		}
		// getElementsByTagName matches feed elements at any depth, in document order.
		NodeList totalFeeds = doc.getElementsByTagName("feed");
		int countFeeds = totalFeeds.getLength();
		if( isDebug ){
			log.debug( " total no.of exported feeds :::: " + countFeeds );
		}
		Map exportedData = null;
		String feedType = null;
		feedsList = new LinkedList<Object>();
		List<Map<String, Map<String, Object>>> tablesData = null;
		for( int i = 0; i < countFeeds; i++ ){
			exportedData = new LinkedHashMap();
			Node currentTable = totalFeeds.item(i);
			if( currentTable.getNodeType() == Node.ELEMENT_NODE ){
				NodeList tablesList = currentTable.getChildNodes();
				int count = tablesList.getLength();
				tablesData = new ArrayList<Map<String, Map<String, Object>>>();
				for( int j = 0; j < count; j++ ){
					Node curTable = tablesList.item(j);
					Map<String, Map<String, Object>> tableMap = null;
					Map<String, Object> colValData = null;
					// Text nodes such as whitespace between elements are skipped; only element
					// children count as tables and, one level down, as columns.
					if( curTable.getNodeType() == Node.ELEMENT_NODE ){
						tableMap = new LinkedHashMap<String, Map<String, Object>>();
						colValData = new LinkedHashMap<String, Object>();
						String curTableName = curTable.getNodeName();
						NodeList detailTable = curTable.getChildNodes();
						int detailCount = detailTable.getLength();
						for( int k = 0; k < detailCount; k++ ){
							Node node = detailTable.item(k);
							if( node.getNodeType() == Node.ELEMENT_NODE ){
								String colName = node.getNodeName();
								// A column value is the element's whole text content, so any
								// nested markup is flattened to text.
								Object colValue = node.getTextContent();
								// The objecttype column of the objects table supplies the object
								// type that becomes the feed's key.
								if( curTableName.equals("objects") && colName.equals("objecttype") ){
									feedType = (String)colValue;
								}
								if( colName != null && colValue != null ){
									colValData.put(colName, colValue);
								}
							} //END IF
						} //END FOR
						// Tables with no column elements are dropped, so every table map added
						// holds one non-empty entry.
						if( colValData != null && colValData.size() > 0 ){
							tableMap.put(curTableName, colValData);
						} //END IF
					} //END IF
					
					if( tableMap != null && tableMap.size() > 0 ){
						tablesData.add(tableMap);
					} //END IF
				} //END FOR
				if( feedType != null && tablesData.size() > 0 ){
					exportedData.put(feedType, tablesData);
					feedsList.add(exportedData);
				}
			} //END IF
		} //END FOR
	
		return feedsList;
	}
	
	/**
	 * This method reads the SourceSysInfo from the XML header, and obtains all the
	 * port default/secured, FCM port and all the server URL names.
	 * 
	 * @param xmlString
	 * @param mashImport
	 * @throws Exception
	 */
	private void readSourceSysInfoFromXml( String xmlString, MashupDependantsImport mashImport ) throws Exception{
		// Parses the document a second time, without turning on validation, and throws
		// ImportException if the error handler reports it invalid.
		DocumentBuilder docBuilder;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilder = docBuilderFactory.newDocumentBuilder();
		XMLValidator xmlValidator = new XMLValidator();
		docBuilder.setErrorHandler(xmlValidator);
		docBuilder.setEntityResolver(new DTDResolver());
		Document doc = docBuilder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
		boolean invalidXML =  !xmlValidator.isValid();
		if( invalidXML ){
			if( isDebug ){
				log.debug( " Invalid xml ::::: " + xmlString );
			}
			throw new ImportException("Invalid exported XML ::: Not matching FeedExportSchema.dtd ");
		}else{
			if( isDebug ){
				log.debug( " Valid xml ::::: " + xmlString );
			}
		}
		
		//optional, but recommended
		doc.getDocumentElement().normalize();
		if( isDebug ){
			log.debug("Root element of the exporting xml doc is " + doc.getDocumentElement().getNodeName());
		}
		String httpPort = null;
		String sslPort = null;
		Set<String> srcServerURLNames = new HashSet<String>();
		NodeList nodeList = doc.getElementsByTagName( "sourceSysInfo" );
		// Only the first sourceSysInfo element is read; its children are matched by name and any
		// other names are ignored.
		Node curNode = nodeList.item(0);
		NodeList childElements = curNode.getChildNodes();
		for( int i = 0; i < childElements.getLength(); i++ ){
			Node node = childElements.item(i);
			if( node.getNodeName().equals( "defaultPortno" ) ){
				httpPort = node.getTextContent();
			}else if( node.getNodeName().equals( "securePortno" ) ){
				sslPort = node.getTextContent();
			}else if( node.getNodeName().equals( "sonoaPortno" ) ){
				mashImport.setSourceFCMPort( node.getTextContent() );
			}else if( node.getNodeName().equals( "srcUrlNames" ) ){
				// Server names form a comma list; empty pieces are dropped and the set removes
				// repeats, e.g. "a,,b,a" gives {a, b}.
				String[] serverNames = node.getTextContent().split(",");
				for( int j = 0; j < serverNames.length; j++ ){
					if( serverNames[j] != null && serverNames[j].length() > 0 ){
						srcServerURLNames.add( serverNames[j] );
					}
				}
			}
		}
		
		// The HTTP and SSL ports go in one call with the names, each null when its element is
		// absent; the FCM port was already set in the loop when found.
		mashImport.setSourceServerInfo(srcServerURLNames, httpPort, sslPort);
	}
	

}
