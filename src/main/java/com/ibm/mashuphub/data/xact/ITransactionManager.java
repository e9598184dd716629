package com.ibm.mashuphub.data.xact;

import com.ibm.mashuphub.model.exception.HubDataException;

/**
 * Application-level transaction over the data of one entry.
 */
public interface ITransactionManager {
	public void startTransaction(String entryId) throws HubDataException;

	public void commitTransaction(String entryId) throws HubDataException;

	public void rollbackTransaction(String entryId) throws HubDataException;
}
