package com.ibm.mashuphub.helper.tdi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The TDI server whose MIS Atom feeds (http://hostname:port/MIS/atom/...) the LDAP, Domino, SAP
 * and TDI feeds read. The server runs outside the hub; the system properties tdi.hostname and
 * tdi.port say where (port 0: none).
 */
public class TDIHelper {

	private static final Log log = LogFactory.getLog(TDIHelper.class);

	public static String hostname = System.getProperty("tdi.hostname", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
	public static int port = Integer.getInteger("tdi.port", 0).intValue(); //$NON-NLS-1$

	/**
	 * Locates the TDI server; it is started outside the hub.
	 */
	public static void launchTDI(Locale locale) {
		if (!testTDI()) {
			log.warn("No TDI server answers at " + hostname + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The hub holds no TDI server of its own to stop.
	 */
	public static void stopTDI() {
		log.info("The TDI server at " + hostname + ":" + port + " runs outside the hub."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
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
}
