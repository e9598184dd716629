/*
 * Performs a servlet form login and returns the collected session cookies as one Cookie header
 * value. login makes up to three requests with redirects turned off: a GET on the given URL, a GET
 * on its Location redirect if there is one, and a POST of j_username and j_password to
 * j_security_check in the directory of the last URL. Set-Cookie values from every response build
 * up in one map, and later values overwrite earlier ones with the same name. A 302 whose Location
 * contains "bootstrap" counts as a failed login and returns null. getURLConnection gives each
 * request a new connection with caching off, a read timeout and a Date header.
 */
package com.ibm.mashuphub.plugin.spacetemplate.utils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginHelper {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Exemplar Software\nPackage: com.ibm.mashuphub\n(C) Copyright Exemplar Software 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Exemplar Software.\n\n";
	}

	private static Log log = LogFactory.getLog(LoginHelper.class);
	
	/**
	 * Log levels are read once at class load.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	private static boolean isTrace = log.isTraceEnabled();
	
	public String login(String url, String username, String password) throws IOException {
		if (isTrace) log.trace("Enter LoginHelper.login()"); //$NON-NLS-1$
		Map<String, String> cookies = new HashMap<String, String>();
		HttpURLConnection connection = null;
		String location = null;
		try {
			connection = getURLConnection(url);
			connection.setRequestMethod("GET"); //$NON-NLS-1$
			// Redirects are turned off so the Location header can be read and cookies from the
			// redirecting response itself are kept.
			connection.setInstanceFollowRedirects(false);
			if (isDebug) log.debug("Extract cookies from login form connection"); //$NON-NLS-1$
			extractCookie(connection, cookies);
			
			location = connection.getHeaderField("Location"); //$NON-NLS-1$
			if (isDebug) log.debug("Location header: "+location); //$NON-NLS-1$
		} finally {
			if (connection!=null)
				connection.disconnect();
		}
		
		try {
			// The second GET runs only when the first response redirected.
			if (location!=null) {
				connection = getURLConnection(location);
				connection.setRequestMethod("GET"); //$NON-NLS-1$
				connection.setInstanceFollowRedirects(false);
				if (isDebug) log.debug("Extract cookies from login page connection"); //$NON-NLS-1$
				extractCookie(connection, cookies);
			}
		} finally {
			if (connection!=null)
				connection.disconnect();
		}
		
		
		try {
			//Just trim last portion of url
			String login_url = location != null ? location : url;
			int index = login_url.lastIndexOf('/');
			login_url = login_url.substring(0, index); 
			if (isDebug) log.debug("Login url: "+login_url); //$NON-NLS-1$
			connection = getURLConnection(login_url+"/j_security_check"); //$NON-NLS-1$
			connection.setRequestMethod("POST"); //$NON-NLS-1$
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$
			// Cookies from the GETs are sent so the login is tied to the session they started.
			String cookieString = toCookieString(cookies);
			if (isDebug) log.debug("Sending cookies to login url"); //$NON-NLS-1$
			if (isDebug) log.debug("With j_username: "+username); //$NON-NLS-1$
			connection.setRequestProperty("Cookie", cookieString); //$NON-NLS-1$
			
			// The form body is written URL-encoded in UTF-8.
			PrintWriter output = new PrintWriter(new OutputStreamWriter(connection.getOutputStream()));
			output.print("j_username="); //$NON-NLS-1$
			output.print(username == null ? null : URLEncoder.encode(username, "UTF-8")); //$NON-NLS-1$
			output.print("&"); //$NON-NLS-1$
			output.print("j_password="); //$NON-NLS-1$
			output.print(password == null ? null : URLEncoder.encode(password, "UTF-8")); //$NON-NLS-1$
			output.flush();
			
			// Reading the response code sends the request and waits for the reply.
			int status = connection.getResponseCode();
			location = connection.getHeaderField("Location"); //$NON-NLS-1$
			
			if (isDebug) log.debug("Response code: "+status); //$NON-NLS-1$
			if (isDebug) log.debug("Location header: "+location); //$NON-NLS-1$
			
			if (isDebug) log.debug("Extract cookies after login attempt"); //$NON-NLS-1$
			// Cookies set by the login response, such as a new session id, overwrite earlier ones
			// with the same name.
			extractCookie(connection, cookies);
			
			connection.disconnect();
			
			if (status == 302 && location.indexOf("bootstrap")!=-1) { //$NON-NLS-1$
				//If redirected to bootstrap, login was invalid
				if (isTrace) log.trace("Exit LoginHelper.login()"); //$NON-NLS-1$
				return null;
			}
			if (isTrace) log.trace("Exit LoginHelper.login()"); //$NON-NLS-1$
			// Any other outcome returns the cookies, or an empty string, not null, if none were
			// collected.
			return toCookieString(cookies);
		} finally {
			if (connection!=null)
				connection.disconnect();
		}
	}
	
	/**
	 * Joins entries as "name=value" separated by ";" with no spaces and drops the trailing ";",
	 * e.g. A=1 and B=2 give "A=1;B=2"; HashMap iteration order decides the order.
	 */
	private String toCookieString(Map<String, String> cookies) {
		StringWriter sw = new StringWriter();
		
		for (String name: cookies.keySet()) {
			sw.write(name);
			sw.write("="); //$NON-NLS-1$
			sw.write(cookies.get(name));
			sw.write(";"); //$NON-NLS-1$
		}
		
		String result = sw.toString();
		if (result.endsWith(";")) { //$NON-NLS-1$
			result = result.substring(0, result.length()-1);
		}
		return result;
	}

	/**
	 * Keeps only the text before the first ';' of each Set-Cookie value, so attributes such as
	 * Path are dropped; values with no '=' are skipped. For example, "JSESSIONID=abc; Path=/"
	 * stores JSESSIONID as "abc".
	 */
	private void extractCookie(HttpURLConnection connection, Map<String, String> cookies) {
		if (isTrace) log.trace("Enter MashupMakerLogin.extractCookie()"); //$NON-NLS-1$

		Map<String, List<String>> headers = connection.getHeaderFields();

		List<String> setCookies = headers.get("Set-Cookie"); //$NON-NLS-1$

		if (setCookies != null) {

			if (isDebug) log.debug("Set-Cookie header found"); //$NON-NLS-1$

			for (String cookie : setCookies) {

				if (cookie.indexOf("=") != -1) { //$NON-NLS-1$

					cookie = cookie.indexOf(";") != -1 ? cookie.substring(0, cookie.indexOf(";")) : cookie; //$NON-NLS-1$ //$NON-NLS-2$

					int index = cookie.indexOf('=');
					if (index!=-1) {
						String cookieName = cookie.substring(0,index);
						String cookieValue = cookie.substring(index+1);
						if (isDebug) log.debug("Extracted cookie: "+cookieName); //$NON-NLS-1$
						cookies.put(cookieName, cookieValue);
					}
				}
			}
		}
		if (isTrace) log.trace("Exit MashupMakerLogin.extractCookie()"); //$NON-NLS-1$
	}

	private HttpURLConnection getURLConnection(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		if (connection instanceof HttpsURLConnection) {
			configSSL((HttpsURLConnection) connection);
		}
		connection.setDefaultUseCaches(false);
		connection.setUseCaches(false);
		// Only a read timeout of 100000 ms is set; no connect timeout is set.
		connection.setReadTimeout(100000);//100 seconds
		
		
		// HTTP-style date in GMT, formatted with the US locale so day and month names are English
		// whatever the default locale is.
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US); //$NON-NLS-1$
		format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		String date = format.format(new Date());
		
		connection.setRequestProperty("Date", date); //$NON-NLS-1$

		return connection;
	}
	
	/**
	 * Applies the JVM-wide default hostname verifier and SSL socket factory to this connection.
	 */
	private void configSSL(HttpsURLConnection httpsConnection) {
        // Set the hostName hostnameVerifier
        httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        httpsConnection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
	}
}
