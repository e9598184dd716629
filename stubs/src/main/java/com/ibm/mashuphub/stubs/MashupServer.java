package com.ibm.mashuphub.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the mashup server that the iWidget, mashup page and space template plug-ins deploy
 * to (its widget palette, page and space services), which is a host of its own. It listens on
 * localhost (plain HTTP/1.0, a connection a request), keeps what it is sent in memory and prints
 * each request:
 * <ul>
 * <li>form login: a request without a session is sent to /login/form (with a JSESSIONID cookie);
 * a POST of j_username/j_password to /login/j_security_check gives a session cookie, a wrong
 * password a redirect to /bootstrap. A POST without a session is asked for Basic login;</li>
 * <li>a widget deploy (multipart with a "widget" file) deploys the component (the file's name
 * without its extension, or componentName); without a file,
 * onlyDeploy=true asks whether the component is deployed (BMWFW0017I yes, BMWWC0023I no) and
 * otherwise adds it to the palette; the replies come in a textarea as to a browser's iframe;</li>
 * <li>a page (application/atom+xml) is created: 201 with the page;</li>
 * <li>a space import (multipart with a "zip" file) creates a space: 201 with an Atom feed of it.</li>
 * </ul>
 * Run: {@code java com.ibm.mashuphub.stubs.MashupServer <port> <user> <password>}.
 */
public class MashupServer {

	private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?[^\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n");

	private final ServerSocket server;
	private final String user;
	private final String password;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Set<String> deployed = ConcurrentHashMap.newKeySet();
	private final List<String> received = new CopyOnWriteArrayList<String>();

	public MashupServer(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "MashupServer");
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** What it was sent, one line a request: method, path and query, then the form fields and file names. */
	public List<String> getReceived() {
		return received;
	}

	public void stop() throws IOException {
		server.close();
	}

	/** One request: its line and headers (names in lower case), its body; then the reply. */
	private void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new LinkedHashMap<String, String>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.merge(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim(), (a, b) -> a + "; " + b);
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			Exchange ex = new Exchange(request[0], URI.create(request[1]), headers);
			handle(ex, new String(body, StandardCharsets.ISO_8859_1));
			OutputStream out = socket.getOutputStream();
			StringBuilder head = new StringBuilder("HTTP/1.0 " + ex.status + " " + (ex.status == 401 ? "Unauthorized" : "OK") + "\r\n");
			for (String header : ex.replyHeaders) {
				head.append(header).append("\r\n");
			}
			head.append("Content-Length: ").append(ex.reply.length).append("\r\nConnection: close\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(ex.reply);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static class Exchange {
		final String method;
		final URI uri;
		final Map<String, String> headers;
		final List<String> replyHeaders = new CopyOnWriteArrayList<String>();
		int status;
		byte[] reply = new byte[0];

		Exchange(String method, URI uri, Map<String, String> headers) {
			this.method = method;
			this.uri = uri;
			this.headers = headers;
		}
	}

	private void handle(Exchange ex, String text) throws IOException {
		String path = ex.uri.getPath();
		String base = "http://localhost:" + getPort();
		if (path.equals("/login/j_security_check")) {
			Map<String, String> form = new LinkedHashMap<String, String>();
			for (String pair : text.split("&")) {
				String[] nv = pair.split("=", 2);
				form.put(nv[0], nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
			}
			if (user.equals(form.get("j_username")) && password.equals(form.get("j_password"))) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				ex.replyHeaders.add("Set-Cookie: " + "LtpaToken=" + session + "; Path=/");
				redirect(ex, base + "/mashups/");
			} else {
				redirect(ex, base + "/bootstrap?error=login");
			}
			return;
		}
		if (path.startsWith("/login/")) {
			ex.replyHeaders.add("Set-Cookie: " + "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
			reply(ex, 200, "text/html", "<html><body><form method=\"post\" action=\"j_security_check\"/></body></html>");
			return;
		}
		if (!loggedIn(ex)) {
			if ("POST".equals(ex.method)) {
				ex.replyHeaders.add("WWW-Authenticate: Basic realm=\"mashups\"");
				reply(ex, 401, "text/plain", "Unauthorized");
			} else {
				ex.replyHeaders.add("Set-Cookie: " + "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
				redirect(ex, base + "/login/form");
			}
			return;
		}
		String contentType = String.valueOf(ex.headers.get("content-type"));
		Map<String, String> parts = new LinkedHashMap<String, String>();
		if (contentType.startsWith("multipart/form-data")) {
			Matcher m = PART.matcher(text);
			while (m.find()) {
				int end = text.indexOf("\r\n--", m.end());
				parts.put(m.group(1), m.group(2) != null ? "file:" + m.group(2) : text.substring(m.end(), end < 0 ? text.length() : end));
			}
		}
		String line = ex.method + " " + ex.uri + " " + parts;
		received.add(line);
		System.out.println(line);
		if (!"POST".equals(ex.method)) {
			reply(ex, 200, "text/plain", "ok");
		} else if (contentType.startsWith("application/atom+xml")) {
			reply(ex, 201, "application/atom+xml", text);
		} else if (parts.containsKey("zip")) {
			String title = String.valueOf(ex.uri.getQuery()).replace("&", "&amp;").replace("<", "&lt;");
			reply(ex, 201, "application/atom+xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><id>urn:space:"
					+ UUID.randomUUID() + "</id><title>" + title + "</title></entry></feed>");
		} else {
			String component = parts.containsKey("componentName") ? parts.get("componentName")
					: String.valueOf(parts.get("widget")).replaceFirst("^file:", "").replaceFirst("\\.[^.]*$", "");
			String answer;
			if (parts.containsKey("widget")) {
				deployed.add(component);
				answer = "{\"status\":\"ok\",\"deployed\":\"" + component + "\"}";
			} else if ("true".equals(parts.get("onlyDeploy"))) {
				answer = deployed.contains(component) ? "BMWFW0017I: " + component + " is deployed." : "BMWWC0023I: " + component + " is not deployed.";
			} else {
				answer = "{\"status\":\"ok\",\"palette\":\"" + component + "\"}";
			}
			reply(ex, 200, "text/html", "<html><body><textarea>" + answer + "</textarea></body></html>");
		}
	}

	private boolean loggedIn(Exchange ex) {
		String cookie = String.valueOf(ex.headers.get("cookie"));
		for (String session : sessions) {
			if (cookie.contains("LtpaToken=" + session)) {
				return true;
			}
		}
		String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		return basic.equals(ex.headers.get("authorization"));
	}

	private static void redirect(Exchange ex, String location) {
		ex.replyHeaders.add("Location: " + location);
		ex.status = 302;
	}

	private static void reply(Exchange ex, int status, String type, String text) {
		ex.replyHeaders.add("Content-Type: " + type);
		ex.status = status;
		ex.reply = text.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static void main(String[] args) throws IOException {
		new MashupServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Mashup server stand-in on http://localhost:" + args[0] + "/");
	}
}
