// Stand-in for the TDI server's MIS Atom feeds (the host that the hub's TDI, LDAP, Domino and SAP
// feeds read): answers http://localhost:<port>/MIS/atom/<type>/Feed for the feed types LDAP (a real
// search of the LDAP server the request names), Domino and SAP (answers built from the request).
package com.ibm.di.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * The feed server: <code>?describe=true</code> gives the parameters of a feed type, any other request
 * the feed, whose <code>MIS:status</code> is "ok" or says what went wrong (a required parameter
 * left empty, an LDAP error). Start: <code>MISServer port [ldapPort baseDN ldifFile]</code>; with the
 * LDAP arguments it also serves an in-memory LDAP directory on localhost:ldapPort, filled from the
 * LDIF file.
 */
public class MISServer {

	static final String NS = "urn:mashuphub:tdi:mis";

	/** feed type: parameter rows {name, type, default, optional, displayname, helptext}, in order */
	static final Map<String, String[][]> TYPES = new TreeMap<String, String[][]>(String.CASE_INSENSITIVE_ORDER);
	static {
		TYPES.put("LDAP", new String[][] {
				{ "numResults", "string", "10", "N", "Number of results", "The most entries the feed returns" },
				{ "ldapUrl", "string", "ldap://localhost:389", "N", "LDAP URL", "The URL of the LDAP server" },
				{ "ldapSearchBase", "string", "", "N", "Search base", "The entry the search starts at" },
				{ "ldapSearchFilter", "string", "(objectClass=*)", "Y", "Search filter", "The LDAP filter of the entries" } });
		TYPES.put("Domino", new String[][] {
				{ "numResults", "string", "10", "N", "Number of results", "The most documents the feed returns" },
				{ "dominoServer", "string", "localhost", "N", "Server", "The Domino server" },
				{ "dominoDatabase", "string", "names.nsf", "N", "Database", "The database file on the server" },
				{ "dominoView", "string", "People", "N", "View", "The view whose documents the feed lists" },
				{ "dominoUser", "string", "", "Y", "User name", "The user the server is read as" },
				{ "dominoPassword", "password", "", "Y", "Password", "The user's password" } });
		TYPES.put("SAP", new String[][] {
				{ "numResults", "string", "10", "N", "Number of results", "The most rows the feed returns" },
				{ "ashost", "string", "localhost", "N", "Application server", "The SAP application server" },
				{ "client", "string", "000", "N", "Client", "The SAP client" },
				{ "user", "string", "", "N", "User name", "The SAP user" },
				{ "password", "password", "", "N", "Password", "The SAP user's password" },
				{ "function", "string", "", "N", "Function", "The function (RFC) the feed calls" } });
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 3) {
			InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(args[2]);
			config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", null, Integer.parseInt(args[1]), null));
			InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
			ldap.importFromLDIF(true, new File(args[3]));
			ldap.startListening();
		}
		start(Integer.parseInt(args[0]));
		System.out.println("MIS server listening on localhost:" + args[0]);
	}

	/** Serves the feeds on localhost:port (0: a free port) until stopped. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/MIS/atom/", MISServer::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String type = path.length == 5 && "Feed".equals(path[4]) ? path[3] : null;
		String[][] definitions = type == null ? null : TYPES.get(type);
		String body;
		if (definitions == null) {
			body = null;
		} else {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			body = query.containsKey("describe") ? describe(type, definitions) : feed(type, definitions, query);
		}
		byte[] bytes = (body != null ? body : "No feed type " + type).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body != null ? "application/atom+xml; charset=UTF-8" : "text/plain");
		exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	static String describe(String type, String[][] definitions) {
		StringBuilder feed = head(type, "ok");
		for (String[] d : definitions) {
			feed.append("<MIS:parameter name=\"").append(esc(d[0])).append("\" type=\"").append(d[1]).append("\" default=\"")
					.append(esc(d[2])).append("\" optional=\"").append(d[3]).append("\" displayname=\"").append(esc(d[4]))
					.append("\" helptext=\"").append(esc(d[5])).append("\"/>");
		}
		return feed.append("</feed>").toString();
	}

	static String feed(String type, String[][] definitions, Map<String, String> query) {
		String title = query.containsKey("feedTitle") ? query.get("feedTitle") : type;
		for (String[] d : definitions) {
			String value = query.get(d[0]);
			if ("N".equals(d[3]) && (value == null || value.trim().length() == 0)) {
				return head(title, "The parameter " + d[4] + " (" + d[0] + ") is required").append("</feed>").toString();
			}
		}
		int max = Integer.parseInt(query.get("numResults").trim());
		StringBuilder entries = new StringBuilder();
		if ("LDAP".equalsIgnoreCase(type)) {
			try {
				ldap(query, max, entries);
			} catch (LDAPException e) {
				return head(title, e.getMessage()).append("</feed>").toString();
			}
		} else if ("Domino".equalsIgnoreCase(type)) {
			entry(entries, "notes://" + query.get("dominoServer") + "/" + query.get("dominoDatabase") + "/" + query.get("dominoView"),
					query.get("dominoView") + " of " + query.get("dominoDatabase") + " on " + query.get("dominoServer"),
					"At most " + max + " documents, read as " + (query.containsKey("dominoUser") ? query.get("dominoUser") : "anonymous"));
		} else {
			StringBuilder imports = new StringBuilder();
			for (Map.Entry<String, String> p : query.entrySet()) {
				if (p.getKey().startsWith("sap")) {
					imports.append(p.getKey().substring(3)).append('=').append(p.getValue()).append('\n');
				}
			}
			entry(entries, "sap://" + query.get("ashost") + "/" + query.get("client") + "/" + query.get("function"),
					query.get("function") + " called by " + query.get("user") + " in client " + query.get("client") + " on "
							+ query.get("ashost"), imports.toString());
		}
		return head(title, "ok").append(entries).append("</feed>").toString();
	}

	/** One entry for each of the first max entries that the search of the query finds. */
	static void ldap(Map<String, String> query, int max, StringBuilder entries) throws LDAPException {
		LDAPURL url = new LDAPURL(query.get("ldapUrl"));
		String filter = query.get("ldapSearchFilter");
		LDAPConnection connection = new LDAPConnection(url.getHost(), url.getPort());
		try {
			SearchRequest search = new SearchRequest(query.get("ldapSearchBase"), SearchScope.SUB,
					filter == null || filter.length() == 0 ? "(objectClass=*)" : filter);
			search.setSizeLimit(max);
			SearchResult result;
			try {
				result = connection.search(search);
			} catch (com.unboundid.ldap.sdk.LDAPSearchException e) {
				result = e.getSearchResult();
				if (result.getEntryCount() == 0) {
					throw e;
				}
			}
			for (SearchResultEntry found : result.getSearchEntries()) {
				StringBuilder content = new StringBuilder();
				for (Attribute a : found.getAttributes()) {
					content.append(a.getName()).append(": ").append(String.join(", ", a.getValues())).append('\n');
				}
				String cn = found.getAttributeValue("cn");
				entry(entries, "ldap://" + url.getHost() + ":" + url.getPort() + "/" + found.getDN(), cn != null ? cn : found.getDN(),
						content.toString());
			}
		} finally {
			connection.close();
		}
	}

	static StringBuilder head(String title, String status) {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:MIS=\"")
				.append(NS).append("\"><id>urn:mis:").append(esc(title)).append("</id><title>").append(esc(title))
				.append("</title><updated>").append(java.time.Instant.now()).append("</updated><MIS:status>").append(esc(status))
				.append("</MIS:status>");
	}

	static void entry(StringBuilder entries, String id, String title, String content) {
		entries.append("<entry><id>").append(esc(id)).append("</id><title>").append(esc(title)).append("</title><updated>")
				.append(java.time.Instant.now()).append("</updated><content type=\"text\">").append(esc(content))
				.append("</content></entry>");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
