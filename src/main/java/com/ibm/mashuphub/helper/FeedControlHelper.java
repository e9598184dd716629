/*
 * Moves a hub installation onto a feed control module (FCM) and back. It edits the hub's server
 * properties file, the FCM's own property files, the FCM admin password, and URLs stored in
 * database rows. All state is static: loadConfigFile fills the shared configurator mc, and the
 * setters or prepareConfig/prepareRemove fill the host and port fields. saveMashupConfig or
 * revertMashupConfig then run their steps inside one DBHelper transaction and write mc back to
 * disk. Mashup flows are XML held in plugindata rows; they are parsed, selected by XPath, edited
 * in the DOM and serialized back, with each URL's host:port part swapped.
 */
package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.fcm.FeedControl;
import com.ibm.mashuphub.fcm.FeedControlException;
import com.ibm.mashuphub.fcm.FeedControlImpl;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.security.PBEHelper;
import com.ibm.mashuphub.util.PropertiesConfigurator;
import com.ibm.websphere.cache.DistributedObjectCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FeedControlHelper {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static final Log log = LogFactory.getLog(FeedControlHelper.class);
	/**
	 * Read once at class load, so a later change of the log level does not turn the guarded debug
	 * output on or off.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	/**
	 * Plugin id that, together with the attribute name "mashup", selects the plugindata rows
	 * holding mashup flow XML in both configMashupUrls overloads.
	 */
	static final String MASHUP_PLUGIN_ID = "10";

	/**
	 * Relative, so it resolves against the process working directory; every load or save of the
	 * hub properties that takes no explicit path uses it.
	 */
	public static String SERVER_CONFIG_INI_FILE = "META-INF"+File.separator+"config"+File.separator+"server.config.ini";
	/**
	 * Tail of the FCM system property path; saveFCMSystemConfigFile puts it under FCM/win32 or
	 * FCM/lin32 of the install directory it derives.
	 */
	public static String FCM_SYSTEM_PROPERTY = "opt"+File.separator+"tms"+File.separator+"conf"+File.separator+"system.properties";					
	/**
	 * Path of the FCM config properties relative to the install directory derived in
	 * saveFCMSystemConfigFile.
	 */
	public static String FCM_CONFIG_PROPERTY = "FCM"+File.separator+"sdk"+File.separator+"config.properties";
	
	/**
	 * Set true only after mc has read a properties stream; saveMashupConfig and revertMashupConfig
	 * refuse to run while it is false. Nothing sets it back to false.
	 */
	private static boolean configured = false;
	/**
	 * Hub server properties shared by every method here; null until loadConfigFile runs, so
	 * getProperty returns null for every name before that.
	 */
	private static PropertiesConfigurator mc = null;
	/**
	 * Hold the FCM system and config property files; both are replaced with fresh instances on
	 * each saveFCMSystemConfigFile call.
	 */
	private static PropertiesConfigurator fcm_sys = null;
	private static PropertiesConfigurator fcm_conf= null;
	
	/**
	 * Target FCM host and ports, set through the setters or by prepareRemove; saveMashupConfig
	 * writes them into mc and the database, and the password methods use fcmHost to reach the FCM.
	 */
	private static String fcmHost;
	private static String fcmPort;
	private static String fcmSslPort;
	/**
	 * Hub's own host and ports: prepareConfig fills the ports from mc and configBaseUrl fills the
	 * host from base.url, both before saveMashupConfig rewrites mashup URLs that point at them.
	 */
	private static String mashupHost;
	private static String mashupPort;
	private static String mashupSslPort;
	
	/**
	 * @return the fcmHost
	 */
	public static String getFCMHost() {
		return fcmHost;
	}

	/**
	 * @param fcmHost the fcmHost to set
	 */
	public static void setFCMHost(String fcmHost) {
		FeedControlHelper.fcmHost = fcmHost;
	}

	/**
	 * @return the fcmPort
	 */
	public static String getFCMPort() {
		return fcmPort;
	}

	/**
	 * @param fcmPort the fcmPort to set
	 */
	public static void setFCMPort(String fcmPort) {
		FeedControlHelper.fcmPort = fcmPort;
	}

	/**
	 * @param fcmSslPort the fcmSslPort to set
	 */
	public static void setFCMSslPort(String fcmSslPort) {
		FeedControlHelper.fcmSslPort = fcmSslPort;
	}

	/**
	 * @return the fcmSslPort
	 */
	public static String getFCMSslPort() {
		return fcmSslPort;
	}

	/**
	 * @return the mashupHost
	 */
	public static String getMashupHost() {
		return mashupHost;
	}

	/**
	 * @param mashupHost the mashupHost to set
	 */
	public static void setMashupHost(String mashupHost) {
		FeedControlHelper.mashupHost = mashupHost;
	}

	/**
	 * @return the mashupPort
	 */
	public static String getMashupPort() {
		return mashupPort;
	}

	/**
	 * @param mashupPort the mashupPort to set
	 */
	public static void setMashupPort(String mashupPort) {
		FeedControlHelper.mashupPort = mashupPort;
	}

	/**
	 * @param mashupSslPort the mashupSslPort to set
	 */
	public static void setMashupSecurePort(String mashupSslPort) {
		FeedControlHelper.mashupSslPort = mashupSslPort;
	}

	/**
	 * @return the mashupSslPort
	 */
	public static String getMashupSslPort() {
		return mashupSslPort;
	}

	/**
	 * Reads from the hub properties loaded by loadConfigFile and returns null, rather than
	 * failing, when nothing has been loaded yet.
	 */
	public static String getProperty(String name) {
		if (mc != null) {
			return mc.getProperty(name);
		}
		else
			return null;
	}
	
	/**
	 * Loads the server configuration file.
	 * @throws HubException
	 */
	public static void loadConfigFile() throws HubException {
		// Any failure, including a missing file, is rethrown as a HubException carrying only the
		// message, so the original exception type and stack trace are not kept.
		try {
			loadConfigFile(new FileInputStream(SERVER_CONFIG_INI_FILE));
		}
		catch(Exception e){
			throw new HubException(e.getMessage());
		}
	}
	
	public static void loadConfigFile(InputStream path) throws HubException {
		// mc is replaced before reading, so properties from an earlier load are discarded even
		// when this read fails.
		mc = new PropertiesConfigurator();
		try {
			mc.readProperties(path);
			configured = true;
		}
		catch(Exception e){
			throw new HubException(e.getMessage());
		}
	}
	
	/**
	 * Merges the given entries into the FCM config and system property files and saves them.
	 * @param configMap - entries for the FCM config properties
	 * @param sysMap - entries for the FCM system properties
	 * @throws HubException
	 */
	public static void saveFCMSystemConfigFile(Map configMap, Map sysMap) throws HubException {
		// isWindows picks the FCM platform folder for system.properties: an os.name containing
		// WINDOWS in any letter case selects win32, anything else lin32.
		boolean isWindows = true;
		String FCMPath="";
		if(System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == -1) {
			isWindows = false;
		}
		
		// The install directory is three levels above the application path. Example: an
		// application path of /base/x/y/z gives /base, so the config file is
		// /base/FCM/sdk/config.properties and, off Windows, the system file is
		// /base/FCM/lin32/opt/tms/conf/system.properties.
		File contextPath = new File(ConfigFileHelper.getApplicationPath()).getParentFile().getParentFile().getParentFile();
		String fcm_conf_path = contextPath.getAbsolutePath()+ File.separator +FCM_CONFIG_PROPERTY;
		String fcm_sys_path= contextPath.getAbsolutePath();
		if(isWindows){
			fcm_sys_path +=	File.separator+ "FCM" + File.separator +"win32" +File.separator+FCM_SYSTEM_PROPERTY;
		}
		else{
			fcm_sys_path +=	File.separator+ "FCM" + File.separator +"lin32" +File.separator+FCM_SYSTEM_PROPERTY;
		}
		
		// Both existing files are read first so that keys not named in the maps keep their values;
		// map entries overwrite existing keys or add new ones.
		fcm_conf = new PropertiesConfigurator();
		fcm_sys = new PropertiesConfigurator();
		
		try {
			fcm_conf.readProperties(fcm_conf_path);
			fcm_sys.readProperties(fcm_sys_path);
			
			// Keys and values must be Strings; any other type throws ClassCastException, which
			// surfaces as HubException before either file is written.
			Iterator config = configMap.keySet().iterator();
			while (config.hasNext()) {
				String key = (String)config.next();
				fcm_conf.setProperty(key, (String)configMap.get(key));
			}
			Iterator sys = sysMap.keySet().iterator();
			while (sys.hasNext()) {
				String key = (String)sys.next();
				fcm_sys.setProperty(key, (String)sysMap.get(key));
			}
			
			// The config file is written before the system file, so a failure writing the system
			// file leaves the config file already changed.
			fcm_conf.writeProperties(fcm_conf_path);
			fcm_sys.writeProperties(fcm_sys_path, true); //Forcing the write
		}
		catch(Exception e){
			throw new HubException(e.getMessage());
		}
	}
	
	/**
	 * Check before configuring: a non-blank fcm.host means the hub already points at an FCM, so
	 * this throws. Otherwise it captures the hub's current HTTP and SSL ports, which
	 * saveMashupConfig uses to recognize the old mashup URLs. Requires loadConfigFile to have run.
	 */
	public static void prepareConfig() throws HubException{
		String snHost = mc.getProperty("fcm.host");
		if (snHost != null && snHost.trim().length() != 0)
			throw new HubException("Feed control module already configured");
		mashupPort = mc.getProperty("app.server.http.port");
		mashupSslPort = mc.getProperty("app.server.ssl.port");
	}
	
	public static void prepareReconfig() {
	}
	
	/**
	 * Counterpart of prepareConfig for removal: throws when fcm.host is blank, else copies the
	 * stored FCM host and ports into the static fields. The password step of revertMashupConfig
	 * reaches the FCM through fcmHost, which this sets.
	 */
	public static void prepareRemove() throws HubException {
		String snHost = mc.getProperty("fcm.host");
		if (snHost == null || snHost.trim().length() <= 0)
			throw new HubException("Feed control module configuration already removed");
		//existing host details to be removed 
		fcmHost = mc.getProperty("fcm.host");
		fcmPort = mc.getProperty("fcm.port");
		fcmSslPort = mc.getProperty("fcm.ssl.port");
	}
	
	/**
	 * Saves to the default relative server properties path.
	 */
	public static void saveMashupConfig() throws HubException {
		saveMashupConfig(SERVER_CONFIG_INI_FILE);
	}
	
	/**
	 * Saves the properties in specified file name.
	 * @param path -  Name of the file
	 * @throws HubException
	 */
	public static void saveMashupConfig(String path) throws HubException {
		// Steps run inside one DBHelper transaction: the FCM password is changed, base.url is
		// pointed at the FCM, feed and mashup URLs in the database are rewritten, and the hub
		// ports are swapped for the FCM ports. Any exception rolls back the database work and is
		// rethrown as HubException; the connection is closed in every case.
		Connection con = null;
		try {
			// Without a prior loadConfigFile this IllegalStateException is raised, and the catch
			// below turns it into HubException after rollback.
			if (mc == null || (!configured))throw new IllegalStateException("The config file was not initialized.");
			// Besides opening the connection, getConnection reloads ConfigFileHelper's copy of the
			// properties file.
			con = getConnection();
			DBHelper.beginTransaction();
			changeDefaultPassword();
			// configBaseUrl must run before configMashupUrls because it sets mashupHost, the old
			// host that the mashup URLs are matched against.
			configBaseUrl();
			// Feed URLs go straight to the FCM host and SSL port; replaceUrl leaves the port out
			// when it is 443.
			configFeedUrls(fcmHost,fcmSslPort);
			configMashupUrls(mashupHost, mashupPort, mashupSslPort, fcmHost, fcmPort, fcmSslPort);
			// The hub's ports are copied to the .saved keys before being overwritten below, and
			// revertMashupConfig reads them back. Example: http 9080 and ssl 9443 become the
			// .saved values while the live keys take the FCM ports.
			mc.setProperty("app.server.http.port.saved",mc.getProperty("app.server.http.port"));
			mc.setProperty("app.server.ssl.port.saved",mc.getProperty("app.server.ssl.port"));
			//switch new FCM feed ports
			mc.setProperty("app.server.http.port",getFCMPort());
			// From here on app.server.http.port and app.server.ssl.port hold the FCM ports, so any
			// reader of those keys sees the FCM rather than the hub.
			mc.setProperty("app.server.ssl.port",getFCMSslPort());
			mc.setProperty("fcm.host", getFCMHost());
			mc.setProperty("fcm.port", getFCMPort());
			mc.setProperty("fcm.ssl.port", getFCMSslPort());
			
			// The file is written only after every database update has succeeded; an earlier
			// failure leaves the file unchanged, although mc in memory already holds the edits.
			mc.writeProperties(path);
			DBHelper.endTransaction();
		}
		catch(Exception e){
			DBHelper.rollbackTransaction();
			throw new HubException(e.getMessage());
		}
		finally {
			DBHelper.closeConnection(con);
		}
	}
	
	/**
	 * change the password from default "secret" to value read from the "hubdb.password".
	 */
	private static void changeDefaultPassword() throws HubException {
		try
		{
			// The target password is the decrypted hubdb.password value; the FCM is addressed with
			// the default password before the change is requested.
			String newPassword = PBEHelper.decrypt(getProperty("hubdb.password"));
			FeedControlImpl feedControl = (FeedControlImpl)FeedControlImpl.getInstance();
			feedControl.setHost(fcmHost);
			feedControl.setPassword("secret");
			feedControl.changePassword(newPassword);
			log.info("Feed control module password changed ");
			System.out.println("Feed control module password changed ");
		}
		catch (FeedControlException e)
		{
			throw new HubException(e.getMessage());
		}
		catch (Throwable e)
		{
			throw new HubException(e.getMessage());
		}
	}

	/**
	 * change the FCM password back to default "secret"; failures are only logged.
	 */
	private static void revertDefaultPassword() throws HubException {
		// Any exception is logged and not rethrown, so revertMashupConfig goes on restoring URLs
		// and properties even when the FCM cannot be reached.
		try {
			FeedControlImpl feedControl = (FeedControlImpl)FeedControlImpl.getInstance();
			feedControl.setHost(fcmHost);
			feedControl.changePassword("secret");
			log.info("Feed control module password changed to default password");
			System.out.println("Feed control module password changed to default password");
		}
		catch(Exception e)
		{
			log.error("Could not revert Feed Control Module to default password.",e);
		}
	}
	
	/**
	 * Changes the FCM admin password from oldPassword to newPassword and stores the new one,
	 * encrypted with PBEHelper, as fcm.password in the server properties file. Throws HubException
	 * when fcm.host is blank; the host is read from mc, so loadConfigFile must already have run.
	 * FileNotFoundException escapes directly when the properties file is missing.
	 */
	public static void changePassword(String oldPassword, String newPassword) throws HubException, FileNotFoundException {
		// This reloads ConfigFileHelper's configuration, not mc.
		ConfigFileHelper.loadConfigFile(new FileInputStream(SERVER_CONFIG_INI_FILE));
		String snHost = mc.getProperty("fcm.host");
		if (snHost == null || snHost.trim().length() == 0)
			throw new HubException("Feed control module not configured");
		
		FeedControlImpl feedControl = (FeedControlImpl)FeedControlImpl.getInstance();
		feedControl.setHost(snHost);
		feedControl.setPassword(oldPassword);
		try {
			feedControl.changePassword(newPassword);
			// The file is updated only after the FCM has accepted the change, so a refused change
			// leaves fcm.password as it was.
			mc.setProperty("fcm.password", PBEHelper.encrypt(newPassword));
			mc.writeProperties(SERVER_CONFIG_INI_FILE);
		}
		catch (FeedControlException e) {
			throw new HubException(e.getMessage());
		}
		catch (Throwable e) {
			throw new HubException(e.getMessage());
		}
		log.info("Feed control module password changed ");
	}
	
	/**
	 * Reverts using the default relative server properties path.
	 */
	public static void revertMashupConfig() throws HubException {
		revertMashupConfig(SERVER_CONFIG_INI_FILE);
	}
	
	/**
	 * Reverts the FCM configuration: restores the default FCM password, points the
	 * feed and mashup URLs back to the saved host and clears the FCM entries.
	 * @param path -  Name of the file
	 * @throws HubException
	 */
	public static void revertMashupConfig(String path) throws HubException {
		String EMPTY = "";
		try {
			if (mc == null || (!configured))
				throw new IllegalStateException("The config file was not initialized.");
			// The connection is closed at once; the call still reloads ConfigFileHelper's
			// properties, as getConnection does.
			DBHelper.closeConnection(getConnection());
			DBHelper.beginTransaction();
			revertDefaultPassword();
			
			// The hub's own host and ports come back from the ".saved" keys that saveMashupConfig
			// wrote, so these reads must come before the keys are emptied.
			String httpPort = mc.getProperty("app.server.http.port.saved");
			String sslPort = mc.getProperty("app.server.ssl.port.saved");
			// Feed URLs are pointed back at the saved hub host with the saved SSL port, using the
			// same secure rewrite as on save.
			configFeedUrls(mc.getProperty("app.server.host.saved"), sslPort);
			// The direction is the reverse of save: URLs on the FCM host and ports are rewritten
			// to the saved hub host and its saved ports.
			configMashupUrls(mc.getProperty("fcm.host"),mc.getProperty("fcm.port"), mc.getProperty("fcm.ssl.port"), mc.getProperty("app.server.host.saved"), httpPort, sslPort);
			
			// base.url is restored from its .saved copy before that copy is emptied; the blank
			// fcm.host written below lets prepareConfig accept a new configuration later.
			mc.setProperty("base.url", mc.getProperty("base.url.saved"));
			mc.setProperty("app.server.http.port", httpPort);
			mc.setProperty("app.server.ssl.port", sslPort);
			mc.setProperty("base.url.saved", EMPTY);
			mc.setProperty("app.server.host.saved", EMPTY);
			mc.setProperty("app.server.http.port.saved", EMPTY);
			mc.setProperty("app.server.ssl.port.saved", EMPTY);
			mc.setProperty("fcm.host", EMPTY);
			mc.setProperty("fcm.password", EMPTY);
			mc.setProperty("fcm.port", EMPTY);
			mc.setProperty("fcm.ssl.port", EMPTY);
			mc.writeProperties(path);
			DBHelper.endTransaction();
		}
		catch(Exception e) {
			DBHelper.rollbackTransaction();
			throw new HubException(e.getMessage());
		}
	}
	
	/**
	 * change the Base URL from current one to FCM specific one
	 */
	private static void configBaseUrl() {
		String baseURL = mc.getProperty("base.url");
		try {
			URL oUrl = new URL(baseURL);
			URL nUrl = new URL(oUrl.getProtocol(), fcmHost, Integer.parseInt(fcmSslPort), oUrl.getPath());
			// The old host is kept both in app.server.host.saved for revertMashupConfig and in
			// mashupHost for the mashup URL rewrite that follows in saveMashupConfig.
			mc.setProperty("app.server.host.saved", oUrl.getHost()); //save the MashupHub project hostname
			
			mc.setProperty("base.url.saved",mc.getProperty("base.url"));
			mc.setProperty("base.url", nUrl.toExternalForm()); 
			mashupHost = oUrl.getHost(); //save the MashupHub project hostname
		}
		catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * change host and secure port for all the configured feed URLs
	 * @param securePort
	 */
	public static void configFeedUrls(String host, String securePort)
	throws HubException {
	    // Every object row with a url has its host:port part replaced; rows without one are
	    // skipped, and a null result from getAllObjects ends the method with no change. The
	    // rewrite always applies the secure rule, so the port is left out only when it is 443,
	    // whatever the URL's scheme.
	    List<Map<String, String>> objectData = null; 

	    if(isDebug) {
	        log.debug("configFeedUrls:  host="+host+", securePort="+securePort);
	    }	
		try { 
	        ObjectTable objTable = new ObjectTable();
	        objectData = objTable.getAllObjects();
	        if(objectData == null) {
                if(isDebug) {
                    log.debug("No objects found");
                }
                return;
	        }

            for(Iterator<Map<String, String>> i= objectData.iterator();i.hasNext();) {
                Map<String,String> map = i.next();
                String feedId = map.get("objectid");
                String feedUrl = map.get("url");

                if(feedUrl != null) {
                    String updatedFeedUrl = replaceUrl(feedUrl, host,
                            securePort, true);
                    if(isDebug) {
                        log.debug("Updating objectid=" + feedId
                                + " with url='" + feedUrl + "' => '" + updatedFeedUrl
                                + "'");
                    }
                    objTable.updateUrl(feedId, updatedFeedUrl);
                }
                else {
                    if(isDebug) {
                        log.debug("Skipping object url update, objectid="
                                    + feedId);
                    }
                }
            }
	    }
	    catch (HubException ex) {
	        // Only HubException is caught here; other runtime exceptions pass through without this
	        // log entry.
	        log.error("Error in configurating feed urls", ex);
	        throw ex;
	    }
	}

	/**
	 * rewrite the mashup plugin URLs of every mashup stored in the plugindata table
	 * from the given host and ports to the snHost and its ports
	 */
	public static void configMashupUrls(String host, String port,
			String sslPort, String snHost, String snPort, String snSslPort)
			throws HubException {
	    // Each mashup row's flow XML is rewritten by configMashupFlowXml and saved back under the
	    // same object, plugin, creator and name. The first row that fails stops the loop with
	    // HubException; rows already saved are not undone here.
	    List<Map<String, String>> rows = null; 

	    if(isDebug) {
	        log.debug("configMashupUrls:  host="+host+", port="+port+", sslPort="+sslPort
	                  +", snHost="+snHost+", snPort="+snPort+", snSslPort="+snSslPort);
	    }
		
        PlugindataTable pluginDataTable = new PlugindataTable();
        // Get xmls of the mashups and replace the urls
        rows = pluginDataTable.getAllObjectsByPluginIdAndName(MASHUP_PLUGIN_ID, "mashup");
        if(rows == null) {
            if(isDebug) {
                log.debug("configMashupUrls:  No rows found in plugindata with attr name=mashup");
            }
            return;
        }

        for(Iterator iter = rows.iterator(); iter != null && iter.hasNext(); ) {
            Map<String, String> curMap =(Map<String,String>) iter.next();
            try {
                String flow = configMashupFlowXml(curMap.get("value"), host, port, sslPort, snHost, snPort, snSslPort);
                pluginDataTable.setAttribute(curMap.get("objectid"), curMap.get("pluginid"),
                                            curMap.get("creatorid"), curMap.get("name"), flow);
            }
            catch (Exception e) {
                if(isDebug) {
                    log.debug(e.getMessage());
                }
                throw new HubException(e.getMessage());
            }            
        }
    }

	/**
	 * Rewrites mashup flows after the hub's own host or ports changed. URLs naming one of
	 * oldServerNames on the old ports are pointed at the host of ConfigFileHelper's base URL and
	 * at its current ports. Unlike the other overload, a failing row is logged at debug level and
	 * skipped, so one bad flow does not stop the rest.
	 */
	public static void configMashupUrls(int oldHTTPPort, int oldSSLPort, Set<String> oldServerNames) throws HubException {
		List<Map<String,String>> rows = null;
		
	    if(isDebug) {
	        log.debug("configMashupUrls:  oldHTTPPort="+oldHTTPPort+", oldSSLPort="+oldSSLPort
	                  +", oldServerNames="+oldServerNames);
	    }
		
		PlugindataTable pluginDataTable = new PlugindataTable();
		//Get xmls of the mashups and replace the urls
		rows = pluginDataTable.getAllObjectsByPluginIdAndName(MASHUP_PLUGIN_ID, "mashup");
		if(rows == null) {
			if(isDebug)
			    log.debug("configMashupUrls:  No rows found in plugindata with attr name=mashup");
			return;
		}
		
		ResourcesTable resource = new ResourcesTable();
		
		for(Iterator iter = rows.iterator();iter != null && iter.hasNext();) {
			Map<String,String> curMap = (Map<String,String>) iter.next();
			Map<String,String> objMap = new HashMap<String,String>();
			String objectId = curMap.get("objectid");
			String oldFlow = curMap.get("value");
			try {
				String newFlow = updateFlowXml(oldFlow, oldHTTPPort, oldSSLPort, oldServerNames);
				// An empty result, which serializeDocumentToString returns on IOException, leaves
				// the row untouched. After a successful save, the object's resource named mashup
				// is deleted.
				if (newFlow != null && !newFlow.trim().equals("")) {
					pluginDataTable.setAttribute(curMap.get("objectid"), curMap.get("pluginid"),
											curMap.get("creatorid"), curMap.get("name"), newFlow);
					
					resource.deleteResourceByName(objectId,"mashup");
				}
			}
			catch (Throwable t) {
				log.debug("objectid "+curMap.get("objectid")+": "+t.getMessage());
			}
		}
	}

	/**
	 * Parses the flow, rewrites three sets of nodes and serializes the result. The new host comes
	 * from ConfigFileHelper's base URL, and the new ports come from its getHttpPort and
	 * getSslPort.
	 */
	private static String updateFlowXml(String oldFlow, int oldHTTPPort, int oldSSLPort, Set<String> oldServerNames) throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException, XPathExpressionException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		// do not resolve external entities of the stored flow
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new ByteArrayInputStream(oldFlow.getBytes("UTF-8")));
		XPathFactory  xfactory = XPathFactory.newInstance();
		XPath xpath = xfactory.newXPath();
		String[] arr = ConfigFileHelper.getBaseURL().split("/");
		String hostname = "";
		if (arr != null && arr.length >= 3) {
			hostname = arr[2];
			int colon = hostname.indexOf(':');
			if (colon != -1) {
				hostname = hostname.substring(0, colon);
			}
			hostname = hostname.trim();
		}
		
		/**
		 * Updates the URLs in /flow/publish/param
		 */
		XPathExpression expr = xpath.compile("/flow/publish/param");
		NodeList nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
		
		for (int i=0; i < nodes.getLength(); i++) {
			Node curNode = nodes.item(i);
			//expected type of URL to be http or https
			String paramUrl = curNode.getTextContent();
			// Publish parameters whose text contains an http or https URL are rewritten; other
			// parameters are left as they are.
			if ((paramUrl != null && paramUrl.indexOf("https://") != -1) || paramUrl.indexOf("http://") != -1) {
				curNode.setTextContent(getNewURL(paramUrl, hostname, ConfigFileHelper.getHttpPort(), ConfigFileHelper.getSslPort()));
			}
		}

		//source operations whose url has type = "catalog"
		expr = xpath.compile("/flow/source/url[@type='catalog']");
		nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
		
		// Catalog sources are rewritten whatever host they currently name.
		for (int i=0; i < nodes.getLength(); i++) {
			updateSourceOp(hostname, nodes.item(i));
		}
		
		expr = xpath.compile("/flow/source/url[@type='external']");
		nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
		
		for (int i=0; i < nodes.getLength(); i++) {
			Node curNode = nodes.item(i);
			boolean flag = false;
			String textContent = curNode.getTextContent().trim().toLowerCase();
			int num = 0;
			for (String serverName : oldServerNames) {
				if(isDebug) {
					log.debug("oldServerNames #" + num+ ":" + serverName);
				}
				
				String httpURL = "http://" + serverName + ":" + oldHTTPPort;
				String httpsURL = "https://" + serverName + ":" + oldSSLPort;
				if(textContent.startsWith(httpsURL) || textContent.startsWith(httpURL)) {
					flag = true;
					break;
				}
				num++;
			}
			if(flag) {
				updateSourceOp(hostname, curNode);
			}
		}
		return serializeDocumentToString(doc);
	}

	private static void updateSourceOp(String hostname, Node srcUrlNode) throws MalformedURLException, XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node curSrcNode = srcUrlNode.getParentNode();
		String paramUrl = srcUrlNode.getTextContent();
		boolean isSecure = true; int port = 80;
		if ((paramUrl != null && paramUrl.indexOf("https://") != -1) || paramUrl.indexOf("http://") != -1) {
			if (paramUrl.startsWith("https://"))
				isSecure = true;
			if (paramUrl.startsWith("http://"))
				isSecure = false;
			
			srcUrlNode.setTextContent(getNewURL(paramUrl, hostname, ConfigFileHelper.getHttpPort(), ConfigFileHelper.getSslPort()));
			}
		if (isSecure)
			port = ConfigFileHelper.getSslPort();
		else
			port = ConfigFileHelper.getHttpPort();
		
		/**
		 * Update the source operation's parameters
		 * param[@caption='url'],
		 * param[@caption='domain'],
		 * advanced/param[@caption='ID']
		 */
		XPathExpression expr = xpath.compile("param[@caption='url']");
		// The XPath is relative to the source element, so only its own param children are matched.
		NodeList siblings = (NodeList)expr.evaluate(curSrcNode, XPathConstants.NODESET);
		for (int j=0; j < siblings.getLength(); j++) {
			Node sibling = siblings.item(j);
			//expected type of URL to be http or https
			paramUrl = sibling.getTextContent();
			if ((paramUrl != null && paramUrl.indexOf("https://") != -1) || paramUrl.indexOf("http://") != -1) {
				sibling.setTextContent(getNewURL(paramUrl, hostname, ConfigFileHelper.getHttpPort(), ConfigFileHelper.getSslPort()));
			}
		}
		expr = xpath.compile("param[@caption='domain']");
		siblings = (NodeList)expr.evaluate(curSrcNode, XPathConstants.NODESET);
		for (int j=0; j < siblings.getLength(); j++) {
			Node sibling = siblings.item(j);
			// Example: hostname newhost with SSL port 9443 gives newhost:9443; the port is written
			// even when it is a default one, unlike in getNewURL.
			sibling.setTextContent(hostname+":"+port);
		}
		expr = xpath.compile("advanced/param[@caption='ID']");
		siblings = (NodeList) expr.evaluate(curSrcNode, XPathConstants.NODESET);
		for (int j=0; j < siblings.getLength(); j++) {
			Node sibling = siblings.item(j);
			// expected type of URL to be http or https
			paramUrl = sibling.getTextContent();
			if ((paramUrl != null && paramUrl.indexOf("https://") != -1)
					|| paramUrl.indexOf("http://") != -1) {
				sibling.setTextContent(getNewURL(paramUrl, hostname, ConfigFileHelper.getHttpPort(), ConfigFileHelper.getSslPort()));
			}
		}
	}

	private static String getNewURL(String oldURL, String newHostName, int newHTTPPort, int newSSLPort) throws MalformedURLException {
		if(isDebug)
			log.debug("getNewURL:  oldURL="+oldURL);
		
		URL url = new URL(oldURL);

		String port="";
		if (url.getProtocol().equalsIgnoreCase("https")) {
			port = (newSSLPort == 443)?"":":"+newSSLPort;
		}
		else if (url.getProtocol().equalsIgnoreCase("http")) {
			port = (newHTTPPort == 80)?"":":"+newHTTPPort;
		}
		
		String[] urlArray = oldURL.split("/");
		urlArray[2] = newHostName+port; //replace domainname-port part in the URL with new one
		StringBuffer newURL = new StringBuffer();
		for (int i=0; i<urlArray.length;i++) {
			newURL.append(urlArray[i]);
			if (i<urlArray.length-1) newURL.append("/");
		}
		String sNewURL = newURL.toString();
		
		if(isDebug)
			log.debug("getNewURL:  newURL="+sNewURL);
		return sNewURL;
	}
	
	/**
	 * Rewrites hub plugin URLs in one flow from host and its ports to snHost and its ports. The
	 * publish params, advanced source params and source url nodes are all matched by
	 * findMashupUrl's prefixes. The domain param becomes snHost:snPort only when exactly one
	 * exists in the whole flow; with zero or several it is left alone.
	 */
	private static String configMashupFlowXml(String flowXml, String host, 
						String port, String sslPort, String snHost, String snPort, 
						String snSslPort) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		// do not resolve external entities of the stored flow
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new ByteArrayInputStream(flowXml.getBytes("UTF-8")));
		XPathFactory  xfactory = XPathFactory.newInstance();
		XPath xpath = xfactory.newXPath();
		
		/**
		 * Updates /flow/publish/param
		 */
		XPathExpression expr = xpath.compile("/flow/publish/param");
		NodeList nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
		findMashupUrl(nodes, host, port, sslPort, snHost, snPort, snSslPort);
		
		/**
		 * Updates /flow/source/advanced/param
		 */
		expr = xpath.compile("/flow/source/advanced/param");
		nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
		findMashupUrl(nodes, host, port, sslPort, snHost, snPort, snSslPort);
		/**
		 * Updates /flow/source/url
		 */
		expr = xpath.compile("/flow/source/url");
		nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
		findMashupUrl(nodes, host, port, sslPort, snHost, snPort, snSslPort);
		
		/**
		 * Updates /flow/source/param[@caption='domain']
		 */
		expr = xpath.compile("/flow/source/param[@caption='domain']");
		nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
		if (nodes != null && nodes.getLength() == 1) {
			Node node = nodes.item(0);
			node.setTextContent(snHost+":"+snPort);
		}
		
		return serializeDocumentToString(doc);
	}
	
	/**
	 * Writes the root element only, in UTF-8, with no XML declaration and no indentation, so
	 * anything outside the root element is not kept. An IOException is printed and yields an empty
	 * string, which the int overload of configMashupUrls treats as nothing to save.
	 */
	private static String serializeDocumentToString(Document doc) {
		try {
			OutputFormat formatter = new OutputFormat( doc, "UTF-8", true); //Serialize DOM using UTF-8 encoding
	        formatter.setOmitXMLDeclaration(true);
	        formatter.setStandalone(true);
	        formatter.setIndenting(false);
	        StringWriter sw = new StringWriter();
	        XMLSerializer serial = new XMLSerializer( sw, formatter);
	        serial.asDOMSerializer();
	        serial.setNamespaces(true); 
	        serial.serialize( doc.getDocumentElement() );
			return sw.toString();
		}
		catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
	private static void findMashupUrl(NodeList nodes, String host, String port, String securePort, 
						String snHost, String snPort, String snSslPort) {
		String url = "http://"+host+((port != null && (!port.equals("80")))?":"+port:"")+"/mashuphub/client/plugin/";
		String secureUrl = "https://"+host+((securePort != null && (!securePort.equals("443")))?":"+securePort:"")+"/mashuphub/client/plugin/";
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String value = node.getTextContent();
			if (value != null) {
				value = value.trim();
				if (value.startsWith(url)) {
					node.setTextContent(replaceUrl(value, snHost, snPort, false));
				}
				else if (value.startsWith(secureUrl)) {
					node.setTextContent(replaceUrl(value, snHost, snSslPort, true));
				}
			}
		}
	}
	
    /**
     * Returns the connection object.
     * 
     * @return Connection Returns the connection object.
     * 
     * @exception Exception
     *                Wraps any error while loading the config or getting the connection.
     */
    public static Connection getConnection() throws Exception
    {
        // Reloads ConfigFileHelper's properties from the default relative path, then asks
        // DataSrcFactory for a connection. Any Throwable, including an Error, comes back wrapped
        // in a checked Exception; closing the returned connection is the caller's job.
        Connection connection = null;

        try
        {
    		ConfigFileHelper.loadConfigFile(new FileInputStream(SERVER_CONFIG_INI_FILE));
            connection = DataSrcFactory.getDataSource().getConnection();
        }
        catch(Throwable e)
        {
			if (isDebug)
				log.debug("Exception in getting the connection object: "+e.getMessage());
            throw new Exception(e);
        }
        return connection;
    }

    private static String replaceUrl(String url, String host, String port, boolean isSecure) {
    	String[] s = url.split("/");
    	if (s.length >= 3) {
    		if (isSecure)
    			s[2] = host+((port != null && (!port.equals("443")))?":"+port:"");
    		else 
    			s[2] = host+((port != null && (!port.equals("80")))?":"+port:"");
    	}
    	StringWriter nUrl = new StringWriter();
    	for (int i=0; i<s.length-1; i++) {
    		nUrl.write(s[i]+"/");
    	}
    	nUrl.write(s[s.length-1]);
    	return nUrl.toString();
    }

	public static void startFCM() {
		// On WAS, the start is requested by putting a marker into the distributed config cache
		// region instead of starting the server directly. Failures are logged.
		if (ConfigFileHelper.isWAS()) {
			try {
				DistributedObjectCache map = ConfigFileHelper.getConfigCacheRegion();
				map.put("startServer","startServer");
			}
			catch (Exception e) {
				log.error("error starting FCM server in WAS : "+e.getMessage(), e);
			}
		}
		else
			startFCMServer();
	}
	
	/**
	 * Under ConfigFileHelper.isWAS() this posts the same cache marker as startFCM() and does not
	 * use fcmHost. Otherwise the FCM for fcmHost is started and then recorded as
	 * ConfigFileHelper's FCM host; if start throws, the host is not recorded.
	 */
	public static void startFCM(String fcmHost) {
		if (ConfigFileHelper.isWAS()) {
			try {
				DistributedObjectCache map = ConfigFileHelper.getConfigCacheRegion();
				map.put("startServer","startServer");
			}
			catch (Exception e) {
				log.error("error starting FCM server in WAS : "+e.getMessage(), e);
			}
		}
		else {
			startFCMServer(fcmHost);
			ConfigFileHelper.setFCMHost(fcmHost);
		}
	}
	
	/**
	 * No exception handling here, so a failing start reaches the caller of startFCM.
	 */
	protected static void startFCMServer(String fcmHost) {
        FeedControl feedControl = FeedControlImpl.getInstance(fcmHost);
        feedControl.start();
	}
	
	protected static void startFCMServer() {
        FeedControl feedControl = FeedControlImpl.getInstance();
        feedControl.start();
	}

	/**
	 * Stop counterpart of startFCM(): under ConfigFileHelper.isWAS() a stopServer marker goes into
	 * the config cache region; otherwise the FCM is stopped directly.
	 */
	public static void stopFCM() {
		if (ConfigFileHelper.isWAS()) {
			try {
				DistributedObjectCache map = ConfigFileHelper.getConfigCacheRegion();
				map.put("stopServer","stopServer");
			}
			catch (Exception e) {
				log.error("error stopping FCM server in WAS : "+e.getMessage(), e);
			}
		}
		else
			stopFCMServer();
	}
	
	/**
	 * In the direct branch, the recorded FCM host is cleared before the stop, so it stays cleared
	 * even if stopping fails.
	 */
	public static void stopFCM(String fcmHost) {
		if (ConfigFileHelper.isWAS()) {
			try {
				DistributedObjectCache map = ConfigFileHelper.getConfigCacheRegion();
				map.put("stopServer","stopServer");
			}
			catch (Exception e) {
				log.error("error stopping FCM server in WAS : "+e.getMessage(), e);
			}
		}
		else {
			ConfigFileHelper.setFCMHost("");
			stopFCMServer(fcmHost);
		}
	}
	
	public static void stopFCMServer(String fcmHost) {
        FeedControl feedControl = FeedControlImpl.getInstance(fcmHost);
        feedControl.stop();
	}
	
	public static void stopFCMServer() {
        FeedControl feedControl = FeedControlImpl.getInstance();
        feedControl.stop();
	}
}
