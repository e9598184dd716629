package com.ibm.erma.jndi;

import java.util.StringTokenizer;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Search results for RACF. The values of a sub-variable prefix (ERMAWrapper.PROTOCOL_SUBVAR_PREFIXES,
 * e.g. "CONNECT_") come back as one XML value of &lt;prefix&gt;ENTRY for each set, a set being
 * &lt;prefix&gt;GROUP and the values of the prefix after it:
 * CONNECT_GROUP=SYS1, CONNECT_UACC=READ gives CONNECT_ENTRY=&lt;CONNECT name="SYS1"&gt;&lt;UACC&gt;READ&lt;/UACC&gt;&lt;/CONNECT&gt;.
 */
public class RacfERMASearch extends ERMASearch {
	private String[] subvarPrefixes;

	/**
	 * @param subvarPrefixes comma separated, or null for none
	 * @param groupManaged the RACF_GROUP_MANAGED setting; the results do not depend on it
	 * @param ownerManaged the RACF_OWNER_MANAGED setting; the results do not depend on it
	 */
	public RacfERMASearch(ERMAWrapper ermaWrapper, long result, boolean detailedLogging, String subvarPrefixes,
			String groupManaged, boolean ownerManaged) {
		super(ermaWrapper, result, detailedLogging);
		StringTokenizer st = new StringTokenizer((subvarPrefixes == null) ? "" : subvarPrefixes, ", ");
		this.subvarPrefixes = new String[st.countTokens()];
		for (int i = 0; i < this.subvarPrefixes.length; i++) {
			this.subvarPrefixes[i] = st.nextToken();
		}
	}

	protected Attributes createAttributes(String[][] values) {
		Attributes attrs = new BasicAttributes(true);
		StringBuffer[] sets = new StringBuffer[subvarPrefixes.length];
		for (int i = 0; i < values.length; i++) {
			String name = values[i][0];
			String value = escape(values[i][1]);
			int p = 0;
			while (p < subvarPrefixes.length && !name.toUpperCase().startsWith(subvarPrefixes[p].toUpperCase())) {
				p++;
			}
			String tag = (p < subvarPrefixes.length) ? name.substring(subvarPrefixes[p].length()) : null;
			if (tag != null && tag.equalsIgnoreCase("GROUP")) { // a new set
				closeSet(attrs, sets, p);
				sets[p] = new StringBuffer("<").append(root(p)).append(" name=\"").append(value).append("\">");
			}
			else if (tag != null && sets[p] != null) {
				sets[p].append('<').append(tag).append('>').append(value).append("</").append(tag).append('>');
			}
			else {
				addValue(attrs, name, values[i][1]);
			}
		}
		for (int p = 0; p < sets.length; p++) {
			closeSet(attrs, sets, p);
		}
		return attrs;
	}

	private void closeSet(Attributes attrs, StringBuffer[] sets, int p) {
		if (sets[p] != null) {
			addValue(attrs, subvarPrefixes[p] + "ENTRY", sets[p].append("</").append(root(p)).append('>').toString());
			sets[p] = null;
		}
	}

	/** The prefix without its trailing underscore: the element name of a set */
	private String root(int p) {
		String prefix = subvarPrefixes[p];
		return prefix.endsWith("_") ? prefix.substring(0, prefix.length() - 1) : prefix;
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
