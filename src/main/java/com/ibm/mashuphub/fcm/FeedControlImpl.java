/*
 * Drives the feed control module over its management connection. Each operation builds a new
 * FCMModule, connects with the host, port, user name and password held in static fields, and works
 * on the Info20 domain or on the security or monitoring service. The first getInstance call fills
 * those fields, and every caller then shares them, so a setter or a later getInstance(host)
 * changes them for all. start, stop and restart run platform launcher scripts kept under the
 * application's WEB-INF/classes path, and deploy and undeploy pass the FCM sdk home to
 * DeploymentManager.
 */
package com.ibm.mashuphub.fcm;

import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.PBEHelper;
import com.sonoa.deployment.DeploymentManager;
import com.sonoa.management.PolicyStatistics;
import com.sonoa.management.Statistics;
import com.sonoa.tools.DataFilter;
import com.sonoa.tools.Domain;
import com.sonoa.tools.FCMModule;
import com.sonoa.tools.FCMStatus;
import com.sonoa.tools.MatchRuleData;
import com.sonoa.tools.SecurityService;
import com.sonoa.tools.SonoaClientException;
import com.sonoa.tools.StatisticsService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedControlImpl implements FeedControl {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Acme Ltd.\nPackage: com.ibm.mashuphub\n(C) Copyright Acme Ltd. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";
	}

	private static final Log log = LogFactory
			.getLog(com.ibm.mashuphub.fcm.FeedControlImpl.class);

	/**
	 * Read once when the class loads, so a later change of log level does not switch the debug
	 * messages on or off.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	/**
	 * Upper bound in milliseconds for the status polling in start, which runs after a fixed 40
	 * second sleep; with WAIT_INTERVAL at 10000 the loop makes at most 30 polls, 300 seconds in
	 * all.
	 */
	public static final int MAX_WAIT = 300000;

	public static final int WAIT_INTERVAL = 10000;
	/**
	 * A null or empty value makes status query localhost and makes start return without running a
	 * launcher.
	 */
	private static String fcmHost = null;

	private static String userName = "admin";
	/**
	 * Default credentials; readPassword or setPassword can replace the password, while the user
	 * name has no setter.
	 */
	private static String password = "secret";

	/**
	 * Kept when configuration gives a port of zero or less.
	 */
	private static int fcmMBeanPort = 1299;

	private static FeedControlImpl feedControl = null;

	private FeedControlImpl() {
	}

	/**
	 * The first call reads the host and the stored password from configuration. The port is
	 * taken from configuration only when positive, otherwise it stays 1299. Later calls return the
	 * same instance unchanged.
	 */
	public static FeedControl getInstance() {
		if (feedControl == null) {
			fcmHost = ConfigFileHelper.getFCMHost();
			readPassword();
			if (ConfigFileHelper.getFcmMBeanPort() > 0) {
				fcmMBeanPort = ConfigFileHelper.getFcmMBeanPort();
			}
			feedControl = new FeedControlImpl();
		}
		return (feedControl);
	}

	/**
	 * The first call uses the given host instead of the configured one; a later call keeps the
	 * instance and only replaces the shared host, which then applies to every caller.
	 */
	public static FeedControl getInstance(String host) {
		if (feedControl == null) {
			fcmHost = host;
			readPassword();
			if (ConfigFileHelper.getFcmMBeanPort() > 0) {
				fcmMBeanPort = ConfigFileHelper.getFcmMBeanPort();
			}
			feedControl = new FeedControlImpl();
		} else {
			feedControl.setHost(host);
		}
		return (feedControl);
	}

	/**
	 * The password stays the controller's default until fcm.password holds the one that
	 * FeedControlHelper.changePassword stored.
	 */
	private static void readPassword() {
		// A null or empty stored value keeps the current password, and a decryption failure is
		// logged and also keeps it.
		String stored = ConfigFileHelper.getFCMPassword();
		if (stored != null && stored.length() > 0) {
			try {
				password = PBEHelper.decrypt(stored);
			} catch (HubException e) {
				log.error("Could not read fcm.password", e);
			}
		}
	}

	/**
	 * Replaces the password used by every later connection of every caller. changePassword does
	 * not call this, so after changing the controller's password, later connections keep using the
	 * old one until it is set here.
	 */
	public void setPassword(String password) {
		FeedControlImpl.password = password;
	}

	public String getPassword() {
		return (password);
	}

	public void setHost(String fcmHost) {
		FeedControlImpl.fcmHost = fcmHost;
	}

	public String getHost() {
		return (fcmHost);
	}

	/**
	 * @return the fcmMBeanPort
	 */
	public static int getFcmMBeanPort() {
		return fcmMBeanPort;
	}

	/**
	 * @param fcmMBeanPort
	 *            the fcmMBeanPort to set
	 */
	public static void setFcmMBeanPort(int fcmMBeanPort) {
		FeedControlImpl.fcmMBeanPort = fcmMBeanPort;
	}

	/**
	 * Synchronized with start, stop, restart, deploy and undeploy, so it waits while start is
	 * sleeping or polling.
	 */
	public synchronized void init() throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			fcm.init();
		} catch (Exception e) {
			throw new FeedControlException(e);
		}
	}

	/**
	 * Every remote operation below follows this pattern: a new module and connection per call,
	 * then the Info20 domain. A SonoaClientException is wrapped as it is, and any other exception
	 * is wrapped with its message.
	 */
	public void addRateLimit(String feedId, int rateLimit)
			throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			domain.addRateLimit(feedId, rateLimit);
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}

	}

	public void removeRateLimit(String feedId) throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			domain.removeRateLimit(feedId);
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	public void updateRateLimit(String feedId, int rateLimit)
			throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			domain.updateRateLimit(feedId, rateLimit);
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	/**
	 * Changes the password on the controller through its security service; the password field used
	 * to connect stays as it was.
	 */
	public void changePassword(String newPassword) throws FeedControlException {

		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			SecurityService secService = fcm.getSecurityService();
			secService.changePassword(newPassword);
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	public void addElementFilter(String feedType, String elementName,
			String mask, boolean maskAllAttributes) throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			// feedType is matched case-sensitively, and an unknown or null type ends in a
			// FeedControlException carrying the message Not a supported feedType.
			if ("atom".equals(feedType)) {
				domain.addElementFilter(Domain.FeedType.atom, elementName,
						mask, maskAllAttributes);
			} else if ("rss".equals(feedType)) {
				domain.addElementFilter(Domain.FeedType.rss, elementName, mask,
						maskAllAttributes);
			} else if ("xml".equals(feedType)) {
				domain.addElementFilter(Domain.FeedType.xml, elementName, mask,
						maskAllAttributes);
			} else {
				throw new FeedControlException(
						"Not a supported feedType");
			}
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	public void deleteElementFilter(String filterId) throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			domain.deleteElementFilter(filterId);
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	public void deleteElementFilter(String feedType, String elementName)
			throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			// Uses the same case-sensitive type match as addElementFilter, unlike the removal by
			// filter id above, which needs no type.
			if ("atom".equals(feedType)) {
				domain
						.deleteElementFilter(Domain.FeedType.atom, elementName);
			} else if ("rss".equals(feedType)) {
				domain.deleteElementFilter(Domain.FeedType.rss, elementName);
			} else if ("xml".equals(feedType)) {
				domain.deleteElementFilter(Domain.FeedType.xml, elementName);
			} else {
				throw new FeedControlException(
						"Not a supported feedType");
			}
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	public void addGlobalFilter(String feedType, String searchString,
			String replaceString) throws FeedControlException {

		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			// Here feedType matches ignoring case, so ATOM works, and any other value, null
			// included, leaves the domain unchanged without an error.
			if (("atom").equalsIgnoreCase(feedType)) {
				domain.addGlobalFilter(Domain.FeedType.atom, searchString,
						replaceString);
			} else if (("rss").equalsIgnoreCase(feedType)) {
				domain.addGlobalFilter(Domain.FeedType.rss, searchString,
						replaceString);
			} else if (("xml").equalsIgnoreCase(feedType)) {
				domain.addGlobalFilter(Domain.FeedType.xml, searchString,
						replaceString);
			}

		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}

	}

	public void deleteGlobalFilter(String feedType, String searchString)
			throws FeedControlException {

		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			// Case-insensitive like addGlobalFilter; an unknown type removes nothing and raises
			// nothing.
			if (("atom").equalsIgnoreCase(feedType)) {
				domain.deleteGlobalFilter(Domain.FeedType.atom, searchString);
			} else if (("rss").equalsIgnoreCase(feedType)) {
				domain.deleteGlobalFilter(Domain.FeedType.rss, searchString);
			} else if (("xml").equalsIgnoreCase(feedType)) {
				domain.deleteGlobalFilter(Domain.FeedType.xml, searchString);
			}

		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}

	}

	public void addClientIPFilter(String clientIP, int mask, boolean allow)
			throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			domain.addClientIPFilter(clientIP, mask, allow);
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}

	}

	public void deleteClientIPFilter(String clientIP)
			throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			domain.deleteClientIPFilter(clientIP);
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	public List<DataFilter> getAllDataFilters() throws FeedControlException {

		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			ArrayList<DataFilter> filters = domain.getAllDataFilters();
			return (filters);
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	public List<MatchRuleData> getAllIPFilters() throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			return domain.getAllClientIPFilters();
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	public boolean isPolicyEnabled(String policyName)
			throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			return domain.isPolicyEnabled(policyName);
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	public void enableDisablePolicy(String policyName, boolean enable)
			throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			Domain domain = fcm.getConfigurationService().getDomain(
					"Info20");
			domain.enableDisablePolicy(policyName, enable);
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	/**
	 * Statistics come from the monitoring service rather than the Info20 domain, and feedid names
	 * the feed whose rate limit statistics are read.
	 */
	public Statistics getPolicyStatisticsForFeed(String feedid)
			throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			StatisticsService statService = fcm.getMontitorinService();
			return statService.getRateLimitStatisticsForAFeed(feedid);
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	public ArrayList<PolicyStatistics> getGlobalPolicyStatistics()
			throws FeedControlException {
		try {
			FCMModule fcm = new FCMModule();
			fcm.connect(fcmHost, fcmMBeanPort, userName, password);
			StatisticsService statService = fcm.getMontitorinService();
			return statService.getGlobalPolicyStatistics();
		} catch (SonoaClientException ce) {
			throw new FeedControlException(ce);
		} catch (Exception ex) {
			throw new FeedControlException(ex.getMessage(), ex);
		}
	}

	/**
	 * Sleeps at least 50 seconds whenever the controller is not running, and up to 350 seconds
	 * (40, then 30 polls of 10, then 10), all while holding the instance monitor. When the
	 * controller already runs, only init is called, and a failure is only logged.
	 */
	public synchronized void start() {
		int exitVal = 0;
		if (!status()) {
			if (isDebug) {
				log.debug("FCM not detected at FCM port, attempting to start.");
			}

			// Any os.name without WINDOWS in upper case selects the shell script.
			boolean isWindows = true;
			String launcher = "fcmstart.bat";
			if (System.getProperty("os.name").toUpperCase().indexOf(
					"WINDOWS") == -1) {
				isWindows = false;
				launcher = "fcmstart.sh";
			}
			// Checked after status, which falls back to localhost for an empty host, so an empty
			// host never leads to a launch attempt.
			if (fcmHost == null || fcmHost.trim().length() == 0) {
				return;
			}
			// A missing launcher skips the launch but not the waiting below.
			String fcmPath = ConfigFileHelper.getApplicationPath()
					+ "WEB-INF/classes/com/ibm/mashuphub/fcm";
			File fcmFile = new File(fcmPath + "/"
					+ launcher);
			if (fcmFile.exists()) {
				Process proc;
				try {
					if (isWindows) {
						String startfcm = "\"" + fcmPath
								+ "/" + launcher + "\"";
						startfcm = startfcm.replace("//", "/");
						startfcm = startfcm.replace('/', '\\');
						// cmd's start opens the script in a new minimized window titled FCM and
						// returns, so waitFor below gets cmd's exit code rather than the script's.
						startfcm = "cmd /c start \"FCM\" /MIN "
								+ startfcm + " > fcmstart.log";
						log.info("Executing " + startfcm);
						proc = Runtime.getRuntime().exec(startfcm, null, null);
					} else {
						// sh -c parses the quotes itself, so a path with spaces still runs as one
						// command.
						String[] startfcmarr = { "sh", "-c",
								"\"" + fcmPath + "/" + launcher
										+ "\"" };
						log.info("Executing "
								+ startfcmarr[0] + startfcmarr[1]
								+ startfcmarr[2]);
						proc = Runtime.getRuntime().exec(startfcmarr, null,
								null);
					}
					// A nonzero exit code makes the polling loop below run no iterations; exitVal
					// stays 0 when the launcher is missing or the launch throws.
					exitVal = proc.waitFor();
					log.info("Exec completed with exit code "
							+ exitVal);
				} catch (Throwable t) {
					t.printStackTrace();
					log.error(t);
				}
			}
			try {
				int wait = 0;
				// The first 40 second wait happens even when no launcher ran. Example: if status
				// stays false and the exit code is 0, wait goes 0, 10000, and so on up to 300000,
				// and the loop stops after 30 sleeps.
				Thread.sleep(40000L);
				// poll until the FCM reports running or MAX_WAIT is reached
				while (!status() && exitVal == 0 && wait < MAX_WAIT) {
					try {
						Thread.sleep(Integer.valueOf(WAIT_INTERVAL));
					} catch (InterruptedException ie) {
						ie.printStackTrace();
						log.error(ie);
					}
					wait += WAIT_INTERVAL;
				}
				// One more interval passes after the loop, before the final status check decides
				// whether init runs.
				Thread.sleep(Integer.valueOf(WAIT_INTERVAL));
				if (status()) {
					init();
				}
			} catch (Exception e) {
				log.error(e);
			}
		} else {
			try {
				init();
			} catch (Exception e) {
				log.error("feed init failed "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Uses the same launcher choice and path as start, but with no host check, no double-slash
	 * collapse and no log redirection. It returns once the launched process exits and does not
	 * wait for the controller to report stopped.
	 */
	public synchronized void stop() {
		if (isDebug) {
			log.debug("Stopping FCM.");
		}
		boolean isWindows = true;
		String launcher = "fcmstop.bat";
		if (System.getProperty("os.name").toUpperCase().indexOf(
				"WINDOWS") == -1) {
			isWindows = false;
			launcher = "fcmstop.sh";
		}
		String fcmPath = ConfigFileHelper.getApplicationPath()
				+ "WEB-INF/classes/com/ibm/mashuphub/fcm";

		File fcmFile = new File(fcmPath + "/" + launcher);
		if (fcmFile.exists()) {
			Process proc;
			try {
				if (isWindows) {
					String startfcm = "\"" + fcmPath
							+ "/" + launcher + "\"";
					startfcm = startfcm.replace('/', '\\');
					startfcm = "cmd /c start \"FCM\" /MIN "
							+ startfcm;
					log.info("Executing " + startfcm);
					proc = Runtime.getRuntime().exec(startfcm, null, null);
				} else {
					String[] startfcmarr = { "sh", "-c",
							"\"" + fcmPath + "/" + launcher
									+ "\"" };
					log.info("Executing "
							+ startfcmarr[0] + startfcmarr[1] + startfcmarr[2]);
					proc = Runtime.getRuntime()
							.exec(startfcmarr, null, null);
				}
				int exitVal = proc.waitFor();
				log.info("Exec completed with exit code "
						+ exitVal);
			} catch (Throwable t) {
				t.printStackTrace();
				log.error(t);
			}
		}
	}

	/**
	 * A host that is null or exactly empty queries localhost, while a host of spaces is sent as
	 * is. Any status other than RUNNING or STOPPED, null included, counts as not running and is
	 * logged as an error.
	 */
	public boolean status() {
		FCMStatus status = null;
		if (fcmHost == null || fcmHost.equals(""))
			status = FCMModule.getFCMStatus("localhost", fcmMBeanPort, userName, password);
		else {
			status = FCMModule.getFCMStatus(fcmHost, fcmMBeanPort, userName, password);
		}

		if (FCMStatus.RUNNING == status) {
			log.info("FCM server status STARTED");
			return true;
		} else if (FCMStatus.STOPPED == status) {
			log.info("FCM server status STOPPED");
			return false;
		} else {
			log.error("FCM Server status unknown");
			return false;
		}
	}

	/**
	 * stop, a 10 second pause and start all run under one monitor, since synchronized methods are
	 * reentrant. An interrupted pause is logged at debug level and start still runs.
	 */
	public synchronized void restart() throws FeedControlException {
		stop();
		try {
			Thread.sleep(10000L);
		} catch (InterruptedException e) {
			log.debug(e.getMessage());
		}
		start();
	}

	public synchronized void deploy(String fcmHost, int fcmMbeanConfigPort)
			throws FeedControlException {

		// Goes three directories up from the application path. Example: /opt/hub/apps/mashup/web
		// gives /opt/hub, so fcmHome is /opt/hub/FCM/sdk with the platform's separator. A path
		// with fewer than three parents makes getParentFile return null and throws before the try.
		File contextPath = (new File(ConfigFileHelper
				.getApplicationPath())).getParentFile().getParentFile()
				.getParentFile();
		String fcmHome = contextPath.getAbsolutePath() + File.separator + "FCM"
				+ File.separator + "sdk";
		// DeploymentManager.main takes the home, host, action and port in this order.
		String[] args = new String[4];
		args[0] = fcmHome; // fcmHome
		args[1] = fcmHost;
		args[2] = "deploy";
		args[3] = fcmMbeanConfigPort + ""; // port
		try {
			// Any Throwable, Errors included, is logged and rethrown as a FeedControlException
			// that keeps only the message, not the cause.
			DeploymentManager.main(args);
			if (isDebug) {
				log.debug("FCM configuration deployed successfully ");
			}
		} catch (Throwable e) {
			log.error("FCM error on deployment : "
					+ e.getMessage());
			throw new FeedControlException(e.getMessage());
		}

	}

	/**
	 * Uses the host and port it is given rather than the shared fcmHost and fcmMBeanPort, and
	 * otherwise mirrors deploy.
	 */
	public synchronized void undeploy(String fcmHost, int fcmMbeanConfigPort)
			throws FeedControlException {

		File contextPath = (new File(ConfigFileHelper
				.getApplicationPath())).getParentFile().getParentFile()
				.getParentFile();
		String fcmHome = contextPath.getAbsolutePath() + File.separator + "FCM"
				+ File.separator + "sdk";
		String[] args = new String[4];
		args[0] = fcmHome; // fcmHome
		args[1] = fcmHost;
		args[2] = "undeploy";
		args[3] = fcmMbeanConfigPort + ""; // port
		try {
			DeploymentManager.main(args);
			if (isDebug) {
				log.debug("FCM configuration undeployed successfully ");
			}
		} catch (Throwable e) {
			log.error("FCM error on undeployment : "
					+ e.getMessage());
			throw new FeedControlException(e.getMessage());
		}

	}

}
