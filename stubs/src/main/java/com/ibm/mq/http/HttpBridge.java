// Stands in for the WebSphere MQ bridge for HTTP (a host): named queues of text messages kept in
// memory at /msg/queue/<name>, put with POST and read with GET, destructively or not, one message
// or all. For trying
// the feed plug-in it also serves the files of a folder as feeds, under /feeds/ and, behind an
// HTTP Basic login, under /secure/.
package com.ibm.mq.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpBridge {

	private final Map<String, Deque<String[]>> queues = new HashMap<String, Deque<String[]>>();
	private int lastId;

	/**
	 * Starts the bridge on localhost.
	 * @param port the port, 0 for any free one
	 * @param feeds the folder of feed files, or null for none
	 * @param login "user:password" of the /secure/ files
	 */
	public static HttpServer start(int port, File feeds, String login) throws IOException {
		HttpBridge bridge = new HttpBridge();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/msg", bridge::queue);
		if (feeds != null) {
			server.createContext("/feeds/", ex -> file(ex, feeds));
			String basic = "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8));
			server.createContext("/secure/", ex -> {
				if (basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					file(ex, feeds);
				} else {
					ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"feeds\"");
					reply(ex, 401, "text/plain", "login required");
				}
			});
		}
		server.start();
		return server;
	}

	/** Arguments: port [feed folder [user:password]]. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null,
				args.length > 2 ? args[2] : "user:password");
		System.out.println("Listening on http://localhost:" + server.getAddress().getPort() + "/");
	}

	/**
	 * POST /msg/queue/Q puts the body as a message (201, its id); GET
	 * /msg/queue/Q?destructiveReads=true|false&amp;readAll=true|false answers
	 * &lt;messages queue="Q"&gt;&lt;message id="n"&gt;text&lt;/message&gt;...&lt;/messages&gt; with the first
	 * message or all, taken off the queue when destructive; 404 for a queue never put to. A
	 * queueName parameter names the queue instead of the path.
	 */
	private void queue(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = ex.getRequestURI().getPath();
		String name = query.containsKey("queueName") ? query.get("queueName") : path.substring(path.lastIndexOf('/') + 1);
		synchronized (this) {
			if ("POST".equals(ex.getRequestMethod())) {
				String id = String.valueOf(++lastId);
				queues.computeIfAbsent(name, n -> new ArrayDeque<String[]>())
						.add(new String[] { id, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) });
				reply(ex, 201, "text/plain", id);
				return;
			}
			Deque<String[]> messages = queues.get(name);
			if (messages == null) {
				reply(ex, 404, "text/plain", "no queue " + name);
				return;
			}
			boolean destructive = "true".equalsIgnoreCase(query.get("destructiveReads"));
			boolean all = "true".equalsIgnoreCase(query.get("readAll"));
			StringBuilder xml = new StringBuilder("<messages queue=\"").append(escape(name)).append("\">");
			for (Iterator<String[]> it = messages.iterator(); it.hasNext();) {
				String[] m = it.next();
				xml.append("<message id=\"").append(m[0]).append("\">").append(escape(m[1])).append("</message>");
				if (destructive) {
					it.remove();
				}
				if (!all) {
					break;
				}
			}
			reply(ex, 200, "text/xml", xml.append("</messages>").toString());
		}
	}

	private static void file(HttpExchange ex, File folder) throws IOException {
		String path = ex.getRequestURI().getPath();
		File f = new File(folder, path.substring(path.lastIndexOf('/') + 1));
		if (!f.isFile()) {
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		reply(ex, 200, f.getName().endsWith(".rss") ? "application/rss+xml" : "application/atom+xml",
				new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
