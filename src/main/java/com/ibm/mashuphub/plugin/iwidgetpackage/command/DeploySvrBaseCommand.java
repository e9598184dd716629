/*
 * Base for the deploy-service commands. invoke gathers cookies, opens the package stream, and lets
 * the subclass write the multipart body through fillStream. It then POSTs the body to the deploy
 * service URL and returns a FeedContent whose feed is a JSON object with status, statusText,
 * responseText or error. postAction then receives the cleaned response text and may push the next
 * command onto the shared stack, so a chain of requests runs as the caller pops that stack.
 * Subclasses differ in the form fields they write and in whether they override postAction.
 */
package com.ibm.mashuphub.plugin.iwidgetpackage.command;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.controller.ExternalSessionStore;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.iwidgetpackage.IWidgetDeployer;
import com.ibm.mashuphub.plugin.iwidgetpackage.IWidgetPackage;
import com.ibm.mashuphub.plugin.iwidgets.utils.IWidgetMessages;
import com.ibm.mashuphub.plugin.spacetemplate.utils.LoginHelper;
import com.ibm.mashuphub.util.HttpClient;
import com.ibm.mashuphub.util.HttpClientException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DeploySvrBaseCommand {
	
	private static Log log = LogFactory.getLog(DeploySvrBaseCommand.class);

	/**
	 * Log levels are read once when the class loads, so later level changes do not affect these
	 * flags.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	private static boolean isTrace = log.isTraceEnabled();

	protected abstract void fillStream(ByteArrayOutputStream body, IWidgetDeployer deployer, InputStream input) throws IOException;
	
	/**
	 * The default does nothing, so a command that does not override it queues no follow-up.
	 */
	protected void postAction(IWidgetDeployer deployer, String responseText, Stack<DeploySvrBaseCommand> queue, JSONObject response) {
	}
	
	public FeedContent invoke(IWidgetDeployer deployer, Stack<DeploySvrBaseCommand> queue) {
		if (isTrace)
			log.trace("Enter DeploySvrBaseCommand.invoke()");

		// The feed starts empty as text/html, and each return path fills it with the serialized
		// JSON response.
		FeedContent fc = new FeedContent(null, "text/html", 0);

		JSONObject response = new JSONObject();

		// With a non-empty username, Form auth logs in and uses the returned cookies, and Basic
		// auth sends none. Every other case, including an empty username, forwards the client's
		// Cookie header.
		String cookies = null;
		if (deployer.getUsername() != null && !"".equals(deployer.getUsername()) && "Form".equals(deployer.getAuthType())) {
			if (isDebug)
				log.debug("Using MashupMakerLogin to login to " + deployer.getDeployServiceUrl());
			LoginHelper mashupMakerLogin = new LoginHelper();
			try {
				cookies = mashupMakerLogin.login(deployer.getDeployServiceUrl(), deployer.getUsername(), deployer.getPassword());
			} catch (IOException e) {
				if (isDebug)
					log.debug("IOException occured", e);
				cookies = null;
			}
			// A failed Form login, by exception or null result, returns status 403 before the
			// package is opened or anything is posted.
			if (cookies == null) {
				response.put("status", 403);
				response.put("statusText", "Forbidden");
				fc.setFeed(response.toString().getBytes());
				// null cookies, exit
				if (isTrace)
					log.trace("Exit DeploySvrBaseCommand.invoke()");
				return fc;
			}
		} else if (deployer.getUsername() != null && !"".equals(deployer.getUsername()) && "Basic".equals(deployer.getAuthType())) {
			if (isDebug)
				log.debug("No cookies");
			cookies = null;
		} else {
			if (isDebug)
				log.debug("Using cookies from client request header");
			// use user logged in status to detect the call
			cookies = deployer.getRdata().getRequest().getHeader("Cookie");
		}

		IWidgetPackage iwdget = new IWidgetPackage(deployer.getRdata(), deployer.getEntry());
		InputStream input = iwdget.getInputStream();
		// A missing package stream records an error and returns at once without posting.
		if (input == null) {
			response.put("error", IWidgetMessages.getString("CDHWI0191E", deployer.getRdata().getLocale()));
			fc.setFeed(response.toString().getBytes());
			if (isTrace)
				log.trace("Exit DeploySvrBaseCommand.invoke()");
			return fc;
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();

		try {

			// If fillStream throws, the error is recorded and execution still continues to the
			// POST with whatever bytes were written.
			fillStream(body, deployer, input);
			
		} catch (IOException e) {

			log.error(e);
			response.put("error", IWidgetMessages.getString("CDHWI0191E", deployer.getRdata().getLocale()));

		} finally {

			try {
				// Closing a ByteArrayOutputStream has no effect, so body.toByteArray() below still
				// returns the written bytes.
				body.close();
			} catch (IOException e) {
				log.error(e);
			}

		}

		HttpClient httpClient = new HttpClient(deployer.getRdata());
		try {
			httpClient.setUrl(deployer.getDeployServiceUrl());
			httpClient.setMethod("POST");
			httpClient.setRequestHeader("Accept-Language", deployer.getAcceptLanguage());
			
			// use external session store cookie
			String domain = extractDomainName(deployer.getDeployServiceUrl());
			String username = deployer.getUsername();

			if (cookies != null) {
				if (isDebug)
					log.debug("Found cookies, processing");
				String proxyCookie = ExternalSessionStore.processProxyCookie(domain, username, cookies);
				if (isDebug)
					log.debug("Processed cookie");
				httpClient.setRequestHeader("Cookie", proxyCookie);
			}
			
			// add cached cookie
			String externalCookies = ExternalSessionStore.get(domain, username);
			// A non-empty cached cookie is set as the Cookie header after the processed one, and
			// the client's cookie and SSO token are set to null.
			if (!"".equals(externalCookies)) {
				if (isDebug)
					log.debug("Found external cookie");
				httpClient.setRequestHeader("Cookie", externalCookies);
				
				// reset cookies and ssotoken
				httpClient.setCookie(null);
				httpClient.setSSOToken(null);
			}
			
			// add multipart/form-data
			httpClient.setRequestHeader("Content-Type", "multipart/form-data;boundary=" + deployer.getBoundaryString());

			httpClient.send(new ByteArrayInputStream(body.toByteArray()));

			// These are the HTTP values, but postAction may overwrite status.
			response.put("status", httpClient.getStatus());
			response.put("statusText", httpClient.getStatusText());
			StringWriter writer = new StringWriter();
			httpClient.writeTo(writer);

			String responseText = writer.toString();

			// remove <html><body><textarea>... </textarea></body></html>
			if (responseText.startsWith("<html><body><textarea>")) {
				responseText = responseText.substring("<html><body><textarea>".length());
			}
			if (responseText.endsWith("</textarea></body></html>")) {
				responseText = responseText.substring(0, responseText.length() - "</textarea></body></html>".length());
			}
			response.put("responseText", responseText);
			
			postAction(deployer, responseText, queue, response);

		} catch (HttpClientException e) {
			// When the exchange throws before postAction, no follow-up is pushed and the error key
			// is added to the response.
			response.put("error", IWidgetMessages.getString("CDHWI0190E", deployer.getRdata().getLocale()));
		} finally {
			httpClient.close();
		}

		fc.setFeed(response.toString().getBytes());

		if (isTrace)
			log.trace("Exit DeploySvrBaseCommand.invoke()");
		return fc;
	}

	private String extractDomainName(String urlString) {
		try {
			URL url = new URL(urlString);
			String port = (url.getPort() != -1) ? ":" + Integer.toString(url.getPort()) : "";
			return url.getHost() + port;
		} catch (MalformedURLException e) {
			return urlString;
		}
	}

}
