/*
 * Deploys an entry's iWidget to the deploy service named by the request and answers with a JSON
 * object in a text/html feed. It gets session cookies either by logging in with the request's user
 * name and password or by passing on the caller's Cookie header. It then builds a multipart form
 * body in memory, with an optional category field followed by the widget zip, and POSTs it.
 * Failures are put into the JSON answer rather than thrown: status 403 for a failed login, or an
 * "error" message for a missing or unreadable package or a failed send.
 */
package com.ibm.mashuphub.plugin.iwidgets;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.util.HttpClient;
import com.ibm.mashuphub.util.HttpClientException;
import com.ibm.mashuphub.plugin.iwidgets.utils.IWidgetMessages;
import com.ibm.mashuphub.plugin.spacetemplate.utils.LoginHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IWidgetDeployer {
	
	static final  java.lang.String copyright() { 
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; 
	}
	private static Log log = LogFactory.getLog(IWidgetDeployer.class);
	public static String DEPLOY_SERVICE_URL = "deploy_service_url";
	private String category;
	private String deployServiceUrl;
	private String username;
	private String password;
	
	private IWidget iwidget;
	private RequestData rdata;
	private Entry entry;
	
	/**
	 * Reads the parameters once; any that is absent stays null.
	 */
	public IWidgetDeployer(RequestData rdata, Entry entry) {
		this.rdata = rdata;
		this.entry = entry;
		this.deployServiceUrl = rdata.getParameter(DEPLOY_SERVICE_URL);
		this.username = rdata.getParameter("username");
		this.password = rdata.getParameter("password");
		this.category = rdata.getParameter("category");
		this.iwidget = new IWidget(rdata, entry);
	}

	public boolean isPackage() {
		return iwidget.isPackage();
	}
	
	public FeedContent deploy() {
		FeedContent fc = new FeedContent(null,
				"text/html", 0);
		JSONObject response = new JSONObject();
		String cookies = "";
		// log in to the deploy service when a user name is given, otherwise reuse the request cookies
		if (username != null && !"".equals(username)) {
			LoginHelper mashupMakerLogin = new LoginHelper();

			try {
				cookies = mashupMakerLogin.login(deployServiceUrl,
						username, password);
			} catch (IOException e) {
				// An IOException counts as a failed login, the same as a null from login.
				cookies = null;
			}
			if (cookies == null) { // login failed
				response.put("status", 403);
				response.put("statusText", "Forbidden");
				fc.setFeed(response.toString().getBytes());
				return fc;
			}
		} else {
			// With no user name, the caller's own Cookie header is sent on instead.
			cookies = rdata.getRequest().getHeader("Cookie");
		}
		
		// Prepare the form data
		String boundaryString = "------------------------7d01ecf406a6--";
		// Each part starts with "--" plus the boundary declared in the Content-Type header below,
		// and the body ends with that delimiter plus "--". For a declared boundary X, parts start
		// "--X" and the body ends "--X--".
		String boundary = "--" + boundaryString + "";
		
		// A second IWidget over the same request and entry supplies the content stream, while the
		// part's file name is taken from the iwidget field.
		IWidget iwdget = new IWidget(rdata,entry);

		InputStream is = iwdget.getInputStream();

		// With no package content, no request is sent.
		if (is == null) {
			response.put("error", IWidgetMessages.getString("CDHWI0181E", rdata.getLocale()));
			fc.setFeed(response.toString().getBytes());
			return fc;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			// The category part is written only for a non-empty category.
			if (category != null && !"".equals(category)) {
				bos.write(boundary.getBytes());
				bos.write("\r\n".getBytes());
				bos.write("Content-Disposition: form-data; name=\"category\"".getBytes());
				bos.write("\r\n".getBytes());
				bos.write("\r\n".getBytes());
				bos.write(category.getBytes());
				bos.write("\r\n".getBytes());
			}
			bos.write(boundary.getBytes());
			bos.write("\r\n".getBytes());
			bos.write(("Content-Disposition: form-data; name=\"widget\"; filename=\""
									+ iwidget.getFileName() + "\"").getBytes());// content-disposition
			bos.write("\r\n".getBytes()); // line break
			bos.write(("Content-Type: application/zip").getBytes());
			bos.write("\r\n".getBytes()); // line break
			bos.write("\r\n".getBytes()); // line break
			byte[] buf = new byte[4096];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			bos.write("\r\n".getBytes());
			bos.write((boundary + "--").getBytes());
		} catch (IOException ioe) {
			log.error(ioe);
			response.put("error", IWidgetMessages.getString("CDHWI0181E", rdata.getLocale()));
			fc.setFeed(response.toString().getBytes());
			return fc;
		} finally {
			try {
				// Closing a ByteArrayOutputStream has no effect, so toByteArray still works below.
				bos.close();
			} catch (IOException ioe) {
				log.error(ioe);
			}
			try {
				is.close();
			} catch (IOException ioe) {
				log.error(ioe);
			}
		}
		HttpClient httpClient = new HttpClient(rdata);
		try {
			httpClient.setUrl(this.deployServiceUrl);
			httpClient.setMethod("POST");
			httpClient.setRequestHeader("Cookie", cookies);
			httpClient.setRequestHeader("Content-Type", "multipart/form-data;boundary="+boundaryString);
			httpClient.send(new ByteArrayInputStream(bos.toByteArray()));
			// Status and statusText are those of the deploy server, set only if send returns.
			response.put("status", httpClient.getStatus());
			response.put("statusText", httpClient.getStatusText());
			StringWriter responseText = new StringWriter();
			httpClient.writeTo(responseText);
			String text = responseText.toString();
			// Each end of the textarea wrapper is stripped separately, so
			// "<html><body><textarea>{...}</textarea></body></html>" gives "{...}".
			if (text.startsWith("<html><body><textarea>")) {
				text = text.substring("<html><body><textarea>".length());
			}
			if (text.endsWith("</textarea></body></html>")) {
				text = text.substring(0, text.length() - ("</textarea></body></html>").length());
			}
			response.put("responseText", text);
		} catch (HttpClientException e) {
			log.error(e);
			response.put("error", IWidgetMessages.getString("CDHWI0180E", rdata.getLocale()));
		} finally {
			// Closes the connection whether the send worked or not.
			httpClient.close();
		}
		fc.setFeed(response.toString().getBytes());
		return fc;
	}
}
