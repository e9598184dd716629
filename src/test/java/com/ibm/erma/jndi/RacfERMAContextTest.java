/*
 * Tests RacfERMAContext as a DirContext over users whose CONNECT_ENTRY values are XML, with
 * CONNECT_ set as the protocol sub-variable prefix. Entries are added with createSubcontext or
 * modifyAttributes, then found by matching attributes, by a filter or by name. The tests expect
 * each connect entry rewritten on the way in, with TRUE flags becoming YES and date tags becoming
 * REVOKE and RESUME ordered by date. Entries missing a name or a closing tag are left out. A
 * CONNECT_GROUP term in a search matches the group name of a connect entry.
 */
package com.ibm.erma.jndi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.Test;

class RacfERMAContextTest {
	private static DirContext context() {
		Hashtable<String, String> env = new Hashtable<String, String>();
		// The CONNECT_ENTRY and CONNECT_GROUP names used below both start with this prefix.
		env.put("ERMAWrapper.PROTOCOL_SUBVAR_PREFIXES", "CONNECT_");
		return new RacfERMAContext(env);
	}

	/** The CONNECT_ENTRY values of the one entry found. */
	private static Attribute connectsOfOnly(NamingEnumeration<SearchResult> found, String name) throws Exception {
		// Takes the first result and then asserts there is no other, so the helper checks for
		// exactly one entry.
		SearchResult r = found.next();
		assertFalse(found.hasMore());
		assertEquals(name, r.getName());
		return r.getAttributes().get("CONNECT_ENTRY");
	}

	@Test
	void addedConnectEntryIsExpandedAndFoundByItsGroup() throws Exception {
		DirContext ctx = context();
		// The true argument makes attribute IDs match regardless of case.
		BasicAttributes user = new BasicAttributes("NAME", "JANE DOE", true);
		user.put("CONNECT_ENTRY", "<CONNECT name=\"GRP1\"><SPECIAL>TRUE</SPECIAL><AUDIT>FALSE</AUDIT>"
				+ "<NOTERMUACC>READ</NOTERMUACC><DATE>01/02/20</DATE><REVOKE_DATE>03/15/24</REVOKE_DATE></CONNECT>");
		ctx.createSubcontext("T1JDOE", user);
		// CONNECT_GROUP is never stored; GRP1 is matched against the name attribute inside the
		// connect entry.
		NamingEnumeration<SearchResult> found = ctx.search("", new BasicAttributes("CONNECT_GROUP", "GRP1", true));
		SearchResult r = found.next();
		assertEquals("JANE DOE", r.getAttributes().get("NAME").get());
		// SPECIAL TRUE becomes YES, AUDIT FALSE becomes NOAUDITOR YES, NOTERMUACC READ becomes
		// UACC READ, DATE is dropped, RESUME YES is added, and REVOKE_DATE becomes REVOKE.
		assertEquals("<CONNECT name=\"GRP1\"><SPECIAL>YES</SPECIAL><NOAUDITOR>YES</NOAUDITOR><UACC>READ</UACC>"
				+ "<RESUME>YES</RESUME><REVOKE>03/15/24</REVOKE></CONNECT>", r.getAttributes().get("CONNECT_ENTRY").get());
	}

	@Test
	void revokeAndResumeDatesAreWrittenEarlierFirst() throws Exception {
		DirContext ctx = context();
		// The user is created without connect entries; they are added below.
		ctx.createSubcontext("T2JDOE", new BasicAttributes("NAME", "JOHN DOE", true));
		BasicAttribute connects = new BasicAttribute("CONNECT_ENTRY");
		connects.add("<CONNECT name=\"GRP2\"><REVOKED>TRUE</REVOKED><REVOKE_DATE>03/15/24</REVOKE_DATE>"
				+ "<RESUME_DATE>01/02/24</RESUME_DATE></CONNECT>");
		connects.add("<CONNECT name=\"GRP3\"><RESUME_DATE>05/01/24</RESUME_DATE><REVOKE_DATE>03/15/24</REVOKE_DATE></CONNECT>");
		BasicAttributes mods = new BasicAttributes(true);
		mods.put(connects);
		ctx.modifyAttributes("T2JDOE", DirContext.ADD_ATTRIBUTE, mods);
		Attribute found = connectsOfOnly(ctx.search("", "(&(NAME=JOHN DOE)(CONNECT_GROUP=GRP3))", new SearchControls()), "T2JDOE");
		// For GRP2, the resume date 01/02/24 is earlier than the revoke date 03/15/24, so RESUME
		// comes first, and REVOKED TRUE does not appear.
		assertEquals("<CONNECT name=\"GRP2\"><RESUME>01/02/24</RESUME><REVOKE>03/15/24</REVOKE></CONNECT>", found.get(0));
		// For GRP3, the revoke date 03/15/24 is earlier than the resume date 05/01/24, so the
		// order is the reverse of GRP2's.
		assertEquals("<CONNECT name=\"GRP3\"><REVOKE>03/15/24</REVOKE><RESUME>05/01/24</RESUME></CONNECT>", found.get(1));
	}

	@Test
	void malformedConnectEntriesAreSkipped() throws Exception {
		DirContext ctx = context();
		BasicAttribute connects = new BasicAttribute("CONNECT_ENTRY");
		// This entry has no closing tag.
		connects.add("<CONNECT name=\"GRP4\"><SPECIAL>TRUE</SPECIAL>");
		// This entry has no name attribute.
		connects.add("<CONNECT><SPECIAL>TRUE</SPECIAL></CONNECT>");
		// A self-closing entry with a name is kept.
		connects.add("<CONNECT name=\"GRP5\"/>");
		BasicAttributes user = new BasicAttributes(true);
		user.put(connects);
		ctx.createSubcontext("T3JDOE", user);
		// A search by the entry's name with no attributes to match returns that one entry.
		Attribute found = connectsOfOnly(ctx.search("T3JDOE", null), "T3JDOE");
		assertEquals(1, found.size());
		// Of the three values, only GRP5 survives, with RESUME YES added.
		assertEquals("<CONNECT name=\"GRP5\"><RESUME>YES</RESUME></CONNECT>", found.get());
	}
}
