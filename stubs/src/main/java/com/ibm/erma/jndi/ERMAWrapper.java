/*
 * Stand-in for the identity agent's ERMA wrapper, the layer through which the JNDI providers
 * (001_ibm) reach RACF. This one is an in-memory host: one directory per JVM of named entries,
 * each an ordered list of attribute values, reached through long handles as the native layer is.
 * Operation codes are DirContext's: 1 add, 2 replace, 3 remove.
 */
package com.ibm.erma.jndi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Handle-based calls on the in-memory directory.
 */
public class ERMAWrapper {
	/** entry name -> attribute values as {name, value}, in the order they were added */
	private static final Map<String, List<String[]>> directory = new TreeMap<String, List<String[]>>(String.CASE_INSENSITIVE_ORDER);
	/** handle -> pending entry (Pending) or search result (List of {name, String[][]}) */
	private static final Map<Long, Object> handles = new HashMap<Long, Object>();
	private static long lastHandle = 0;

	private static class Pending {
		String name;
		List<Object[]> ops = new ArrayList<Object[]>();
	}

	/**
	 * Starts an entry to add or modify; returns its handle.
	 */
	public long createEntry(String name) {
		Pending p = new Pending();
		p.name = name;
		return newHandle(p);
	}

	/**
	 * Queues one attribute operation on a pending entry. A null value removes or replaces all
	 * values of the name.
	 */
	public boolean addAttribute(long entry, int op, String name, String value) {
		synchronized (directory) {
			Object p = handles.get(Long.valueOf(entry));
			if (!(p instanceof Pending) || op < 1 || op > 3 || name == null || name.length() == 0) {
				return false;
			}
			((Pending) p).ops.add(new Object[] { Integer.valueOf(op), name, value });
			return true;
		}
	}

	/**
	 * Stores a pending entry as a new entry; false if the name is taken. Frees the handle.
	 */
	public boolean addEntry(long entry) {
		return commit(entry, true);
	}

	/**
	 * Applies a pending entry's operations to the existing entry; false if there is none. Frees
	 * the handle.
	 */
	public boolean modifyEntry(long entry) {
		return commit(entry, false);
	}

	private boolean commit(long entry, boolean isNew) {
		synchronized (directory) {
			Pending p = (Pending) handles.remove(Long.valueOf(entry));
			List<String[]> values = directory.get(p.name);
			if ((values != null) == isNew) {
				return false;
			}
			if (values == null) {
				values = new ArrayList<String[]>();
				directory.put(p.name, values);
			}
			Set<String> replaced = new HashSet<String>();
			for (Object[] op : p.ops) {
				String name = (String) op[1];
				String value = (String) op[2];
				int code = ((Integer) op[0]).intValue();
				if ((code == 3 && value == null) || (code == 2 && replaced.add(name.toUpperCase()))) {
					removeValues(values, name, null, true);
				}
				else if (code == 3) {
					removeValues(values, name, value, false);
				}
				if (code != 3 && value != null) {
					values.add(new String[] { name, value });
				}
			}
			return true;
		}
	}

	private static void removeValues(List<String[]> values, String name, String value, boolean all) {
		for (Iterator<String[]> it = values.iterator(); it.hasNext();) {
			String[] v = it.next();
			if (v[0].equalsIgnoreCase(name) && (value == null || v[1].equalsIgnoreCase(value))) {
				it.remove();
				if (!all) {
					return;
				}
			}
		}
	}

	/**
	 * Finds the entries under base (all for an empty base) that hold every {name, value} of
	 * match (a null value: any) and pass the filter, if one is given. The filter takes the forms
	 * (a=v), (a=*), (&...), (|...) and (!...). Returns a result handle, or 0 for a bad filter.
	 */
	public long search(String base, String[][] match, String filter) {
		List<Object[]> found = new ArrayList<Object[]>();
		synchronized (directory) {
			for (Map.Entry<String, List<String[]>> e : directory.entrySet()) {
				String name = e.getKey();
				List<String[]> values = e.getValue();
				boolean ok = base == null || base.length() == 0 || name.equalsIgnoreCase(base)
						|| name.toUpperCase().endsWith("," + base.toUpperCase());
				for (int i = 0; ok && match != null && i < match.length; i++) {
					ok = holds(values, match[i][0], match[i][1]);
				}
				if (ok && filter != null) {
					int[] pos = { 0 };
					try {
						ok = matches(filter, pos, values);
					}
					catch (RuntimeException ex) {
						return 0;
					}
				}
				if (ok) {
					found.add(new Object[] { name, values.toArray(new String[values.size()][]) });
				}
			}
			return newHandle(found);
		}
	}

	private static boolean holds(List<String[]> values, String name, String value) {
		for (String[] v : values) {
			if (v[0].equalsIgnoreCase(name) && (value == null || v[1].equalsIgnoreCase(value))) {
				return true;
			}
		}
		return false;
	}

	/** Evaluates the filter term at pos[0] and moves pos[0] past it. */
	private static boolean matches(String f, int[] pos, List<String[]> values) {
		if (f.charAt(pos[0]++) != '(') {
			throw new IllegalArgumentException(f);
		}
		char c = f.charAt(pos[0]);
		boolean result;
		if (c == '&' || c == '|' || c == '!') {
			pos[0]++;
			result = (c == '&');
			int terms = 0;
			while (f.charAt(pos[0]) == '(') {
				boolean term = matches(f, pos, values);
				result = (c == '&') ? result && term : (c == '|') ? result || term : !term;
				terms++;
			}
			if (terms == 0 || (c == '!' && terms != 1)) {
				throw new IllegalArgumentException(f);
			}
		}
		else {
			int end = f.indexOf(')', pos[0]);
			int eq = f.indexOf('=', pos[0]);
			if (eq <= pos[0] || eq > end) {
				throw new IllegalArgumentException(f);
			}
			String value = f.substring(eq + 1, end);
			result = holds(values, f.substring(pos[0], eq), value.equals("*") ? null : value);
			pos[0] = end;
		}
		if (f.charAt(pos[0]++) != ')') {
			throw new IllegalArgumentException(f);
		}
		return result;
	}

	public int getResultCount(long result) {
		return result(result).size();
	}

	public String getResultName(long result, int index) {
		return (String) result(result).get(index)[0];
	}

	/** The entry's values as {name, value}, in the order they were added. */
	public String[][] getResultAttributes(long result, int index) {
		return (String[][]) result(result).get(index)[1];
	}

	public void freeResult(long result) {
		synchronized (directory) {
			handles.remove(Long.valueOf(result));
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object[]> result(long result) {
		synchronized (directory) {
			return (List<Object[]>) handles.get(Long.valueOf(result));
		}
	}

	private static long newHandle(Object o) {
		synchronized (directory) {
			handles.put(Long.valueOf(++lastHandle), o);
			return lastHandle;
		}
	}
}
