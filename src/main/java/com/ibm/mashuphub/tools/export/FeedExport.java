/*
 * Turns the per-table rows from getDBEntries into a feedexport XML document, written to a file or
 * returned as a string. Both exportEntry overloads walk tables, rows and columns in map order,
 * emitting one element per row named after the lower-cased table and one child per column. Stored
 * password columns are decrypted with PBEHelper; the file variant re-encrypts them with a
 * caller-given key, while the string variant writes them Base64-encoded. Both serialize in UTF-8
 * with a FeedExportSchema.dtd doctype.
 */
package com.ibm.mashuphub.tools.export;

import com.ibm.mashuphub.security.PBEHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FeedExport extends ExportImpl {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Sample Works\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Works 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Works.\n\n";
	}

	private static final Log log = LogFactory.getLog(FeedExport.class);

	private static boolean isDebug = log.isDebugEnabled();

	private static boolean isError = log.isErrorEnabled();


	/**
	 * Returns true once the file is written; failures are thrown, so false is never returned. A
	 * null or empty dbPassWord leaves passwords in their stored form.
	 */
	public boolean exportEntry(Map<String,List<Map<String,Object>>> exportData,String dbPassWord,String filePath) throws Exception{
		boolean exportFlag = false;
		Element element=null;
		Node node=null;

		Document xmlDocument = new DocumentImpl();
		Element root = xmlDocument.createElement("feedexport");
				
		Element feedRoot = xmlDocument.createElementNS(null,"feed");
		// All rows go under one feed element; appending feedRoot again for each table re-inserts
		// the same node, so root keeps one feed child, and an empty map leaves root with none.
		Iterator exportItr = exportData.keySet().iterator();
		while(exportItr.hasNext()){
			String tableName = (String)exportItr.next();
			List<Map<String, Object>> tableData = exportData.get(tableName);
			Iterator rowsItr = tableData.iterator();
			Element tableRoot = null;
			while(rowsItr.hasNext()){
				tableRoot = xmlDocument.createElementNS(null,tableName.trim().toLowerCase());
				Element columnName = null;
				Map<String,Object> curRow = (Map<String,Object>)rowsItr.next();
				Iterator rowItr =  curRow.keySet().iterator();
				String colName;
				while(rowItr.hasNext()){
					colName = (String)rowItr.next();
					columnName = xmlDocument.createElementNS(null,colName.trim());
					Object colValue = curRow.get(colName);
					// A column is skipped when its value is null, or when it is an empty string in
					// the ACLS table; empty strings in other tables give empty elements.
					if(colValue != null && 
							( (!colValue.equals("")) ||  (!tableName.equalsIgnoreCase("ACLS")) ) ){
						if( (tableName.equalsIgnoreCase("db_conns") && colName.equalsIgnoreCase("dbpwd")) || 
								(tableName.equalsIgnoreCase("connections") && colName.equalsIgnoreCase("password")) ) {
							 // The value is decrypted with the one-argument PBEHelper.decrypt and,
							 // only when dbPassWord is given, re-encrypted with that key.
							 String decryptPwd = PBEHelper.decrypt(colValue.toString());
							 if(isDebug)
								log.debug("Decrypted password from the table ::: "+ tableName);							
							 if(dbPassWord != null && !dbPassWord.equals("")) {
								 String encryptPwd = PBEHelper.encrypt(decryptPwd, dbPassWord);
								 if(isDebug)
									log.debug("Encrypted password from the table ::: "+ tableName);										
								 colValue = encryptPwd.toString();
							 }
						}									
						// For a params row whose parametertype is password, the secret is the
						// row's defaultvalue; it is rewritten inside the caller's row map, so this
						// call changes exportData.
						if(tableName.equalsIgnoreCase("params") && colName.equals("parametertype") &&
								colValue.toString().equals("password")){							
							String encryptPwd = (String) curRow.get("defaultvalue");						
							encryptPwd = PBEHelper.decrypt(encryptPwd);
							if(isDebug)
								log.debug("Decrypted password from the table ::: "+ tableName);															
							if(dbPassWord != null && !dbPassWord.equals("")) {
								encryptPwd = PBEHelper.encrypt(encryptPwd, dbPassWord);
								if(isDebug)
									log.debug("After Encryption using commandline encryptKey ::: "+ tableName);								
								curRow.put("defaultvalue", encryptPwd);
							}							
						}
						//check for byte[]
						if(colValue instanceof byte[]) {
							byte[] binaryData = (byte[] )colValue;
							String cdata = new String(Base64.encode(binaryData));
							node = xmlDocument.createCDATASection(cdata);
							columnName.appendChild(node);
							tableRoot.appendChild(columnName);
						} else{
							node = xmlDocument.createTextNode(colValue.toString());
							columnName.appendChild(node);
							tableRoot.appendChild(columnName);					
						}
					}
				}
				if(tableRoot != null)
					feedRoot.appendChild(tableRoot);
				}
		root.appendChild(feedRoot);
		}
		xmlDocument.appendChild(root);	
		FileOutputStream fos = new FileOutputStream(filePath);
		OutputFormat outputFormat        = new OutputFormat( "XML","UTF-8",true );
		outputFormat.setIndent(1);
	    outputFormat.setIndenting(true);	    
	    // Only a system id is set, so the DOCTYPE names FeedExportSchema.dtd without a public id;
	    // indentation is one space.
	    outputFormat.setDoctype(null, "FeedExportSchema.dtd");
		XMLSerializer     xmlSerializer  = new XMLSerializer(fos,outputFormat);
	    xmlSerializer.asDOMSerializer();                            
	    xmlSerializer.serialize( xmlDocument.getDocumentElement() );		
		fos.close();
		if(isDebug)
			log.debug("xml created in ....."+filePath );
		exportFlag = true;
		return exportFlag;
	}
	
	/**
	 * Same walk as the file variant, but it returns the document as a string and takes no key:
	 * passwords become Base64 of their decrypted text.
	 */
	public String exportEntry(Map<String,List<Map<String,Object>>> exportData) throws Exception{
		String xmlString=null;
		Element element=null;			
		Node node=null;

		Document xmlDocument = new DocumentImpl();
		Element root = xmlDocument.createElement("feedexport");
				
		Element feedRoot = xmlDocument.createElementNS(null,"feed");
		Iterator exportItr = exportData.keySet().iterator();
		while(exportItr.hasNext()){
			String tableName = (String)exportItr.next();
			List<Map<String, Object>> tableData = exportData.get(tableName);
			Iterator rowsItr = tableData.iterator();
			Element tableRoot = null;
			while(rowsItr.hasNext()){
				tableRoot = xmlDocument.createElementNS(null,tableName.trim().toLowerCase());
				Element columnName = null;
				Map<String,Object> curRow = (Map<String,Object>)rowsItr.next();
				Iterator rowItr =  curRow.keySet().iterator();
				String colName;
				while(rowItr.hasNext()){
					colName = (String)rowItr.next();
					columnName = xmlDocument.createElementNS(null,colName.trim());
					Object colValue = curRow.get(colName);
					if(colValue != null && 
							( (!colValue.equals("")) ||  (!tableName.equalsIgnoreCase("acls")) ) ){
						if( (tableName.equalsIgnoreCase("db_conns") && colName.equalsIgnoreCase("dbpwd")) || 
								(tableName.equalsIgnoreCase("connections") && colName.toString().equalsIgnoreCase("password")) ) {
							String decryptPwd = PBEHelper.decrypt(colValue.toString());							
							 // getBytes uses the platform default charset, so the Base64 for
							 // non-ASCII passwords depends on it; "abc" becomes "YWJj".
							 colValue = Base64.encode(decryptPwd.toString().getBytes());
						}									
						if(tableName.equalsIgnoreCase("params") && colName.equals("parametertype") &&
								colValue.toString().equals("password")){							
							String encryptPwd = (String) curRow.get("defaultvalue");							
							String password = PBEHelper.decrypt(encryptPwd);
							password = Base64.encode(password.toString().getBytes());					
							curRow.put("defaultvalue", password);
							
						}
						//check for byte[]
						if(colValue instanceof byte[]) {
							byte[] binaryData = (byte[] )colValue;
							String cdata = new String(Base64.encode(binaryData));
							node = xmlDocument.createCDATASection(cdata);
							columnName.appendChild(node);
							tableRoot.appendChild(columnName);
						} else{
							node = xmlDocument.createTextNode(colValue.toString());
							columnName.appendChild(node);
							tableRoot.appendChild(columnName);					
						}
					}
				}
				if(tableRoot != null)
					feedRoot.appendChild(tableRoot);
				}
		root.appendChild(feedRoot);
		}
		xmlDocument.appendChild(root);	
		OutputFormat outputFormat        = new OutputFormat(xmlDocument,"UTF-8",true);
		outputFormat.setIndent(1);
	    outputFormat.setIndenting(true);	    
	    outputFormat.setDoctype(null, "FeedExportSchema.dtd");
	    ByteArrayOutputStream os=new ByteArrayOutputStream();		
		XMLSerializer     xmlSerializer  = new XMLSerializer(os,outputFormat);
	    xmlSerializer.asDOMSerializer();                            
	    xmlSerializer.serialize( xmlDocument.getDocumentElement() );
	    os.flush();
	    // Decoding as UTF-8 matches the encoding the serializer wrote, so characters survive into
	    // the returned string.
	    xmlString=os.toString("UTF-8");
	    // the exported xml holds passwords, so only its size is logged
	    if(isDebug)
			log.debug("Exported feed Xml length = "+xmlString.length() );
		return xmlString;
	}	
}
