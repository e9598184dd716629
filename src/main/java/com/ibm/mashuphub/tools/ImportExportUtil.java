package com.ibm.mashuphub.tools;

import com.ibm.mashuphub.core.runtime.PlatformObjects;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.ConnectionsTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.model.table.TagsTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helpers of the export and import of catalog entries: the entry's row, the export queries, the
 * messages (bundle com.ibm.mashuphub.tools.nls.tools) and the clean-up before an overwrite.
 */
public class ImportExportUtil {

	private static final Log log = LogFactory.getLog(ImportExportUtil.class);

	private static final String BUNDLE_NAME = "com.ibm.mashuphub.tools.nls.tools";

	private ImportExportUtil() {
	}

	/**
	 * @return the objects row of the entry (objecttype, title, ...), empty when there is none
	 */
	public static Map<String, String> getObjectData(String objectId) {
		return new ObjectTable().getObjectById(objectId);
	}

	/**
	 * Loads the export queries from a file beside this class (nls/objectEntries.properties).
	 * 
	 * @return the number of queries (TABLE_SQL_n keys), 0 when the file cannot be read
	 */
	public static int loadSQLProperties(String fileName, Properties props) {
		InputStream in = ImportExportUtil.class.getResourceAsStream(fileName.replace('\\', '/'));
		if (in == null) {
			log.error("The export queries " + fileName + " are missing");
			return 0;
		}
		try {
			props.load(in);
		} catch (IOException e) {
			log.error("The export queries " + fileName + " cannot be read", e);
			return 0;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
		int count = 0;
		for (String key : props.stringPropertyNames())
			if (key.startsWith("TABLE_SQL_"))
				count++;
		return count;
	}

	/**
	 * @return the message of the key in the locale of the hub, {0}, {1}... replaced by the
	 *         arguments
	 */
	public static String getNLSString(String key, Object... args) {
		String s;
		try {
			s = ResourceBundle.getBundle(BUNDLE_NAME, PlatformObjects.getLocale()).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		for (int i = 0; i < args.length; i++)
			s = s.replace("{" + i + "}", String.valueOf(args[i]));
		return s;
	}

	/**
	 * Deletes the rows of an entry that an import writes again (attributes, parameters, tags,
	 * resources, ACLs, connections). The objects row and the database connection profiles, which
	 * the import updates in place, stay.
	 */
	public static void clearFeedData(String objectId) throws HubException {
		new PlugindataTable().deleteAllForObject(objectId);
		new ParametersTable().deleteAllForObject(objectId);
		new TagsTable().deleteAllForObject(objectId);
		new ResourcesTable().deleteAllForObject(objectId);
		new AclsTable().deleteAllForObject(objectId);
		new ConnectionsTable().deleteAllForObject(objectId);
	}
}
