package com.ibm.mashuphub.core.service.impl;

import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.service.IDBConnectionService;

/**
 * {@link IDBConnectionService} of an entry.
 */
public class DBConnectionServiceProvider implements IDBConnectionService {

	public DBConnectionServiceProvider(IEntry entry) {
		this(entry, false);
	}

	/**
	 * @param entry the entry owning the connection profiles.
	 * @param useTmpTables read the edit session's copy if true.
	 */
	public DBConnectionServiceProvider(IEntry entry, boolean useTmpTables) {
	}

	@Override
	public String getName() {
		return IDBConnectionService.class.getSimpleName();
	}
}
