package com.ibm.mashuphub.helper.tdi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The TDI server whose MIS Atom feeds (http://hostname:port/MIS/atom/...) the LDAP, Domino, SAP
 * and TDI feeds read. The system properties tdi.hostname and tdi.port say where it answers (port 0:
 * none), and tdi.command is the command (split at blanks) that starts it; the hub stops the server
 * it started.
 */
public class TDIHelper {

	private static final Log log = LogFactory.getLog(TDIHelper.class);

	public static String hostname = System.getProperty("tdi.hostname", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
	public static int port = Integer.getInteger("tdi.port", 0).intValue(); //$NON-NLS-1$
	public static String command = System.getProperty("tdi.command"); //$NON-NLS-1$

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
}
