package com.ibm.mashuphub.tools.imports;

import com.ibm.mashuphub.tools.exception.ImportException;

import java.util.List;
import java.util.Map;

/**
 * An importer of the tables of one exported catalog entry.
 */
public interface Importable {

	/**
	 * @param tablesData
	 *            one map a row: table name to column name to value
	 * @param creator
	 *            the user who owns the imported entry
	 * @param option
	 *            the key of the exported passwords, or the type of the entry
	 * @return 1 on success, 0 on failure
	 */
	int importEntry(List<Map<String, Map<String, Object>>> tablesData, String creator, String option)
			throws ImportException;
}
