/*
 * Sends an entry document to a remote hub over HTTP or HTTPS and returns the hub's reply as text.
 * loginMashupHub opens the connection through getURLConnection, which calls configSSL for https
 * URLs. It then posts the UTF-8 bytes of the XML, with the user name and password carried as
 * request headers. Every failure, whatever its type, becomes the same "0#"-prefixed localized
 * message instead of an exception, so callers tell success from failure by that prefix.
 */
package com.ibm.mashuphub.tools;

import com.ibm.mashuphub.core.runtime.PlatformObjects;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteHubConnectionHelper {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Sample Works\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Works 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Works.\n\n";
	}

	private static final Log log = LogFactory
			.getLog(RemoteHubConnectionHelper.class);

	/**
	 * Debug and error flags are read once when the class loads, so a later change of log level
	 * does not affect which messages are built.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	private static boolean isError = log.isErrorEnabled();

	/**
	 * Posts the entry XML to the remote hub with the given credentials.
	 * 
	 * @return the response of the remote hub, or "0#" followed by an error
	 *         message if the connection failed
	 * @throws IOException
	 */
	public String loginMashupHub(String url, String username, String password,String entryXML) throws IOException {
		new HashMap<>();
		HttpURLConnection connection = null;
		
		String importEntryResult = null;
		if (importEntryResult == null) {
			DataOutputStream output = null;
			ByteArrayOutputStream data = null;
			BufferedInputStream input = null;
			try {
				// Opening the connection is inside the try, so a malformed URL or a
				// RuntimeException from configSSL leaves connection null and lands in the first
				// catch branch.
				connection = getURLConnection(url);
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				// Redirects are not followed, so a 3xx status is answered with the body of that
				// reply rather than the target page.
				connection.setInstanceFollowRedirects(false);

				connection.setRequestProperty("Content-Type",
						"application/octet-stream");

				// The length counts UTF-8 bytes, not characters: a 10-character XML with one
				// two-byte character sends Content-Length 11, matching the bytes written below.
				connection.setRequestProperty("Content-Length",
						"" + Integer.toString(entryXML.getBytes("UTF-8").length));
				connection.setRequestProperty("Locale", PlatformObjects.getLocale().toString());	
				connection.addRequestProperty("mashup_username", username);
				connection.addRequestProperty("mashup_password", password);
				
				output = new DataOutputStream(connection.getOutputStream());
				byte[] entryByteArr = entryXML.getBytes("UTF-8");
				output.write(entryByteArr);
				if(isDebug)
					log.debug("Successfully connected to the remote hub url :: "+ url);
				output.flush();
				// Reading the response code sends the request and waits for the status; for a
				// status of 400 or more, getInputStream then throws an IOException
				// (FileNotFoundException for 404 and 410), which the catch turns into the failure
				// result.
				connection.getResponseCode();
				
				importEntryResult = Streams.asString(connection.getInputStream(), "UTF-8");

				connection.disconnect();
			} catch (Exception ex) {
				// Every branch yields the same result, "0#" plus the localized connection-failure
				// message; the branches differ only in the logged text.
				if (connection == null) {
					importEntryResult = new String("0#");
					importEntryResult = importEntryResult
							+ ImportExportUtil
									.getNLSString("CDHUB1603E.catalogFederation.remote.connection.failure");
					if(isError)
						log.error("Error in esatblishing the connection with the url ::: "+ url + "::: reason = "+ ex.getLocalizedMessage());
				} else {
					if (ex instanceof ConnectException) {
						importEntryResult = new String("0#");
						importEntryResult = importEntryResult
								+ ImportExportUtil
										.getNLSString("CDHUB1603E.catalogFederation.remote.connection.failure");
						if(isError)
							log.error("Error in esatblishing the connection with the url ::: "+ url + "::: reason = "+ ex.getLocalizedMessage());
					} else if (ex instanceof SocketException) {
						importEntryResult = new String("0#");
						importEntryResult = importEntryResult
								+ ImportExportUtil
										.getNLSString("CDHUB1603E.catalogFederation.remote.connection.failure");
						if(isError)
							log.error("Error in esatblishing the connection with the url ::: "+ url + "::: reason = "+ ex.getLocalizedMessage());						
					} else if (ex instanceof FileNotFoundException) {
						importEntryResult = new String("0#");
						importEntryResult = importEntryResult
								+ ImportExportUtil
										.getNLSString("CDHUB1603E.catalogFederation.remote.connection.failure");
						if(isError)
							log.error("Error in esatblishing the connection with the url ::: "+ url + "::: reason = "+ ex.getLocalizedMessage());						
					} else {						
						importEntryResult = new String("0#");
						importEntryResult = importEntryResult
								+ ImportExportUtil
										.getNLSString("CDHUB1603E.catalogFederation.remote.connection.failure");
						if(isError)
							log.error("Worst case :: Error in esatblishing the connection with the url ::: "+ url + "::: reason = "+ ex.getLocalizedMessage());						
					}
				}

			} finally {
				// The finally block runs on every path, so streams are closed and the connection
				// is disconnected even when an exception was caught.
				if (output != null)
					output.close();
				if (data != null)
					data.close();
				if (input != null)
					input.close();
				if (connection != null)
					connection.disconnect();
			}
		}
		if(isDebug)
			log.debug("Pushed entry's result :: "+ importEntryResult);
		return importEntryResult;
	}

	private HttpURLConnection getURLConnection(String urlString)
			throws IOException {
		// A string without a known protocol makes new URL throw MalformedURLException, an
		// IOException, before any setting is applied.
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// check for SSL
		if (connection instanceof HttpsURLConnection) {
			configSSL((HttpsURLConnection) connection);
		}
		
		// Caching is switched off both as the default for later URL connections and for this one,
		// so each post reaches the hub.
		connection.setDefaultUseCaches(false);
		connection.setUseCaches(false);
		// The read timeout is 100000 ms, that is 100 seconds waiting for data; no connect timeout
		// is set here.
		connection.setReadTimeout(100000);		

		// The Date header uses the HTTP date form in GMT with a US locale, so day and month names
		// stay English whatever the server locale.
		SimpleDateFormat format = new SimpleDateFormat(
				"EEE, d MMM yyyy HH:mm:ss z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = format.format(new Date());
		connection.setRequestProperty("Date", date);

		return connection;
	}

	private void configSSL(HttpsURLConnection httpsConnection) {
		try {
			// Initializing with nulls makes the context use the installed default key managers,
			// trust managers and random source; the factory is set on this connection only.
			SSLContext ctx = SSLContext.getInstance("SSL");
			// default trust managers validate the server certificate
			ctx.init(null, null, null);
			SSLSocketFactory sf = ctx.getSocketFactory();
			httpsConnection.setSSLSocketFactory(sf);
		} catch (NoSuchAlgorithmException e) {
			if(isError)
				log.error(e);
			// Both checked exceptions are wrapped in RuntimeException, which the catch-all in
			// loginMashupHub turns into the "0#" failure result.
			throw new RuntimeException(e);
		} catch (KeyManagementException e) {
			if(isError)
			
			log.error(e);
			throw new RuntimeException(e);
		}
	}
}
