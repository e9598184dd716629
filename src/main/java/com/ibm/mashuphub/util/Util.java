package com.ibm.mashuphub.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.abdera.Abdera;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.ibm.mashuphub.Copyright;
import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.service.credentialservice.CredentialSecretNotSetException;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpBasicAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpFormBasedAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpNoAuthCredential;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.SystemdataTable;
import com.ibm.mashuphub.security.PBEHelper;

/**
 * Shared helpers of the hub: URLs of this server, JSON, HTML, URL and XML escaping, XML parsing
 * and writing, temporary files, and outbound connections through the HTTP proxy that the admin
 * sets in the catalog (SYSTEMDATA keys admin.proxy*).
 */
public class Util {

	static final String copyright() {
		return Copyright.copyright;
	}

	private static final Log log = LogFactory.getLog(Util.class);

	/**
	 * Put before every JSON reply of the UI controller (Util.prefixJSON), so that the reply is
	 * not a script a foreign page could include. The client strips it before parsing.
	 */
	public static final String JSON_PREFIX = "{}&&"; //$NON-NLS-1$

	/** Prefix of the proxy keys in SYSTEMDATA. */
	private static final String PROXY_KEY_PREFIX = "admin."; //$NON-NLS-1$
	private static final String[] PROXY_KEYS = { "proxySet", "proxyHost", "proxyPort", "proxyUser", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"proxyPwd", "noProxyFor", "proxyNtlmDomain" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** The proxy settings in use; null until they are read or set. */
	private static Map<String, String> proxyCache = null;
	private static String[] proxyExclusions = new String[0];

	// ---- URLs of this server

	/** scheme://host:port/context of the request, e.g. "http://localhost:8080/mashuphub". */
	public static String getBaseURL(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() //$NON-NLS-1$ //$NON-NLS-2$
				+ request.getContextPath();
	}

	/** https://host:sslport of the request's host and the configured SSL port, without context. */
	public static String getSecuredBaseURL(HttpServletRequest request) {
		return "https://" + request.getServerName() + ":" + ConfigFileHelper.getSslPort(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The host name of the configured base URL, or else of this machine. */
	public static String getServerName() {
		String name = ConfigFileHelper.getHostNameFromBaseUrl();
		if (name == null || name.length() == 0) {
			try {
				name = InetAddress.getLocalHost().getCanonicalHostName();
			} catch (UnknownHostException e) {
				name = "localhost"; //$NON-NLS-1$
			}
		}
		return name;
	}

	// ---- JSON

	public static String prefixJSON(Object json) {
		return JSON_PREFIX + String.valueOf(json);
	}

	/** The JSON string literal of s, quotes included; "null" for null. */
	public static String quoteForJSON(String s) {
		if (s == null) {
			return "null"; //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break; //$NON-NLS-1$
			case '\\': sb.append("\\\\"); break; //$NON-NLS-1$
			case '\n': sb.append("\\n"); break; //$NON-NLS-1$
			case '\r': sb.append("\\r"); break; //$NON-NLS-1$
			case '\t': sb.append("\\t"); break; //$NON-NLS-1$
			case '\b': sb.append("\\b"); break; //$NON-NLS-1$
			case '\f': sb.append("\\f"); break; //$NON-NLS-1$
			case '<': sb.append("\\u003c"); break; //$NON-NLS-1$
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", Integer.valueOf(c))); //$NON-NLS-1$
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
		return sb.toString();
	}

	// ---- HTML, XML and URL escaping

	public static String escapeHtmlString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break; //$NON-NLS-1$
			case '<': sb.append("&lt;"); break; //$NON-NLS-1$
			case '>': sb.append("&gt;"); break; //$NON-NLS-1$
			case '"': sb.append("&quot;"); break; //$NON-NLS-1$
			case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Undoes escapeHtmlString: &amp;lt; &amp;gt; &amp;quot; &amp;#39; &amp;apos; and &amp;amp;. */
	public static String unescapeHtmlString(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	/** Writes s with the XML special characters as entities. */
	public static void escapeXMLString(String s, Writer out) throws IOException {
		if (s == null) {
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.write("&amp;"); break; //$NON-NLS-1$
			case '<': out.write("&lt;"); break; //$NON-NLS-1$
			case '>': out.write("&gt;"); break; //$NON-NLS-1$
			case '"': out.write("&quot;"); break; //$NON-NLS-1$
			case '\'': out.write("&apos;"); break; //$NON-NLS-1$
			default: out.write(c);
			}
		}
	}

	/** UTF-8 form encoding of s (application/x-www-form-urlencoded). */
	public static String escapeUrlString(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLEncoder.encode(s, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/** Decodes a UTF-8 URL-encoded string; gives s unchanged when it is not validly encoded. */
	public static String unescapeUrlString(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLDecoder.decode(s, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** As JavaScript's encodeURIComponent: UTF-8, spaces as %20, and !'()*~ left as they are. */
	public static String encodeURIComponent(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	/** Upper-case hex digits of len bytes of b from off. */
	public static String toHexString(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xF, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b[i] & 0xF, 16)));
		}
		return sb.toString();
	}

	// ---- XML

	/** Parses XML text, namespace aware. */
	public static Document parseXML(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(new InputSource(new StringReader(xml)));
	}

	/** The XML text of a node, without an XML declaration. */
	public static String writeXML2String(Node node) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}

	/** Abdera's indenting XML writer. */
	public static org.apache.abdera.writer.Writer getPrettyXMLWriter(Abdera abdera) {
		return abdera.getWriterFactory().getWriter("prettyxml"); //$NON-NLS-1$
	}

	// ---- files

	/** The folder for temporary files (java.io.tmpdir). */
	public static String getTempDir() {
		String dir = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
		if (dir.endsWith(File.separator)) {
			dir = dir.substring(0, dir.length() - 1);
		}
		return dir;
	}

	/**
	 * The bytes of a file of the web application, e.g. "/server/plugins/&lt;dir&gt;/sample/x.xls":
	 * read below the application path, or from the class path when it is not there.
	 */
	public static byte[] readBytesFromResource(String path) throws IOException {
		String appPath = ConfigFileHelper.getApplicationPath();
		if (appPath != null) {
			File f = new File(appPath, path);
			if (f.isFile()) {
				return java.nio.file.Files.readAllBytes(f.toPath());
			}
		}
		InputStream in = Util.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("Resource not found: " + path); //$NON-NLS-1$
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Records a sample entry that the hub installed in the samples log
	 * (&lt;app&gt;/META-INF/config/samples.csv): one line "objectid,pluginid,title".
	 */
	public static void saveObjectDetailsForSamples(String objectid) {
		String appPath = ConfigFileHelper.getApplicationPath();
		if (appPath == null || objectid == null) {
			return;
		}
		Map<String, String> obj = new ObjectTable().getObjectById(objectid);
		if (obj == null) {
			return;
		}
		File f = new File(appPath, HubConstants.SAMPLES_LOG_FILE);
		f.getParentFile().mkdirs();
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(f, true));
			pw.println(objectid + "," + csvField(obj.get("pluginid")) + "," + csvField(obj.get("title"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} catch (IOException e) {
			log.error("Failed to write the samples log " + f, e); //$NON-NLS-1$
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	private static String csvField(String v) {
		if (v == null) {
			return ""; //$NON-NLS-1$
		}
		return "\"" + v.replace("\"", "\"\"") + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	// ---- outbound connections

	/** "basic", "form" or "token_passthrough" for an entry's authmethod; "noop" for none. */
	public static String getAuthType(String method) {
		if (method == null || method.length() == 0) {
			return "noop"; //$NON-NLS-1$
		}
		if (method.equalsIgnoreCase("Basic")) { //$NON-NLS-1$
			return "basic"; //$NON-NLS-1$
		}
		if (method.equalsIgnoreCase("Form")) { //$NON-NLS-1$
			return "form"; //$NON-NLS-1$
		}
		if (method.equalsIgnoreCase("token_passthrough")) { //$NON-NLS-1$
			return "token_passthrough"; //$NON-NLS-1$
		}
		return "noop"; //$NON-NLS-1$
	}

	/**
	 * Opens a connection to url with the credentials of the entry: when its attribute authfeed is
	 * "on", Basic or form login (attribute authmethod) with the user and password of the slot;
	 * otherwise no login.
	 */
	public static URLConnection getHttpURLConnection(ICredentialService credentialService, String slotName,
			HubRequestContext requestContext, Entry entry, URL url)
			throws CredentialSecretNotSetException, CredentialServiceException, IOException {
		Map<String, Object> config = new HashMap<String, Object>();
		String authType = "noop"; //$NON-NLS-1$
		if ("on".equalsIgnoreCase(entry.getAttribute("authfeed"))) { //$NON-NLS-1$ //$NON-NLS-2$
			String authMethod = entry.getAttribute("authmethod"); //$NON-NLS-1$
			authType = getAuthType((authMethod == null || authMethod.length() == 0) ? "Basic" : authMethod); //$NON-NLS-1$
			if ("form".equals(authType)) { //$NON-NLS-1$
				config.put("USER_ID_ATTRIBUTE_KEY", entry.getAttribute("authuseridattrname")); //$NON-NLS-1$ //$NON-NLS-2$
				config.put("PASSWORD_ATTRIBUTE_KEY", entry.getAttribute("authpwdattrname")); //$NON-NLS-1$ //$NON-NLS-2$
				config.put("LOGIN_URL_KEY", entry.getAttribute("authloginurl")); //$NON-NLS-1$ //$NON-NLS-2$
				config.put("LOGOUT_URL_KEY", entry.getAttribute("authlogouturl")); //$NON-NLS-1$ //$NON-NLS-2$
				config.put("FORM_DATA_KEY", entry.getAttribute("authformdata")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if ("basic".equals(authType)) { //$NON-NLS-1$
			IHttpBasicAuthCredential cred = (IHttpBasicAuthCredential) credentialService.getCredential(slotName,
					"HttpBasicAuth", config, requestContext); //$NON-NLS-1$
			return cred.getAuthenticatedConnection(url);
		}
		if ("form".equals(authType)) { //$NON-NLS-1$
			IHttpFormBasedAuthCredential cred = (IHttpFormBasedAuthCredential) credentialService.getCredential(
					slotName, "HttpFormBasedAuth", config, requestContext); //$NON-NLS-1$
			return cred.getAuthenticatedConnection(url);
		}
		IHttpNoAuthCredential cred = (IHttpNoAuthCredential) credentialService.getCredential("NO_AUTH_SUBJECT_SLOT", //$NON-NLS-1$
				"HttpNoAuth", config, requestContext); //$NON-NLS-1$
		return cred.getHttpURLConnection(url);
	}

	/** Sets header name on the connection to the values joined by separator; nothing if none. */
	public static void setConnHeaderFromList(URLConnection connection, String name, List<String> values,
			String separator) {
		if (connection == null || values == null || values.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(v);
		}
		connection.setRequestProperty(name, sb.toString());
	}

	/** Opens url through the proxy when the proxy settings say so (see useProxyForURL). */
	public static URLConnection getURLConnectionByProxy(URL url) throws IOException {
		return getURLConnectionByProxy(url, true);
	}

	/**
	 * Opens url; through the configured proxy when useProxy is true and the proxy settings apply
	 * to the url's host, directly otherwise.
	 */
	public static URLConnection getURLConnectionByProxy(URL url, boolean useProxy) throws IOException {
		if (!useProxy || !useProxyForURL(url.toString())) {
			return url.openConnection();
		}
		String host = getCacheProxyValue("proxyHost"); //$NON-NLS-1$
		int port = Integer.parseInt(getCacheProxyValue("proxyPort")); //$NON-NLS-1$
		URLConnection conn = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
		String user = getCacheProxyValue("proxyUser"); //$NON-NLS-1$
		if (user != null && user.length() > 0) {
			String pwd = getCacheProxyValue("proxyPwd"); //$NON-NLS-1$
			String token = user + ":" + (pwd == null ? "" : pwd); //$NON-NLS-1$ //$NON-NLS-2$
			conn.setRequestProperty("Proxy-Authorization", //$NON-NLS-1$
					"Basic " + Base64.getEncoder().encodeToString(token.getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return conn;
	}

	/**
	 * True when a proxy is set, has a host and a port, and the url's host is not in the "no proxy
	 * for" list (an entry "*.example.com" covers every host that ends with ".example.com").
	 */
	public static boolean useProxyForURL(String url) {
		if (!isProxyInfoCached()) {
			setCacheProxyValue();
		}
		if (!Boolean.parseBoolean(getCacheProxyValue("proxySet"))) { //$NON-NLS-1$
			return false;
		}
		String proxyHost = getCacheProxyValue("proxyHost"); //$NON-NLS-1$
		String proxyPort = getCacheProxyValue("proxyPort"); //$NON-NLS-1$
		if (proxyHost == null || proxyHost.length() == 0 || proxyPort == null || proxyPort.startsWith("-")) { //$NON-NLS-1$
			return false;
		}
		String host;
		try {
			host = new URL(url).getHost().toLowerCase();
		} catch (IOException e) {
			return false;
		}
		for (String excl : proxyExclusions) {
			String e = excl.trim().toLowerCase();
			if (e.length() == 0) {
				continue;
			}
			if (e.startsWith("*") ? host.endsWith(e.substring(1)) : host.equals(e)) { //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	public static synchronized boolean isProxyInfoCached() {
		return proxyCache != null;
	}

	/** Reads the proxy settings from the catalog into the cache; on failure no proxy is used. */
	public static synchronized void setCacheProxyValue() {
		Map<String, String> values = new HashMap<String, String>();
		try {
			SystemdataTable sysData = new SystemdataTable();
			for (String key : PROXY_KEYS) {
				values.put(key, getProxyValue(sysData, key));
			}
		} catch (Exception e) {
			log.error("Failed to read the HTTP proxy settings", e); //$NON-NLS-1$
			values.clear();
		}
		String excl = values.get("noProxyFor"); //$NON-NLS-1$
		proxyExclusions = (excl == null || excl.length() == 0) ? new String[0] : excl.split(","); //$NON-NLS-1$
		proxyCache = values;
	}

	/** Sets the proxy settings in use, as the admin saved them. */
	public static synchronized void cacheProxyInfo(boolean proxySet, String proxyHost, int proxyPort,
			String proxyUser, String proxyPwd, String[] exclusions) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("proxySet", String.valueOf(proxySet)); //$NON-NLS-1$
		values.put("proxyHost", proxyHost); //$NON-NLS-1$
		values.put("proxyPort", String.valueOf(proxyPort)); //$NON-NLS-1$
		values.put("proxyUser", proxyUser); //$NON-NLS-1$
		values.put("proxyPwd", proxyPwd); //$NON-NLS-1$
		proxyExclusions = (exclusions == null) ? new String[0] : exclusions;
		proxyCache = values;
	}

	/** A proxy setting in use: proxySet, proxyHost, proxyPort, proxyUser, proxyPwd, ... */
	public static synchronized String getCacheProxyValue(String key) {
		if (proxyCache == null) {
			setCacheProxyValue();
		}
		return proxyCache.get(key);
	}

	/**
	 * A proxy setting as stored in the catalog (key without the "admin." prefix): the password
	 * decrypted, "-1" for an unset port and "" for other unset values.
	 */
	public static String getProxyValue(SystemdataTable sysData, String key) {
		String value = sysData.get(PROXY_KEY_PREFIX + key);
		if (value == null || value.length() == 0) {
			return "proxyPort".equals(key) ? "-1" : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if ("proxyPwd".equals(key)) { //$NON-NLS-1$
			try {
				value = new String(PBEHelper.decrypt(Base64.getMimeDecoder().decode(value)), "UTF-8"); //$NON-NLS-1$
			} catch (Exception e) {
				log.error("Failed to decrypt the HTTP proxy password", e); //$NON-NLS-1$
				value = ""; //$NON-NLS-1$
			}
		}
		return value;
	}
}
