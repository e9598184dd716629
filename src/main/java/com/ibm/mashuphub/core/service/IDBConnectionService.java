package com.ibm.mashuphub.core.service;

/**
 * The database connection profiles of the current entry.
 */
public interface IDBConnectionService extends IHubService {
}
