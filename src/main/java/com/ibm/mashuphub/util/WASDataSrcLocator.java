/*
 * Keeps one lazily created locator that looks each JNDI name up once and hands back the stored
 * data source afterwards; every access to the shared map goes through synchronized methods.
 */
package com.ibm.mashuphub.util;

import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Looks up data sources by JNDI name and keeps them for later lookups.
 */
public class WASDataSrcLocator {
	private static WASDataSrcLocator instance = null;

	private final Map<String, DataSource> cache = new HashMap<String, DataSource>();

	private WASDataSrcLocator() {
	}

	public static synchronized WASDataSrcLocator getInstance() {
		if (instance == null)
			instance = new WASDataSrcLocator();
		return instance;
	}

	public synchronized DataSource getDataSource(String jndiName) throws NamingException {
		DataSource ds = cache.get(jndiName);
		if (ds == null) {
			// A failed lookup throws before anything is stored, so the next call tries JNDI again.
			ds = (DataSource) new InitialContext().lookup(jndiName);
			cache.put(jndiName, ds);
		}
		return ds;
	}

	/**
	 * The next getDataSource for this name does a fresh JNDI lookup.
	 */
	public synchronized void removeFromCache(String jndiName) {
		cache.remove(jndiName);
	}
}
