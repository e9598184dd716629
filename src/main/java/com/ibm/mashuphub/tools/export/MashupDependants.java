package com.ibm.mashuphub.tools.export;

import com.ibm.mashuphub.model.table.FeedDependenciesTable;
import com.ibm.mashuphub.model.table.ObjectTable;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * The catalog entries a mashup reads, directly or through the mashups it reads: the feeds that
 * are no mashups, and the mashups (in the order they were found).
 */
public class MashupDependants {

	private final Set<String> atomicFeeds = new LinkedHashSet<String>();

	private final Stack<String> mashupStack = new Stack<String>();

	/** the entries already looked at, the mashup itself first */
	private final Set<String> visited = new HashSet<String>();

	/**
	 * @param objectId
	 *            the mashup whose dependants are looked for
	 */
	public MashupDependants(String objectId) {
		visited.add(objectId);
	}

	/**
	 * Looks up the entries the given mashup reads (its direct feed dependencies) and, for each
	 * mashup among them, the entries it reads. Each entry is taken once.
	 */
	public void recMashupEntryDependsOn(String objectId) {
		List<Map<String, String>> providers = new FeedDependenciesTable().getImmediateProviders(objectId);
		if (providers == null)
			return;
		ObjectTable objects = new ObjectTable();
		for (Map<String, String> provider : providers) {
			String id = provider.get(FeedDependenciesTable.OBJECTID1_COLUMN);
			if (id == null || !visited.add(id))
				continue;
			Map<String, String> object = objects.getObjectById(id);
			if (object != null && ObjectTable.TYPE_MASHUP.equals(object.get(ObjectTable.OBJECTTYPE_COLUMN))) {
				mashupStack.push(id);
				recMashupEntryDependsOn(id);
			} else {
				atomicFeeds.add(id);
			}
		}
	}

	/** @return the entries found that are no mashups */
	public Set<String> getAtomicFeeds() {
		return atomicFeeds;
	}

	/** @return the mashups found, the last found on top */
	public Stack<String> getMashupStack() {
		return mashupStack;
	}
}
