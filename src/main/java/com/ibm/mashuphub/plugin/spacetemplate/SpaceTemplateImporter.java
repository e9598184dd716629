/*
 * Uploads a space template archive to a remote import service and reports the result as a JSON
 * body inside a FeedContent. Construction takes the service URL, title, description, locale and
 * cookies either from a RequestData or from explicit arguments. doImport then picks which cookies
 * to send based on the auth type, wraps the template stream in a one-part multipart/form-data body
 * through fillStream, and POSTs it with title, description and locale appended as query
 * parameters. It reads the first entry of the Atom feed reply and takes that entry's id as the new
 * space id. Failures it catches are written into that same JSON rather than thrown.
 */
package com.ibm.mashuphub.plugin.spacetemplate;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.controller.ExternalSessionStore;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.spacetemplate.utils.LoginHelper;
import com.ibm.mashuphub.plugin.spacetemplate.utils.MessageKeys;
import com.ibm.mashuphub.plugin.spacetemplate.utils.Messages;
import com.ibm.mashuphub.util.HttpClient;
import com.ibm.mashuphub.util.HttpClientException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Feed;
import org.apache.abdera.parser.Parser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpaceTemplateImporter {

	static
		final String copyright() {
			return "\n" +
					"\n" +
					"Licensed Materials - Property of Exemplar Software\n" +
					"Package: com.ibm.mashuphub\n" +
					"(C) Copyright Exemplar Software 2007,2008. All Rights Reserved.\n" +
					"US Government Users Restricted Rights - Use, duplication or\n" +
					"disclosure restricted by GSA ADP Schedule Contract with Exemplar Software.\n" +
					"\n";
		}

	/**
	 * isDebug and isTrace below are read once at class load, so changing the log level at runtime
	 * does not change which messages are built.
	 */
	private static Log log = LogFactory.getLog(SpaceTemplateImporter.class);

	private static boolean isDebug = log.isDebugEnabled();
	private static boolean isTrace = log.isTraceEnabled();
	
	/**
	 * Name of the request parameter that the RequestData constructor reads to get the service URL.
	 */
	public static String IMPORT_SERVICE_URL = "import_service_url"; 

	/**
	 * The same boundary must appear in the Content-Type header set in doImport and in the
	 * delimiters that fillStream writes, so change it only through this field.
	 */
	private String boundaryString = "------------------------10102754414578508781458777923--"; 

	private String importServiceUrl;

	private String username;

	private String password;
	
	private String authType;
	
	private String title;
	private String description;

	private Locale locale;

	private SpaceTemplate spaceTemplate;

	/**
	 * Null when built with the seven-argument constructor; doImport checks for this before
	 * choosing an HttpClient and before reading cookies from the request.
	 */
	private RequestData rdata;

	private Entry entry;
	
	private String acceptLanguage;
	
	/**
	 * Raw Cookie header, used only as the last fallback when no branch on username and authType
	 * applies.
	 */
	private String cookie;

	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";

	/**
	 * Delegates to the RequestData constructor, which builds a new SpaceTemplate from that data
	 * instead of reusing the one passed in.
	 */
	public SpaceTemplateImporter(SpaceTemplate spaceTemplate) {
		this(spaceTemplate.getRdata(), spaceTemplate.getEntry());
	}
	
	/**
	 * For callers without a request: username, password and authType stay null, so doImport skips
	 * the login branches and uses the given cookie.
	 */
	public SpaceTemplateImporter(Entry entry, String importServiceUrl, String title, String description, 
			Locale locale, String acceptLanguage, String cookie) {
		this.entry = entry;
		this.spaceTemplate = new SpaceTemplate(entry);
		this.importServiceUrl = importServiceUrl;
		this.title = title;
		this.description = description;
		this.locale = locale;
		this.acceptLanguage = acceptLanguage;
		this.cookie = cookie;
	}

	/**
	 * Every value comes from a request parameter or header, and any parameter that is absent stays
	 * null.
	 */
	public SpaceTemplateImporter(RequestData rdata, Entry entry) {
		this.rdata = rdata;
		this.entry = entry;
		this.locale = rdata.getLocale();
		this.importServiceUrl = rdata.getParameter(IMPORT_SERVICE_URL);
		this.username = rdata.getParameter("username");
		this.password = rdata.getParameter("password");
		this.authType = rdata.getParameter("authType");
		this.title = rdata.getParameter("title");
		this.description = rdata.getParameter("description");
		this.spaceTemplate = new SpaceTemplate(rdata, entry);
		this.acceptLanguage = rdata.getRequestHeader("Accept-Language");
		this.cookie = getRdata().getRequest().getHeader("Cookie");
	}

	public FeedContent doImport() {
		if (isTrace) log.trace("Enter SpaceTemplateImporter.doImport()");
		
		// The feed starts as null, and every exit path below replaces it with the serialized JSON
		// response.
		FeedContent fc = new FeedContent(null, "text/html", 0);
		
		JSONObject response = new JSONObject();
        
        String cookies = null;
        
        // Form auth logs in with the stored username and password to get session cookies; an
        // IOException or a null result ends the call with a 403 JSON before the template is read.
        if (this.getUsername()!=null && !"".equals(this.getUsername()) && "Form".equals(this.getAuthType())) { //$NON-NLS-1$ //$NON-NLS-2$
        	//Force use mashupmaker login
        	if (isDebug) log.debug("Using MashupMakerLogin to login to "+getImportServiceUrl()); //$NON-NLS-1$
        	LoginHelper mm = new LoginHelper();
        	try {
        		cookies = mm.login(getImportServiceUrl(), getUsername(), getPassword()); 
        	} catch (IOException e) {
        		if (isDebug) log.debug("IOException occured", e); //$NON-NLS-1$
        		cookies = null;
        	}
        	//If unable to get authentication cookies, return forbidden
        	if (cookies==null) {
        		response.put("status", 403); //$NON-NLS-1$
				response.put("statusText", "Forbidden"); //$NON-NLS-1$ //$NON-NLS-2$
				fc.setFeed(response.toString().getBytes());
				if (isTrace) log.trace("Exit SpaceTemplateImporter.doImport()"); //$NON-NLS-1$
				return fc;
        	}
        } else if (this.getUsername()!=null && !"".equals(this.getUsername()) && "Basic".equals(this.getAuthType())) {//$NON-NLS-1$ //$NON-NLS-2$
        	//Basic authentication, no login cookies
        	if (isDebug) log.debug("No cookies"); //$NON-NLS-1$
        	// Basic auth takes no cookies here, though a stored external session can still add a
        	// Cookie header later.
        	cookies = null;
        } else if (this.getUsername()!=null && !"".equals(this.getUsername()) && getRdata()!=null) {//$NON-NLS-1$
        	//Otherwise cookies should be part of the request header
        	if (isDebug) log.debug("Using cookies from client request header"); //$NON-NLS-1$
        	// Any other non-empty username with request data forwards the client's own Cookie
        	// header unchanged.
        	cookies = getRdata().getRequest().getHeader("Cookie"); //$NON-NLS-1$
        } else if (cookie !=null) {
        	if (isDebug) log.debug("Using cookies from client request header, already extracted"); //$NON-NLS-1$
        	// Also reached when the username is empty, so a caller of the seven-argument
        	// constructor sends exactly the cookie it passed.
        	cookies = cookie;
        }
       
		// With no template stream, nothing is sent and the JSON carries only the template error
		// message.
		InputStream input = spaceTemplate.getInputStream();
		if (input==null) {
			response.put("error", Messages.getString(MessageKeys.IMPORT_TEMPLATE_ERROR_ID, locale));
			fc.setFeed(response.toString().getBytes());
			if (isTrace) log.trace("Exit SpaceTemplateImporter.doImport()"); //$NON-NLS-1$
			return fc;
		}
		// The whole multipart body is buffered in memory; closing a ByteArrayOutputStream has no
		// effect, so toByteArray still works when sending.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			fillStream(body, input);
		} catch (IOException e) {
			log.error(e);
			response.put("error", Messages.getString(MessageKeys.IMPORT_TEMPLATE_ERROR_ID, locale));
			fc.setFeed(response.toString().getBytes());
			if (isTrace) log.trace("Exit SpaceTemplateImporter.doImport()"); //$NON-NLS-1$
			return fc;
		} finally {
			try {
				body.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
		HttpClient httpClient;
		// Without RequestData a default HttpClient is used.
		if (getRdata()==null) {
			httpClient = new HttpClient();
		} else {
			httpClient = new HttpClient(getRdata());
		}
		try {
			Locale loc = locale;
			String separator = "?"; //$NON-NLS-1$
			boolean first = true;
			if (getImportServiceUrl().contains("?")) //$NON-NLS-1$
				separator = "&"; //$NON-NLS-1$
			String url = getImportServiceUrl();
			if (title != null) {
				if (first) {
					url+=separator;
				} else {
					url+="&"; //$NON-NLS-1$
				}
				// URLEncoder turns spaces into "+", which are then rewritten as "%20"; a literal
				// plus is already encoded as %2B and is not touched.
				url += "title=" + URLEncoder.encode(title, "UTF-8").replaceAll("\\+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				first = false;
			}
			if (description != null) {
				if (first) {
					url+=separator;
				} else {
					url+="&"; //$NON-NLS-1$
				}
				url += "description=" + URLEncoder.encode(description, "UTF-8").replaceAll("\\+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				first = false;
			}
			// The locale language is sent only together with a title or description.
			if ((title!=null || description!=null) && loc!=null) {
				if (first) {
					url+=separator;
				} else {
					url+="&"; //$NON-NLS-1$
				}
				url +=  "locale=" + loc.getLanguage(); //$NON-NLS-1$
				first = false;
			}
			httpClient.setUrl(url);
			
			httpClient.setMethod("POST"); //$NON-NLS-1$
			httpClient.setRequestHeader("Accept-Language", getAcceptLanguage()); //$NON-NLS-1$
			// Host plus any explicit port keys the ExternalSessionStore lookups below.
			String domain = extractDomainName(url);
			String username = getUsername();
			if (cookies != null) {
				if (isDebug) log.debug("Found cookies, processing"); //$NON-NLS-1$
				// The chosen cookies pass through the session store for this domain and user
				// before being sent.
				String proxyCookie = ExternalSessionStore.processProxyCookie(domain, username, cookies);
				if (isDebug) log.debug("Processed cookie"); //$NON-NLS-1$
				httpClient.setRequestHeader("Cookie", proxyCookie);//$NON-NLS-1$
			}
			// A non-empty stored session for this domain and user replaces the Cookie header set
			// above and clears the client cookie and SSO token.
			String externalCookies = ExternalSessionStore.get(domain, getUsername());
			if (!"".equals(externalCookies)) { //$NON-NLS-1$
				if (isDebug) log.debug("Found external cookie"); //$NON-NLS-1$
				//An external session exists for this domain and user
				httpClient.setRequestHeader("Cookie", externalCookies);//$NON-NLS-1$	
				httpClient.setCookie(null);
				httpClient.setSSOToken(null);
			}
			
			httpClient.setRequestHeader("Content-Type", //$NON-NLS-1$
					"multipart/form-data;boundary=" + getBoundaryString()); //$NON-NLS-1$
			
			httpClient.send(new ByteArrayInputStream(body.toByteArray()));
			
			// The service's status is recorded even when it is not a success; if the reply then
			// fails to parse, the catch blocks overwrite it with 500.
			response.put("status", httpClient.getStatus()); //$NON-NLS-1$
			response.put("statusText", httpClient.getStatusText()); //$NON-NLS-1$
			
			// These headers keep the service's real status even when the JSON status later becomes
			// 500.
			fc.addHeader("status", String.valueOf(httpClient.getStatus())); //$NON-NLS-1$
			fc.addHeader("statusText", httpClient.getStatusText()); //$NON-NLS-1$
			
			StringWriter writer = new StringWriter();
			httpClient.writeTo(writer);

			String responseText = writer.toString();

			// A reply that is not a feed, or a feed with no entries, throws here and is reported
			// through the generic catch.
			Parser parser = new Abdera().getParser();
			Document<Feed> doc = parser.parse(new StringReader(responseText));
			org.apache.abdera.model.Entry resultEntry = doc.getRoot().getEntries().get(0);
			
			String spaceId = resultEntry.getId().toString();
			response.put("spaceId", spaceId); //$NON-NLS-1$
			response.put("responseText", "Created"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (HttpClientException hce) {
			log.error(hce);
			response.put("status", 500); //$NON-NLS-1$
			response.put("error", Messages.getString(MessageKeys.IMPORTER_NETWORK_ERROR_ID, locale)); //$NON-NLS-1$
		}
		catch (Exception e) {
			log.error(e);
			response.put("status", 500); //$NON-NLS-1$
			response.put("error", Messages.getString(MessageKeys.COLLECTION_IMPORT_SERVICE_ERROR_ID, locale)); //$NON-NLS-1$
		} 
		finally{
			httpClient.close();
		}
		fc.setFeed(response.toString().getBytes());
		if (isTrace) log.trace("Exit SpaceTemplateImporter.doImport()"); //$NON-NLS-1$
		return fc;
	}
	
	/**
	 * Writes a single part named "zip" with the template's file name and type application/zip,
	 * copies the stream in 4096-byte chunks, and ends with the closing delimiter; the stream is
	 * not closed here.
	 */
	private void fillStream(ByteArrayOutputStream body, InputStream input) 
			throws IOException {
		// Each delimiter line is "--" plus the boundary, and the final one adds a trailing "--".
		String boundary = "--" + this.getBoundaryString(); //$NON-NLS-1$
		
		body.write(boundary.getBytes());
		body.write("\r\n".getBytes()); //$NON-NLS-1$
		body.write(("Content-Disposition: form-data; name=\"zip\"; filename=\""+getSpaceTemplate().getFileName()+"\"").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
		body.write("\r\n".getBytes()); //$NON-NLS-1$
		body.write("Content-Type: application/zip".getBytes()); //$NON-NLS-1$
		body.write("\r\n".getBytes()); //$NON-NLS-1$
		// The empty line separates the part headers from the zip bytes.
		body.write("\r\n".getBytes()); //$NON-NLS-1$
		
		byte[] buf = new byte[4096];
		int len = 0;
		
		while ((len=input.read(buf))!=-1) {
			body.write(buf, 0, len);
		}
		
		// This CRLF belongs to the closing delimiter, not to the zip data.
		body.write("\r\n".getBytes()); //$NON-NLS-1$
		body.write((boundary + "--").getBytes()); //$NON-NLS-1$
	}

	public String getBoundaryString() {
		return boundaryString;
	}

	public void setBoundaryString(String boundaryString) {
		this.boundaryString = boundaryString;
	}

	public String getImportServiceUrl() {
		return importServiceUrl;
	}

	public void setImportServiceUrl(String importServiceUrl) {
		this.importServiceUrl = importServiceUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public SpaceTemplate getSpaceTemplate() {
		return spaceTemplate;
	}

	public void setSpaceTemplate(SpaceTemplate spaceTemplate) {
		this.spaceTemplate = spaceTemplate;
	}

	public RequestData getRdata() {
		return rdata;
	}

	public void setRdata(RequestData rdata) {
		this.rdata = rdata;
	}

	public Entry getEntry() {
		return entry;
	}

	public void setEntry(Entry entry) {
		this.entry = entry;
	}

	public String getAcceptLanguage() {
		return acceptLanguage;
	}

	public void setAcceptLanguage(String acceptLanguage) {
		this.acceptLanguage = acceptLanguage;
	}

	private String extractDomainName(String urlString) {
    	try {
    		URL url = new URL(urlString);
    		String port = (url.getPort()!=-1) ? ":" + Integer.toString(url.getPort()) : "";
    		return url.getHost() + port;
    	} catch (MalformedURLException e) {}
    	return urlString;
	}
}
