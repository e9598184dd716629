package com.ibm.mashuphub.core.service.impl;

import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.service.IConnectionService;
import com.ibm.mashuphub.helper.ConnectionHelper;

import java.util.Map;

/**
 * {@link IConnectionService} over the connections {@link ConnectionHelper} keeps for an entry.
 */
public class ConnectionServiceProvider implements IConnectionService {

	private final ConnectionHelper helper;

	public ConnectionServiceProvider(IEntry entry) {
		this(entry, false);
	}

	/**
	 * @param entry the entry owning the connections.
	 * @param useTmpTables read the edit session's copy of the connections if true.
	 */
	public ConnectionServiceProvider(IEntry entry, boolean useTmpTables) {
		helper = new ConnectionHelper(useTmpTables, entry == null ? null : entry.getObjectId(),
				entry == null ? null : entry.getCreatorId());
	}

	@Override
	public Map<String, String> getConnectionByName(String name) {
		return helper.getConnectionByName(name);
	}

	@Override
	public String getName() {
		return IConnectionService.class.getSimpleName();
	}
}
