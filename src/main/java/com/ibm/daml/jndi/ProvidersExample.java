/*
 * Runs two separate demonstrations in turn: it stores an entry with attributes through a
 * RacfERMAContext and prints what a case-insensitive attribute search returns, then drives a
 * TargetConnectionsPool against a local listening socket by taking, returning and re-taking a
 * SocketConnection before closing the pool.
 */
package com.ibm.daml.jndi;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import com.ibm.erma.jndi.RacfERMAContext;

/**
 * Example: adds a RACF user with a CONNECT entry through a RacfERMAContext and searches it back,
 * then pools connections to a DAML target on this machine.
 */
public class ProvidersExample
{
	public static void main( String[] args ) throws Exception
	{
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put("ERMAWrapper.PROTOCOL_SUBVAR_PREFIXES", "CONNECT_");
		DirContext ctx = new RacfERMAContext(env);
		// The true flag makes attribute IDs case-insensitive, as in the search filter below.
		BasicAttributes user = new BasicAttributes("NAME", "JANE DOE", true);
		user.put("CONNECT_ENTRY", "<CONNECT name=\"SYS1\"><SPECIAL>TRUE</SPECIAL><AUDIT>FALSE</AUDIT>"
				+ "<NOTERMUACC>READ</NOTERMUACC><REVOKE_DATE>03/15/24</REVOKE_DATE></CONNECT>");
		ctx.createSubcontext("JDOE", user);
		NamingEnumeration<SearchResult> found = ctx.search("", new BasicAttributes("CONNECT_GROUP", "SYS1", true));
		while (found.hasMore())
		{
			SearchResult r = found.next();
			System.out.println("found " + r.getName());
			for (NamingEnumeration<? extends Attribute> en = r.getAttributes().getAll(); en.hasMore();)
				System.out.println("  " + en.next());
		}
		ctx.close();

		// Port 0 binds a free loopback port with a backlog of 10; connections complete into that
		// backlog without accept, so SocketConnection succeeds with no real agent behind it.
		try (ServerSocket target = new ServerSocket(0, 10, InetAddress.getLoopbackAddress()))
		{
			String url = "daml://localhost:" + target.getLocalPort();
			TargetConnectionsPool pool = new TargetConnectionsPool(10, 300, 2);
			SocketConnection conn = pool.getConnection(url);
			System.out.println("pooled connection before any return: " + conn);
			conn = new SocketConnection("localhost", target.getLocalPort());
			System.out.println("returned to pool: " + pool.returnConnection(url, conn));
			// The lookup uses the upper-cased URL and compares by identity, so the printout shows
			// whether the pool matched that key and gave back the very object returned.
			System.out.println("same connection taken again: " + (pool.getConnection(url.toUpperCase()) == conn));
			pool.returnConnection(url, conn);
			pool.closeAll();
		}
	}
}
