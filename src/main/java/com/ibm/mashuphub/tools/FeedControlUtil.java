package com.ibm.mashuphub.tools;

import com.ibm.mashuphub.helper.FeedControlHelper;
import com.ibm.mashuphub.model.exception.HubException;

import java.io.FileNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a utility to configure, reconfigure and reverse the configuration of
 * feed control mashup application. 
 */
public class FeedControlUtil {
	static final String copyright() {return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";}

	private static final Log log = LogFactory.getLog(FeedControlHelper.class);

	private static final String FEED_CONTROL_CONFIG = "config";

	private static final String FEED_CONTROL_RECONFIG = "reconfig";

	private static final String FEED_CONTROL_REMOVE = "remove";

	private static final String FEED_CONTROL_CHANGE_PWD = "changepw";

	
	
	/**
	 * This helper method configures the proxy for feed control mashups.
	 * 
	 * @param host
	 *            - fully qualified name for the FCM host.
	 * @param httpPort
	 *            - FCM http port.
	 * @param ssl_port
	 *            - FCM SSL port.
	 * @param config_port
	 *            - deploy port; not used here.
	 * @param fcm_config_file
	 *            - not used here.
	 * @throws HubException
	 */
	private static void configure(String host, String httpPort, String ssl_port, String config_port, String fcm_config_file) throws HubException {
		try {
			// The configuration file must be loaded before prepareConfig and the setters run, and
			// nothing is persisted until saveMashupConfig.
			FeedControlHelper.loadConfigFile();
			FeedControlHelper.prepareConfig();
			FeedControlHelper.setFCMHost(host);
			FeedControlHelper.setFCMPort(httpPort);
			FeedControlHelper.setFCMSslPort(ssl_port);
			
			FeedControlHelper.saveMashupConfig();			 
		} catch(HubException e) {
			throw e;
		}
	}

	/**
	 * Reconfiguration of an already configured module; currently does nothing.
	 * 
	 * @throws HubException on errors
	 */
	private static void reconfigure() throws HubException {
		
	}
	
	/**
	 * This step will revert the feed control module configuration.
	 * 
	 * @throws HubException on errors in reverting the configuration.
	 * 
	 * @see FeedControlHelper#prepareRemove()
	 * @see FeedControlHelper#revertMashupConfig()
	 */
	private static void remove() throws HubException {
		try {
			// The configuration file is loaded first, then the removal is prepared, then the
			// mashup configuration is reverted.
			FeedControlHelper.loadConfigFile();
			
			FeedControlHelper.prepareRemove();
			FeedControlHelper.revertMashupConfig();
			
		} catch (HubException e) {
			log.debug(e.getMessage());
			throw e;
		}
	}

	/**
	 * Changes the password for feed control mashups.
	 * 
	 * @param oldpwd - old password
	 * @param newpwd - new password to be set
	 * @throws HubException on errors 
	 */
	private static void changePassword(String oldpwd, String newpwd) throws HubException, FileNotFoundException {
		try {
			// The configuration file must be loaded before the password change.
			FeedControlHelper.loadConfigFile();
			FeedControlHelper.changePassword(oldpwd, newpwd);			
		} catch(HubException e) {
			throw e;
		} 
	}
	
	
	private static void printUsage() {
		System.out.println("Usage: ");
		System.out.println("   fcmConfig config host port sslport deployport");
		System.out.println("        or ");
		System.out.println("   fcmConfig remove");
		System.out.println("        or ");
		System.out.println("   fcmConfig changepw oldPassword newPassword");
	}

	/**
	 * Failures are reported on stdout and in the log, and main then returns normally.
	 */
	public static void main(String[] args) {
		if (args != null && args.length > 0) {

			if (FEED_CONTROL_CONFIG.equalsIgnoreCase(args[0])) {
				// config needs six arguments: the command, host, HTTP port, SSL port, deploy port
				// and config file.
				if (args.length < 6) {
					System.out.println();
					System.out.println("Missing arguments.");
					printUsage();
					return;
				}
				// Ports are only checked here as integers and are passed on as strings.
				try {
					Integer.parseInt(args[2]);
					Integer.parseInt(args[3]);
					Integer.parseInt(args[4]);
				} catch (NumberFormatException e) {
					System.out.println("Proxy port numbers are not valid ");
					printUsage();
					return;
				}
				try {
					System.out.println("Configuring feed control module .... ");
					log.info("Configuring Feed control module ... ");
					
					// The deploy port and config file arguments are accepted but ignored by
					// configure.
					configure(args[1], args[2], args[3], args[4], args[5]);
					System.out.println();
					System.out.println("Feed control module configured successsfully. ");
					log.info("Feed control module configured successsfully. ");
				} catch (HubException e) {					
					log.error(e.getMessage());
					System.out.println(e.getMessage());
				} catch (Throwable e) {
					log.error(e.getMessage());
					System.out.println(e.getMessage());
				}
			} else if (FEED_CONTROL_RECONFIG.equalsIgnoreCase(args[0])) {
				// reconfiguration does nothing
			} else if (FEED_CONTROL_REMOVE.equalsIgnoreCase(args[0])) {
				try {
					System.out.println("Configuring feed control module .... ");
					log.info("Configuring feed control module ... ");
					remove();
					log.info("Feed control Module configuration removed. ");
					System.out.println("Feed control module configuration removed. ");
				} catch (HubException e) { 
					log.error(e.getMessage());
					System.out.println(e.getMessage());
				} catch (Throwable e) {
					log.error(e.getMessage());
					System.out.println(e.getMessage());
				}
			} else if (FEED_CONTROL_CHANGE_PWD.equalsIgnoreCase(args[0])) {
				
				// changepw needs the old and the new password after the command.
				if(args.length < 3){
					System.out.println();
					System.out.println("Passwords are missing ");
					printUsage();
					return;
				}
				
				try {
					changePassword(args[1], args[2]);
				} catch(HubException e) { 
					log.error(e.getMessage());
					System.out.println(e.getMessage());
				} catch (Throwable e) {
					log.error(e.getMessage());
					System.out.println(e.getMessage());
				}
			} else {
				printUsage();
			}
		} else {
			printUsage();
		}

	}

}
