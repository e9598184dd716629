package com.ibm.mashuphub.tools.export;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * An exporter of catalog entries: reads the rows of an entry with the queries of
 * nls/objectEntries.properties.
 */
public interface Exportable {

	/**
	 * @return table name to the rows of the entry in that table
	 */
	Map<String, List<Map<String, Object>>> getDBEntries(Connection connection, Properties props, int propCount,
			String objectId) throws Exception;
}
