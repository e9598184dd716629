/*
 * Exports one catalog entry as an XML string, choosing the exporter from the entry's stored object
 * type. The type comes from ImportExportUtil.getObjectData. "mashup" goes to
 * MashupExport.deepCopyOfExportEntries; any other value, including a missing type, goes to
 * FeedExport, which reads the entry's table rows with getDBEntries and then serializes them with
 * exportEntry. Both paths load the same SQL property file and take their own database connection,
 * which is closed before the method returns.
 */
package com.ibm.mashuphub.tools.export;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.tools.ImportExportUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class used for exporting a catalog entry as XML. Entries of type
 * "mashup" are exported with "MashupExport", all others with "FeedExport".
 */
public class ExportHelper {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Sample Works\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Works 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Works.\n\n";
	}

	private static final Log log = LogFactory.getLog(ExportHelper.class);

	private static boolean isDebug = log.isDebugEnabled();

	private static boolean isError = log.isErrorEnabled();

	/**
	 * A relative path built with the platform separator, for example nls/objectEntries.properties
	 * on Unix-like systems.
	 */
	private static final String PROP_FILE_NAME = "nls" + File.separator
	+ "objectEntries.properties";


	public ExportHelper(){	

	}

	/**
	 * Returns null when the feed path has no connection, no SQL entries or no rows; errors from
	 * either exporter are logged and rethrown.
	 */
	public String exportCatalogEntry(String objectId) throws Exception{
		String xmlString = null;
		Connection con = null;
		int sqlCount =0;
		Map<String, String> objectData =ImportExportUtil.getObjectData(objectId);
		String objectType = null;
		// A null or empty data map leaves objectType null, which sends the entry down the feed
		// path.
		if(objectData != null && objectData.size() > 0){
			objectType = (String)objectData.get("objecttype");	
			if(isDebug)
				log.debug("object type for the entryid :: "+ objectId + " :: "+ objectType);
		}
		
		if (objectType != null && objectType.equals("mashup")) {
			Properties propSqls = new Properties();
			sqlCount = ImportExportUtil.loadSQLProperties(PROP_FILE_NAME,propSqls);
			con = DBHelper.getCurrentConnection();
			MashupExport export = new MashupExport();
			try {
				xmlString = export.deepCopyOfExportEntries(objectId, con, propSqls, sqlCount);
			} catch(Exception exportExcep) {
				if(isError)
					log.error("Error in exporting the objecttype :: "+ objectType+ " with object id :: "+ objectId + " :: Reason :: "+ exportExcep.getLocalizedMessage());
				throw exportExcep;
			} finally {
				if (con != null) {
					try {
						con.close();
					} catch (SQLException sqlex) {
						if(isError)
							log.error(" Error in closing the connection ::: "+ sqlex.getLocalizedMessage());							
					}
				}
			}
		} else {
			Properties propSqls = new Properties();
			sqlCount = ImportExportUtil.loadSQLProperties(PROP_FILE_NAME,propSqls);
			con = DBHelper.getCurrentConnection();
			FeedExport export = new FeedExport();
			// Rows are queried only with a connection and at least one loaded SQL entry; sqlCount
			// becomes the highest n of the TABLE_SQL_n keys that getDBEntries reads.
			if(con != null && sqlCount > 0){
				try {
					Map<String,List<Map<String,Object>>> exportData = export.getDBEntries(con, propSqls, sqlCount,objectId);
					if(exportData != null && exportData.size() > 0){
						xmlString =export.exportEntry(exportData);
					}
				} catch(Exception exportExcep) {
					if(isError)
						log.error("Error in exporting the objecttype :: "+ objectType+ " with object id :: "+ objectId + " :: Reason :: "+ exportExcep.getLocalizedMessage());
					throw exportExcep;
				} finally {
					if (con != null) {
						try {
							con.close();
						} catch (SQLException sqlex) {
							if(isError)
								log.error(" Error in closing the connection ::: "+ sqlex.getLocalizedMessage());							
						}
					}
				}
			} else if (con != null) {
				// With nothing to query the connection is still closed, here outside any try, so a
				// SQLException from close propagates to the caller.
				con.close();
			}
		}
		return xmlString;
	}

		
}
