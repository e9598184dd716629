/*
 * Keeps a per-entry application transaction in temporary tables. startTransaction copies the
 * entry's object data into them, tagged with the current user login and the entry's last update
 * time. commitTransaction copies it back inside one database transaction, and rollbackTransaction
 * clears it. The single instance's monitor serializes every temp-table step across threads. Commit
 * and rollback first check for temp data, so calling either for an entry whose transaction was
 * never started does nothing.
 */
package com.ibm.mashuphub.data.xact;

import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.exception.HubDataException;
import com.ibm.mashuphub.security.UserManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class TransactionManager implements ITransactionManager {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Acme Ltd.\nPackage: com.ibm.mashuphub\n(C) Copyright Acme Ltd. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";
	}

	private static final Log log = LogFactory
			.getLog(com.ibm.mashuphub.data.xact.TransactionManager.class);

	@SuppressWarnings("unused")
	private static boolean isDebug = log.isDebugEnabled();

	@SuppressWarnings("unused")
	private static boolean isTrace = log.isTraceEnabled();

	private static TransactionManager instance = null;

	private TransactionManager() {

	}

	/**
	 * Synchronized so that two threads making the first call cannot create two instances.
	 */
	public static synchronized TransactionManager getInstance() {
		if (instance == null)
			instance = new TransactionManager();
		return instance;
	}

	public void startTransaction(String entryId) throws HubDataException {
		IEntry entry = PluginHelper.getEntryById(entryId);
		String currentUser = UserManager.getUserLogin();
		String lastUpdate = entry.getLastUpdatedTime();

		// The entry lookup and the user login run outside the lock, and only the copy is
		// serialized. A false result from the copy becomes a HubDataException naming the entry id.
		boolean bXact = true;
		synchronized (this) {
			bXact = ObjectHelper.copyObjectDataToTmpTables(entryId, currentUser, lastUpdate);
		}
		if (!bXact)
			throw new HubDataException(
					"Unable to start application transaction for entry id: "
							+ entryId);
	}

	public void commitTransaction(String entryId) throws HubDataException {
		synchronized (this) {
			if (ObjectHelper.checkIfObjectHasTmpData(entryId)) {
				// One database transaction: a copy that fails is undone by the caller's rollback.
				DBHelper.beginTransaction();
				ObjectHelper.copyObjectDataFromTmpTables(entryId);
				DBHelper.endTransaction();
			}
		}
	}

	public void rollbackTransaction(String entryId) throws HubDataException {
		synchronized (this) {
			if (ObjectHelper.checkIfObjectHasTmpData(entryId)) {
				ObjectHelper.cleanObjectDataInTmpTables(entryId, null);
			}
		}
	}
}
