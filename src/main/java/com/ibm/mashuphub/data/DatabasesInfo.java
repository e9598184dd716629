/*
 * Static registry of property maps, keyed first by database type and then by property name.
 * Properties are added one at a time, or the whole registry is replaced, and getDatabases returns
 * a view sorted by type name.
 */
package com.ibm.mashuphub.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds the properties of all known hub database types, keyed by database type.
 */

public class DatabasesInfo {
	
	public static final String NAME_PROPERTY = "name";	
	public static final String CLASSNAME_PROPERTY = "classname";
	public static final String PREFIX_PROPERTY = "prefix";
	public static final String JARS_PROPERTY = "jars";
	
	public static final String MYSQL_DB_TYPE = "mysql";
	public static final String DB2_DB_TYPE = "db2";
	public static final String DERBY_DB_TYPE = "derby";
	public static final String DERBY_EMBED_DB_TYPE = "derby_embedded";
	public static final String IDS_DB_TYPE = "ids";
	public static final String ORACLE_DB_TYPE = "oracle";
	public static final String MSSQL_DB_TYPE = "mssql";
	
	public static final String OPTIM_DB_TYPE = "optim";
	public static final String IMS_DB_TYPE = "ims";
	
	/**
	 * Hashmap where key is dbType as a string and value is HashMap<String, String>
	 * The second hashmap will have the DataSrc properties
	 */
    private static HashMap<String, HashMap<String, String>> databases = new HashMap<String, HashMap<String, String>>();

    public static void setDatabaseProperty(String databaseName, String propertyName, String propertyValue){
    	HashMap<String, String> database;
    	
    	// Creates the inner map on the first property for a type; putting it back is harmless for
    	// an existing type, since it is the same map.
    	if (databases.containsKey(databaseName)) {
    		database = databases.get(databaseName);
    	}
    	else {
    		database = new HashMap<String, String>();
    	}
    	database.put(propertyName, propertyValue);
    	databases.put(databaseName, database);
    }

	public static String getDatabaseProperty(String databaseName, String propertyName) {
	      HashMap<String, String> database = databases.get(databaseName);
	      // Throws NullPointerException when nothing was ever set for databaseName; a known type
	      // without the property returns null.
	      return database.get(propertyName);
    }

	public static HashMap<String, HashMap<String, String>> getDatabases() {
		return getSortedDatabasesInfo();
	}
	
	public static HashMap<String, String> getDatabaseProperties(String databaseName) {
		// Returns the stored inner map itself, so changes made through it alter the registry;
		// returns null for an unknown type.
		return databases.get(databaseName);
	}

	public static void setDatabases(
			HashMap<String, HashMap<String, String>> databases) {
		// The caller's map becomes the registry directly, so later changes made by either side are
		// shared.
		DatabasesInfo.databases = databases;
	}
	
	private static HashMap<String, HashMap<String, String>> getSortedDatabasesInfo() {
		LinkedHashMap<String, HashMap<String, String>> sortedMap = new LinkedHashMap<String, HashMap<String, String>>();
		List<String> keys = new ArrayList<String>(databases.keySet());
		// Keys sort in natural String order, for example db2, derby, derby_embedded, mysql,
		// oracle. The LinkedHashMap keeps that order when iterated, and its values are the same
		// inner maps, not copies.
		Collections.sort(keys);
		int sz = keys.size();
		for (int i = 0; i < sz; i++) {
			String key = keys.get(i);
			sortedMap.put(key, getDatabaseProperties(key));
		}
		return sortedMap;
	}
}
