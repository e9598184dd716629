package com.ibm.rita.data;

import java.util.Hashtable;
import java.util.List;

/**
 * Services' CDR elements (name and type pairs) by service id, kept while Config.cacheservice is
 * set; Database.init clears it.
 */
public class Cache {

	private static Hashtable<String, List<String[]>> services = new Hashtable<String, List<String[]>>();

	public static List<String[]> getService(String sid) {
		return Config.cacheservice ? services.get(sid) : null;
	}

	public static void putService(String sid, List<String[]> elements) {
		if(Config.cacheservice)
			services.put(sid, elements);
	}

	public static void removeService(String sid) {
		services.remove(sid);
	}

	public static void clearCache() {
		services.clear();
	}
}
