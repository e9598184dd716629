package com.ibm.mashuphub.helper.tdi;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.tdi.TDIAtomGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The TDI server whose MIS Atom feeds (http://hostname:port/MIS/atom/...) the LDAP, Domino, SAP
 * and TDI feeds read. The system properties tdi.hostname and tdi.port say where it answers (port 0:
 * none), and tdi.command is the command (split at blanks) that starts it; the hub stops the server
 * it started. The server describes the parameters of a feed type at
 * /MIS/atom/&lt;type&gt;/Feed?describe=true: an Atom feed with one MIS:parameter element (attributes
 * name, type, default, optional, displayname, helptext) a parameter, in their order.
 */
public class TDIHelper {

	private static final Log log = LogFactory.getLog(TDIHelper.class);

	public static String hostname = System.getProperty("tdi.hostname", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
	public static int port = Integer.getInteger("tdi.port", 0).intValue(); //$NON-NLS-1$
	public static String command = System.getProperty("tdi.command"); //$NON-NLS-1$

	/** the parameter type whose values are stored encrypted */
	public static final String TDI_PASSWORD_PARAMETERTYPE = "password"; //$NON-NLS-1$
	/** the namespace of the MIS elements of the server's feeds */
	public static final String MIS_NAMESPACE = "urn:mashuphub:tdi:mis"; //$NON-NLS-1$

	/** the TDI server that the hub started, or null */
	private static Process process;

	/**
	 * Starts the TDI server with tdi.command unless one answers already, and waits up to ten
	 * seconds for it to answer.
	 */
	public static synchronized void launchTDI(Locale locale) {
		if (testTDI()) {
			return;
		}
		if (command == null || command.trim().length() == 0) {
			log.warn("No TDI server answers at " + hostname + ":" + port + " and tdi.command names none to start"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		try {
			process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true) //$NON-NLS-1$
					.redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
			for (int i = 0; i < 50 && process.isAlive() && !testTDI(); i++) {
				Thread.sleep(200);
			}
		} catch (IOException e) {
			log.error("The TDI server could not be started: " + command, e); //$NON-NLS-1$
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Stops the TDI server that the hub started.
	 */
	public static synchronized void stopTDI() {
		if (process == null) {
			return;
		}
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		process = null;
	}

	/**
	 * @return true when the TDI server answers at hostname:port.
	 */
	public static boolean testTDI() {
		if (port <= 0) {
			return false;
		}
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(hostname, port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing to release
			}
		}
	}

	/**
	 * Replaces the entry's parameters by those the TDI server defines for the feed type.
	 * @throws HubException if the server gives no definitions or they cannot be stored.
	 */
	public static void setParameters(String feedType, Entry entry, RequestData rdata) throws HubException {
		launchTDI(rdata.getLocale());
		String url = "http://" + hostname + ":" + port + "/MIS/atom/" + feedType + "/Feed?describe=true"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String definitions = readUrl(url);
		if (definitions == null) {
			throw new HubException("The TDI server gave no parameters for the feed type " + feedType); //$NON-NLS-1$
		}
		NodeList list;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			list = factory.newDocumentBuilder().parse(new ByteArrayInputStream(definitions.getBytes(StandardCharsets.UTF_8)))
					.getElementsByTagNameNS(MIS_NAMESPACE, "parameter"); //$NON-NLS-1$
		} catch (Exception e) {
			throw new HubException("The parameters of the feed type " + feedType + " could not be read", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		entry.deleteAllParameters();
		for (int i = 0; i < list.getLength(); i++) {
			Element p = (Element) list.item(i);
			addParameter(entry, p.getAttribute("name"), p.getAttribute("type"), p.getAttribute("default"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					p.getAttribute("helptext"), "N", i, p.getAttribute("optional"), p.getAttribute("displayname")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/**
	 * Stores a parameter of the entry.
	 * @param prompt "Y" when the feed's URL may give its value
	 * @param optional "Y" when it may be left empty
	 * @throws HubException if it cannot be stored.
	 */
	public static void addParameter(Entry entry, String name, String type, String defaultValue, String helpText, String prompt,
			int order, String optional, String displayName) throws HubException {
		Parameter param = new Parameter();
		param.setType(type);
		param.setDefaultValue(defaultValue);
		param.setHelpText(helpText);
		param.setPrompt(prompt);
		param.setParameterOrder(order);
		param.setOptional(optional);
		param.setDisplayName(displayName);
		entry.addParameter(name, param);
	}

	/**
	 * @return the feed the TDI server makes for the entry and the request's parameters; without an
	 *         answer the feed is null.
	 */
	public static FeedContent generateFeed(RequestData rdata, Entry entry) {
		String atom = new TDIAtomGenerator().generateAtomFromTDI(rdata, entry);
		return new FeedContent(atom == null ? null : atom.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the text the URL answers, or null when it cannot be read.
	 */
	public static String readUrl(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			InputStream in = connection.getInputStream();
			try {
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			log.error("The TDI server could not be read: " + url, e); //$NON-NLS-1$
			return null;
		}
	}
}
