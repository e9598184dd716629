/*
 * Loads the application's settings from a properties stream into static fields, serves them
 * through static getters and setters, and writes them back out. loadConfigFile must run first: it
 * parses the stream, copies each known key into a field, and keeps the parsed object in pc.
 * saveConfig needs that pc. It copies every field back into it, re-encrypts the passwords and
 * writes the result to a path. syncConfigFile sends a settings map to a cache region when the app
 * server is "WebSphere", and otherwise writes the file. The class also keeps host-name sets that
 * decide whether a host name refers to this server.
 */
package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.cache.CacheException;
import com.ibm.mashuphub.data.DatabasesInfo;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.PBEHelper;
import com.ibm.mashuphub.util.PropertiesConfigurator;
import com.ibm.mashuphub.util.ssl.SSLProtocolManager;
import com.ibm.websphere.cache.DistributedObjectCache;
import com.ibm.websphere.cache.DynamicCacheAccessor;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


/**
 * Only static members are used, so every caller in the JVM shares one configuration.
 */
public class ConfigFileHelper {
	static final String copyright(){
        return "\n\nLicensed Materials - Property of Sample Vendor\n" +
               "Package: com.ibm.mashuphub\n"+
               "(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\n"+
               "US Government Users Restricted Rights - Use, duplication or\n"+
               "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
    }
	
	private static final Log log = LogFactory.getLog(ConfigFileHelper.class);
		
	/**
	 * Set by loadConfigFile and reused by saveConfig and isFeedControlEnabled; saveConfig leaves
	 * keys it does not set as they were loaded in this object.
	 */
	private static PropertiesConfigurator pc=null;
	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_SSL_PORT = 443;
	
	// Cache Variables
	private static final String CONFIGURATION_DYNA_CACHE_REGION = "MashupHub/configRegion";	

	/**
	 * Turns true once loadConfigFile has run, whether or not the load succeeded.
	 */
	private static boolean configured = false;
	private static String baseURL=null;
	private static String applicationPath = null;
	private static String workingDir = null;
	private static String appServer=null;
	private static int sslPort = DEFAULT_SSL_PORT;
	private static int httpPort = DEFAULT_HTTP_PORT;
	private static int ajaxTimeout = 120000;
	private static int uploadTimeout = 1200000;
	private static int urlConnectionTimeout = 0;
	private static boolean sslEnforceHostname = true;
	private static String mashupBuilderURL = null;

	private static String fcmHost = "";
	private static String fcmPassword = "";
	private static int fcmPort = 0;
	private static int fcmSslPort = 0;

	private static int fcmMBeanPort = 0;
	private static int fcmMBeanRuntimePort = 0;
	private static int fcmUdpPort = 0;
	private static int fcmRmiPort = 0;

	private static String smtpHost = "localhost";
	private static int smtpPort = 25;
	
	private static String hubDbType = null;
	private static String hubDbHost = null;
	private static String hubDbUsername = null;
	private static String hubDbPassword = null;
	private static String hubDbName = null;
	private static String hubDbPort = null;
	private static String hubDbSchema = null;
	private static String hubDbServer = null;
	private static String hubDbMigratedUser = null;
	private static String hubDbMigratedPassword = null;
	private static boolean hubDbDebug = false;

	private static boolean proxySet = false;
	private static String proxyHost=null;
	/**
	 * -1 means no proxy port was configured.
	 */
	private static int proxyPort=-1;
	private static String proxyUser = null;
	private static String proxyPassword = null;
	
	private static String paletteURL=null;
	private static int osPrefferedPageSize=20;
	private static int cpMaxConns = 50;

	private static String deployIWidgetPackage=null; //values: none, admin-only, all, lightweight-only
	private static String enablePortalIntegration=null;
	private static String defaultPortalURL=null;
	
	private static String widgetPackageValidationClass=null;
	private static String widgetPackageValidationOptions=null;
	private static boolean systemTEnabled = false;
	private static int mashupRuntimeMaxRecursionDepth = 24;
	private static int memoryThresholdPercent = 95;
	
	private static boolean sessionSecurityEnabled = false;
	private static boolean optimJNDIEnabled = false;
	
	//Host names and IPs of this machine, mapped to its IP
	private static HashMap<String,String> serverNameMap = null; 
	// hostnames and IPs resolved from base.url
	private static Set<String> baseUrlHostNames = null; 

	/**
	 * Reads the stream, then sets each field in a fixed order; the first parse or decrypt failure
	 * stops the remaining assignments and surfaces as a HubException. Optional numeric keys fall
	 * back to the current getter value or a fixed default. The four FCM MBean, UDP and RMI ports
	 * and smtp.port are parsed without a check, so a missing or non-numeric value aborts the load.
	 */
	public static void loadConfigFile(InputStream path) throws HubException{
		// A new configurator is created on every call, so a reload drops keys that only the
		// previous stream had.
		pc= new PropertiesConfigurator();
		try {
			pc.readProperties(path);
				
			setWorkingDir(pc.getProperty("app.work.dir"));			
			setApplicationPath(pc.getProperty("app.path"));
			setBaseURL(pc.getProperty("base.url"));			
			setAppServer(pc.getProperty("app.server"));
			
			String port = pc.getProperty("app.server.ssl.port");
			// A missing or empty key passes the current value back in, so the default or a
			// previously loaded port survives; for example, a reload without the key after a load
			// of 9443 keeps 9443.
			setSslPort((port != null && port.length() > 0) ? Integer.parseInt(port) : getSslPort());

			port = pc.getProperty("app.server.http.port");
			setHttpPort((port != null && port.length() > 0) ? Integer.parseInt(port) : getHttpPort());
			
			String timeout = pc.getProperty("app.server.ajax.timeout");			
			setAjaxTimeout((timeout != null && timeout.length() > 0) ? Integer.parseInt(timeout) : getAjaxTimeout());
			
			timeout = pc.getProperty("app.server.upload.timeout");
			setUploadTimeout((timeout != null && timeout.length() > 0) ? Integer.parseInt(timeout) : getUploadTimeout());
			timeout = pc.getProperty("app.server.urlconnection.timeout");
			setUrlConnectionTimeout((timeout != null && timeout.length() > 0) ? Integer.parseInt(timeout) : getUrlConnectionTimeout());
			
			String enforceHost = pc.getProperty("app.server.ssl.enforcehostname");
			// Only a missing key means true; any present value other than "true" (ignoring case)
			// gives false.
			setShouldEnforceHostname((enforceHost != null) ? Boolean.parseBoolean(enforceHost) : true);
			
			fcmHost = pc.getProperty("fcm.host");
			fcmPassword = pc.getProperty("fcm.password");
			// fcm.port and fcm.ssl.port are read further down, where an empty value (as
			// "fcmConfig remove" writes) keeps the current port.
			fcmMBeanPort =     Integer.parseInt(pc.getProperty("fcm.mbean.config.port"));
			fcmMBeanRuntimePort = Integer.parseInt(pc.getProperty("fcm.mbean.runtime.port"));
			fcmUdpPort =    Integer.parseInt(pc.getProperty("fcm.udp.port"));  
			fcmRmiPort =    Integer.parseInt(pc.getProperty("fcm.rmi.port")); 

			setSystemTEnabled(pc.getProperty("systemt.enabled"));
			
			setSessionSecurityEnabled(pc.getProperty("session.security.enabled"));
			setOptimJNDIEnabled(pc.getProperty("optim.jndi.enabled"));

			String maxDepth = pc.getProperty("mashup.runtime.maxRecursionDepth");
			// A missing or empty value gives a depth of 16.
			setMashupRuntimeMaxRecursionDepth((maxDepth != null && maxDepth.length() > 0) ? Integer.parseInt(maxDepth) : 16);
			
			setMashupBuilderURL(pc.getProperty("mashupBuilderURL"));
			setSmtpHost(pc.getProperty("smtp.host") );
			setSmtpPort(Integer.parseInt(pc.getProperty("smtp.port")));
			setHubDbHost(pc.getProperty("hubdb.host") );
			setHubDbName(pc.getProperty("hubdb.name") );
			setHubDbPort(pc.getProperty("hubdb.port") );
			setHubDbSchema(pc.getProperty("hubdb.schema") );
			setHubDbServer(pc.getProperty("hubdb.server") );
			setHubDbType(pc.getProperty("hubdb.type") );
			setHubDbUsername(pc.getProperty("hubdb.username") );
			setHubDbMigratedUser(pc.getProperty("hubdb.migrated.username"));
			// Boolean.parseBoolean is false for a missing key or any text other than "true".
			setHubDbDebug(Boolean.parseBoolean(pc.getProperty("hubdb.debug")));
			
			
			String pwd = pc.getProperty("hubdb.password");
			if (pwd != null && pwd.length() > 0) {
				// Stored passwords are MIME Base64 text of PBE-encrypted bytes; the bytes are
				// decoded and decrypted, then turned into a String with the platform charset. An
				// empty or missing value leaves the current password unchanged.
				setHubDbPassword(new String(PBEHelper.decrypt(Base64.getMimeDecoder().decode(pwd))));
			}
			
			String mpwd = pc.getProperty("hubdb.migrated.password");
			if (mpwd != null && mpwd.length() > 0) {
				setHubDbMigratedPassword(new String(PBEHelper.decrypt(Base64.getMimeDecoder().decode(mpwd))));
			}

			Properties pr2 = pc.getProperties();
			Enumeration<?> pr_names2 = pr2.propertyNames();
			String pr_name2 = null;
			try {
				// nextElement() throws NoSuchElementException once the names run out
				pr_name2 = (String)pr_names2.nextElement();
				while(pr_name2 != null){
					if(pr_name2.startsWith("database")) {
						// Names have the form database.<db>.<prop>; for "database.sales.url",
						// dbname is the text between the first two dots ("sales") and propertyName
						// is the rest ("url"). A name with fewer than two dots makes substring
						// throw, which the outer catch turns into a HubException.
						String dbname = pr_name2.substring(pr_name2.indexOf(".") + 1, pr_name2.indexOf(".", pr_name2.indexOf(".") + 1));
						String propertyName = pr_name2.substring(pr_name2.indexOf(".", pr_name2.indexOf(".") + 1) + 1);
						String value = pc.getProperty(pr_name2);
						DatabasesInfo.setDatabaseProperty(dbname, propertyName, value);
					}
					pr_name2 = (String)pr_names2.nextElement();
				}
			}
			catch(NoSuchElementException e) {
				// no more properties, that's ok
			}
			setProxyHost(pc.getProperty("http.proxyHost"));
			setProxyUser(pc.getProperty("http.proxyUser"));
			// proxySet comes only from the flag, independent of whether proxyHost is filled.
			setProxySet(Boolean.parseBoolean(pc.getProperty("http.proxySet")));

			String proxy_pwd = pc.getProperty("http.proxyPassword");
			if (proxy_pwd != null && proxy_pwd.length() > 0) {
				setProxyPassword(new String(PBEHelper.decrypt(Base64.getMimeDecoder().decode(proxy_pwd))));
			}
			port = pc.getProperty("http.proxyPort");
			// An empty or missing port resets to -1 instead of keeping the previous value.
			setProxyPort( (port != null && port.length() > 0) ? Integer.parseInt(port) : -1);
			setPaletteURL(pc.getProperty("palette.url"));
    		
    		String prefPageSizeString = pc.getProperty("os.pagesize.pref");
    		if(prefPageSizeString!= null && prefPageSizeString.length() > 0) {
    			// A missing or empty value keeps the current page size, 20 by default.
    			setOsPrefferedPageSize(Integer.parseInt(prefPageSizeString));
    		}
    		
    		String maxConns = pc.getProperty("cp.conns.max");
			setCpMaximumConns((maxConns != null && maxConns.length() > 0) ? Integer.parseInt(maxConns) : 50);

    		String deployPackage = pc.getProperty("deployIWidgetPackage");
    		// Only none, admin-only, all and lightweight-only are accepted; anything else,
    		// including an empty or missing value, becomes "all".
    		setDeployIWidgetPackage( (deployPackage!= null) && (deployPackage.length() > 0) && ((deployPackage.equals("none")) || (deployPackage.equals("admin-only")) || (deployPackage.equals("all")) || (deployPackage.equals("lightweight-only")))?deployPackage:"all");
			
			String enablePortalIntegration = pc.getProperty("enablePortalIntegration");
			setEnablePortalIntegration(enablePortalIntegration);
			
			String defaultPortalURL = pc.getProperty("defaultPortalURL");
			setDefaultPortalURL(defaultPortalURL);
			
			String widgetPackageValidationClass = pc.getProperty("widget.package.validation.class");
			setWidgetPackageValidationClass(widgetPackageValidationClass);
			
			String widgetPackageValidationOptions = pc.getProperty("widget.package.validation.options");
			setWidgetPackageValidationOptions(widgetPackageValidationOptions);

			// Reapplies fcm.host through the setter after it was already assigned directly above.
			setFCMHost(pc.getProperty("fcm.host"));

			port = pc.getProperty("fcm.port");
			setFCMPort((port != null && port.length() > 0) ? Integer.parseInt(port) : getFCMPort());

			port = pc.getProperty("fcm.ssl.port");
			setFCMSslPort((port != null && port.length() > 0) ? Integer.parseInt(port) : getFCMSslPort());

			// optional; a missing or invalid value keeps the default
			try {
				String memThreshold = pc.getProperty("memory.threshold");
				setMemoryThreshold(Integer.parseInt(memThreshold));
			} catch(Exception e) {
			}
			// Rebuilds the local host-name map on every load; an UnknownHostException here fails
			// the whole load.
			initServerNameInfo();
		} catch (Exception e) {
			// Any exception, including NumberFormatException and decrypt failures, reaches the
			// caller as a HubException carrying only the message text.
			throw new HubException(e.getLocalizedMessage());
		} finally {	
			// Marked configured even when the load threw, so isConfigured alone does not show a
			// successful load.
			configured = true;
		}
	}
	
	/*
	 *  Update the config file and cache
	 * Method will determine if Hub is running on WebSphere. If so, 
	 * dynamic cache is updated. If not, config file is updated.
	 */
	public static void syncConfigFile(Map<String,String> configMap, String path)
			throws HubException {

		// On WebSphere the map goes to the distributed cache instead of disk. If the cache region
		// cannot be found or caching is off, the current static fields are written to path
		// instead; configMap itself is not written in that case.
		if (isWAS()) {
			log.debug("save configuration in dyna cache ");

			try {
				DistributedObjectCache map = getConfigCacheRegion();
				
				// The map is stored under one fixed key, so each sync replaces the previous one.
				map.put("SAVE_SERVER_CONFIG_INI_FILE", configMap);
				
				
			} catch(NamingException e) {
				log.debug("Resource not found : " + e.getMessage());
				// Fall back to writing the config file.
				saveConfig(path); 
				log.debug("Configuration saved ");
				
			} catch(CacheException e) {
				log.debug("CacheException : " + e.getMessage());
				// Fall back to writing the config file.
				saveConfig(path); 
				log.debug("Configuration saved ");
			}

			log.debug("saved configuration in dyna cache");
		} else {
			// This is not WebSphere. Update this config file.
			saveConfig(path); 
		}
		
	}

	public static void saveConfigFile(String path)
	throws HubException {
	    saveConfig(path);
	}

	/**
	 * Copies every field back into pc under the same keys loadConfigFile reads, so a load followed
	 * by a save round-trips them; then writes to path.
	 */
	public static void saveConfig(String path) throws HubException{
		try{
			// pc only exists after loadConfigFile, so saving before a load fails here and is
			// rethrown as a HubException.
			if(pc == null)
				throw new IllegalStateException("The config file was not initialized.");

			pc.setProperty("app.work.dir", getWorkingDir());
			pc.setProperty("app.path", getApplicationPath());
			pc.setProperty("base.url",getBaseURL() );		
			pc.setProperty("app.server", getAppServer() );
			pc.setProperty("app.server.ssl.port", String.valueOf(getSslPort()));
			pc.setProperty("app.server.http.port", String.valueOf(getHttpPort()));
			pc.setProperty("app.server.ajax.timeout", String.valueOf(getAjaxTimeout()));
			pc.setProperty("app.server.upload.timeout", String.valueOf(getUploadTimeout()));
			pc.setProperty("app.server.urlconnection.timeout", String.valueOf(getUrlConnectionTimeout()));
			pc.setProperty("app.server.ssl.enforcehostname", String.valueOf( shouldEnforceSSLHostname() ));
			pc.setProperty("mashupBuilderURL", getMashupBuilderURL() );
			pc.setProperty("smtp.host", getSmtpHost());
			pc.setProperty("smtp.port", String.valueOf(getSmtpPort()));

			pc.setProperty("hubdb.host", getHubDbHost() );
			pc.setProperty("hubdb.name", getHubDbName() );
			pc.setProperty("hubdb.port", getHubDbPort() );
			pc.setProperty("hubdb.schema", getHubDbSchema() );
			pc.setProperty("hubdb.server", getHubDbServer() );
			pc.setProperty("hubdb.type", getHubDbType() );
			pc.setProperty("hubdb.username", getHubDbUsername() );
			pc.setProperty("hubdb.migrated.username", getHubDbMigratedUser() );
			pc.setProperty("hubdb.debug", Boolean.toString(getHubDbDebug()));
			

			String pwd = getHubDbPassword();
			if (pwd != null && pwd.length() > 0) {
				// Mirrors the load: PBE-encrypt the platform-charset bytes, then MIME Base64
				// encode; an empty or null password is written as an empty string.
				pc.setProperty("hubdb.password", Base64.getMimeEncoder().encodeToString(PBEHelper.encrypt(pwd.getBytes())));
			} else {
				pc.setProperty("hubdb.password", "");
			}
			String mpwd = getHubDbMigratedPassword();
			if (mpwd != null && mpwd.length() > 0) {
				pc.setProperty("hubdb.migrated.password", Base64.getMimeEncoder().encodeToString(PBEHelper.encrypt(mpwd.getBytes())));
			} else {
				pc.setProperty("hubdb.migrated.password", "");
			}
			
			// Writes each entry of DatabasesInfo back as database.<db>.<prop>, the same form
			// loadConfigFile parses.
			HashMap<String, HashMap<String, String>> db = DatabasesInfo.getDatabases();
			Set<String> keys = db.keySet();
			Iterator<String> ki = keys.iterator();
			while(ki.hasNext()) {
				String db_name = (String)ki.next();
				HashMap<String, String> properties = db.get(db_name);
				Set<String> prop_names = properties.keySet();
				Iterator<String> pi = prop_names.iterator();
				while(pi.hasNext()) {
					String prop_name = (String)pi.next();
					String prop_value = (String)properties.get(prop_name);
					String prop_str = "database." + db_name + "." + prop_name;
					pc.setProperty(prop_str, prop_value);
				}
			}

			pc.setProperty("os.pagesize.pref", Integer.toString(osPrefferedPageSize));
			pc.setProperty("cp.conns.max", String.valueOf(getCpMaximumConns()));
			pc.setProperty("deployIWidgetPackage", getDeployIWidgetPackage());

			pc.setProperty("enablePortalIntegration", String.valueOf(getEnablePortalIntegration()));

			pc.setProperty("widget.package.validation.class", getWidgetPackageValidationClass());
			pc.setProperty("widget.package.validation.options", getWidgetPackageValidationOptions());

			pc.setProperty("fcm.host", getFCMHost());
			pc.setProperty("fcm.password", getFCMPassword());
			pc.setProperty("fcm.port", Integer.toString(getFCMPort()));
			pc.setProperty("fcm.ssl.port", Integer.toString(getFCMSslPort()));
			
			pc.setProperty("fcm.mbean.config.port", Integer.toString(getFcmMBeanPort()));
			pc.setProperty("fcm.mbean.runtime.port", Integer.toString(getFCMMBeanRuntimePort()));
			pc.setProperty("fcm.udp.port", Integer.toString(getFCMUdpPort()));
			pc.setProperty("fcm.rmi.port", Integer.toString(getFCMRmiPort()));
	
			pc.setProperty("mashup.runtime.maxRecursionDepth", Integer.toString(getMashupRuntimeMaxRecursionDepth()) );
			pc.setProperty("memory.threshold", Integer.toString(getMemoryThreshold()) );
			// Nothing reaches disk until all properties are set, so a failure in any earlier step
			// leaves the file as it was.
			pc.writeProperties(path);

		}catch(Exception e){
			throw new HubException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns a constant; no configuration key is consulted.
	 */
	public static boolean isLdapEnabled(){
		return false;				
	}
	
	public static boolean isAwsEnabled(){
		return false;				
	}
	

	/**
	 * Compared case-sensitively against the app.server value, so "websphere" does not match.
	 */
	public static boolean isWAS(){
		return "WebSphere".equals(getAppServer());
	}
	
	public static boolean isLWI(){
		return "LotusExpeditor".equals(getAppServer());
	}
	
	public static String getSmtpHost() {
		return smtpHost;
	}
	protected static void setSmtpHost(String smtpHost) {
		ConfigFileHelper.smtpHost = smtpHost;
	}
	public static int getSmtpPort() {
		return smtpPort;
	}
	protected static void setSmtpPort(int smtpPort) {
		ConfigFileHelper.smtpPort = smtpPort;
	}

	public static String getApplicationPath() {
		return applicationPath;
	}

	public static void setApplicationPath(String applicationPath) {
		ConfigFileHelper.applicationPath = applicationPath;
	}

	public static String getBaseURL() {
		return baseURL;
	}

	/**
	 * Besides storing the URL, rebuilds baseUrlHostNames from its host: the lowercased host plus
	 * every canonical name and IP it resolves to. When no host can be extracted, the previous set
	 * is kept.
	 */
	public static void setBaseURL(String baseURL) {
		ConfigFileHelper.baseURL = baseURL;
		
		String baseUrlHost = getHostNameFromBaseUrl();
		if(baseUrlHost != null) {
			Set<String> bUrlHosts = new HashSet<String>();
			bUrlHosts.add(baseUrlHost.toLowerCase());
			try {
				ConfigFileHelper.lookupServerNames(baseUrlHost, bUrlHosts);
			} catch (UnknownHostException e) {
				//ignored; the host name from base.url is still kept
			}
			// The set is replaced as a whole instead of being modified in place, so readers of the
			// old set see no partial update.
			baseUrlHostNames = bUrlHosts;
		}
	}

	public static String getHubDbType() {
		return hubDbType;
	}

	public static void setHubDbType(String hubDbType) {
		ConfigFileHelper.hubDbType = hubDbType;
	}

	public static String getHubDbHost() {
		return hubDbHost;
	}

	public static void setHubDbHost(String hubDbHost) {
		ConfigFileHelper.hubDbHost = hubDbHost;
	}

	public static String getHubDbUsername() {
		return hubDbUsername;
	}

	public static void setHubDbUsername(String hubDbUsername) {
		ConfigFileHelper.hubDbUsername = hubDbUsername;
	}
	
	public static void setHubDbMigratedUser(String user) {
		hubDbMigratedUser = user;
	}
	
	public static String getHubDbMigratedUser() {
		return hubDbMigratedUser;
	}

	public static String getHubDbPassword() {
		return hubDbPassword;
	}
	
	public static void setHubDbPassword(String hubDbPassword) {
		ConfigFileHelper.hubDbPassword = hubDbPassword;
	}
	
	public static String getHubDbMigratedPassword() {
		return hubDbMigratedPassword;
	}
	
	public static void setHubDbMigratedPassword(String password) {
		hubDbMigratedPassword = password;
	}

	public static String getHubDbName() {
		return hubDbName;
	}

	public static void setHubDbName(String hubDbName) {
		ConfigFileHelper.hubDbName = hubDbName;
	}

	public static String getHubDbPort() {
		return hubDbPort;
	}

	public static void setHubDbPort(String hubDbPort) {
		ConfigFileHelper.hubDbPort = hubDbPort;
	}

	public static String getHubDbServer() {
		return hubDbServer;
	}

	public static void setHubDbServer(String hubDbServer) {
		ConfigFileHelper.hubDbServer = hubDbServer;
	}

	public static String getHubDbSchema() {
		return hubDbSchema;
	}

	public static void setHubDbSchema(String hubDbSchema) {
		ConfigFileHelper.hubDbSchema = hubDbSchema;
	}

	public static boolean isProxySet() {
		return proxySet;
	}

	public static void setProxySet(boolean proxySet) {
		ConfigFileHelper.proxySet = proxySet;
	}

	public static String getProxyHost() {
		return proxyHost;
	}

	public static void setProxyHost(String proxyHost) {
		ConfigFileHelper.proxyHost = proxyHost;
	}

	public static int getProxyPort() {
		return proxyPort;
	}

	public static void setProxyPort(int proxyPort) {
		ConfigFileHelper.proxyPort = proxyPort;
	}

	public static String getProxyUser() {
		return proxyUser;
	}

	public static void setProxyUser(String proxyUser) {
		ConfigFileHelper.proxyUser = proxyUser;
	}

	public static String getProxyPassword() {
		return proxyPassword;
	}

	public static void setProxyPassword(String proxyPassword) {
		ConfigFileHelper.proxyPassword = proxyPassword;
	}

	public static String getPaletteURL() {
		return paletteURL;
	}

	protected static void setPaletteURL(String paletteURL) {
		ConfigFileHelper.paletteURL = paletteURL;
	}

	public static String getAppServer() {
		return appServer;
	}

	public static void setAppServer(String appServer) {
		ConfigFileHelper.appServer = appServer;
	}

	public static int getSslPort(){
		return sslPort;
	}
	
	/**
	 * Turning enforcement off tells SSLProtocolManager to allow host names; setting it back to
	 * true makes no matching call.
	 */
	public static void setShouldEnforceHostname(boolean enforce) {
		sslEnforceHostname = enforce;
		if(!sslEnforceHostname) {
			SSLProtocolManager.allowHostnames();
		}
	}
	
	public static boolean shouldEnforceSSLHostname() {
		return sslEnforceHostname;
	}
	
	public static void setSslPort(int sslPort){
		ConfigFileHelper.sslPort = sslPort;
	}

	public static int getHttpPort() {
		return httpPort;
	}
	
	public static void setHttpPort(int port) {
		httpPort = port;
	}

	public static String getWorkingDir() {
		return workingDir;
	}

	public static void setWorkingDir(String workingDir) {
		ConfigFileHelper.workingDir = workingDir;
	}

	public static int getOsPrefferedPageSize() {
		return osPrefferedPageSize;
	}

	public static void setOsPrefferedPageSize(int osPrefferedPageSize) {
		ConfigFileHelper.osPrefferedPageSize = osPrefferedPageSize;
	}

	public static boolean isConfigured() {
		return configured;
	}

    public static void setCpMaximumConns(int cpMaxConns) {
    	ConfigFileHelper.cpMaxConns = cpMaxConns;
    }
    
    public static int getCpMaximumConns() {
    	return cpMaxConns;
    }

    public static void setDeployIWidgetPackage(String deployIWidgetPackage) {
    	ConfigFileHelper.deployIWidgetPackage = deployIWidgetPackage;
    }
    
    public static String getDeployIWidgetPackage(){
    	return deployIWidgetPackage;
    }
    
	public static void setEnablePortalIntegration(String value) {
		ConfigFileHelper.enablePortalIntegration = value;
	}

	public static String getEnablePortalIntegration() {
		return enablePortalIntegration;
	}

	public static void setDefaultPortalURL(String value) {
		ConfigFileHelper.defaultPortalURL = value;
	}

	public static String getDefaultPortalURL() {
		return defaultPortalURL;
	}

	public static String getWidgetPackageValidationClass(){
		return widgetPackageValidationClass;
	}
	
	public static void setWidgetPackageValidationClass(String value){
		widgetPackageValidationClass = value;
	}

	public static String getWidgetPackageValidationOptions(){
		return widgetPackageValidationOptions;
	}
	
	public static void setWidgetPackageValidationOptions(String value){
		widgetPackageValidationOptions = value;
	}

	public static boolean getHubDbDebug() {
		return hubDbDebug;
	}

	public static void setHubDbDebug(boolean debug) {
		hubDbDebug = debug;
	}
	
	/**
	 * Reads fcm.host from the loaded properties, not from the fcmHost field, so setFCMHost does
	 * not change the result; a blank or whitespace-only host means disabled.
	 */
	public static boolean isFeedControlEnabled() {
		if(pc == null || pc.getProperty("fcm.host") == null || pc.getProperty("fcm.host").trim().length() <= 0) {
			return false; 
		} else {
			return true;
		}
	}

	public static String getFCMHost() {
		return fcmHost;
	}

	public static void setFCMHost(String fcmHost) {
		ConfigFileHelper.fcmHost = fcmHost;
	}
	
	public static String getFCMPassword() {
		return fcmPassword;
	}

	public static void setFCMPassword(String fcmPassword) {
		ConfigFileHelper.fcmPassword = fcmPassword;
	}

	public static int getFCMPort() {
		return fcmPort;
	}

	public static void setFCMPort(int fcmPort) {
		ConfigFileHelper.fcmPort = fcmPort;
	}

	public static int getFCMSslPort() {
		return fcmSslPort;
	}
	
	public static void setFCMSslPort(int fcmSslPort) {
		ConfigFileHelper.fcmSslPort = fcmSslPort;
	}
	
	public static int getFcmMBeanPort() {
		return ConfigFileHelper.fcmMBeanPort;
	}
	public static void setFcmMBeanPort(int fcmMBeanPort) {
		ConfigFileHelper.fcmMBeanPort = fcmMBeanPort;
	}
	public static int getFCMMBeanRuntimePort() {
		return ConfigFileHelper.fcmMBeanRuntimePort;
	}
	public static void setFCMMBeanRuntimePort(int fcmMBeanRuntimePort) {
		ConfigFileHelper.fcmMBeanRuntimePort = fcmMBeanRuntimePort;
	}
	public static int getFCMUdpPort() {
		return ConfigFileHelper.fcmUdpPort;
	}
	public static void setFCMUdpPort(int fcmUdpPort) {
		ConfigFileHelper.fcmUdpPort = fcmUdpPort;
	}
	
	public static int getFCMRmiPort() {
		return ConfigFileHelper.fcmRmiPort;
	}
	
	public static void setFCMRmiPort(int fcmRmiPort) {
		ConfigFileHelper.fcmRmiPort = fcmRmiPort;
	}

	public static void setSystemTEnabled(String enabled) {
		systemTEnabled = Boolean.parseBoolean(enabled);
	}
	
	public static void setMemoryThreshold(int threshold) { memoryThresholdPercent = threshold; }
	public static int getMemoryThreshold() { return memoryThresholdPercent; }
	
	public static boolean isSystemTEnabled() {
		return systemTEnabled;
	}

	public static void setMashupRuntimeMaxRecursionDepth(int maxDepth) {
		mashupRuntimeMaxRecursionDepth = maxDepth;
	}

	public static int getMashupRuntimeMaxRecursionDepth() {
		return mashupRuntimeMaxRecursionDepth;
	}
	
	public static void setSessionSecurityEnabled(String enabled) {
		sessionSecurityEnabled = Boolean.parseBoolean(enabled);
	}
	
	public static boolean isSessionSecurityEnabled() {
		return sessionSecurityEnabled;
	}

	public static void setOptimJNDIEnabled(String enabled) {
		optimJNDIEnabled = Boolean.parseBoolean(enabled);
	}
	
	public static boolean isOptimJNDIEnabled() {
		return optimJNDIEnabled;
	}
	
	/**
	 * Looks up host info for current machine
	 */
	public static void initServerNameInfo() throws UnknownHostException {
		// Maps every name and address of this machine to its IP text; getServerIp and
		// isLocalCatalogHost look host names up here.
		serverNameMap = new HashMap<String,String>(); 
		InetAddress hostAddr = InetAddress.getLocalHost();
		if(hostAddr != null) {
			String hostIP = hostAddr.getHostAddress();
			
			// Resolving the IP text yields the canonical names and addresses of that IP, each
			// stored as a key pointing to the same IP.
			Set<String> localHostNames = lookupServerNames(hostIP);
			for(String hname : localHostNames) {
				serverNameMap.put(hname, hostIP);
			}
			// Loopback spellings map to the machine's real IP, not to 127.0.0.1.
			serverNameMap.put("localhost", hostIP);
			serverNameMap.put("127.0.0.1", hostIP);
			// These two pseudo-keys hold names rather than an IP; getServerNames removes them.
			serverNameMap.put("hostname", hostAddr.getHostName());
			serverNameMap.put("chostname", hostAddr.getCanonicalHostName());
		}
	}

	/**
	 * A host counts as local if it maps to this machine's IP or appears among the names resolved
	 * from base.url; the comparison is case-insensitive because both sets are stored in lowercase.
	 */
	public static boolean isLocalCatalogHost(String hname) {
		if(hname == null) {
			return false;
		} else {
			hname = hname.toLowerCase();
		}
		
		if(getServerIp(hname) != null) 
			return true;
		else if(baseUrlHostNames != null && baseUrlHostNames.contains(hname)) 
			return true;
			
		return false;
	}
	
	/**
	 * Builds the map on first use; returns null if the local host cannot be resolved. hostName
	 * must not be null.
	 */
	public static String getServerIp(String hostName) {
		if( serverNameMap == null ) {
			try {
				initServerNameInfo();
			} catch(UnknownHostException ue) {
				return null;
			}
		}
		
		return serverNameMap.get( hostName.toLowerCase() );
	}
	
	/**
	 * Returns a fresh copy, so callers may modify it; it is null when the local host cannot be
	 * resolved.
	 */
	public static Set<String> getServerNames() {
		if( serverNameMap == null ) {
			try {
				initServerNameInfo();
			} catch(UnknownHostException ue) {
				return null;
			}
		}
		Set<String> sNames = new HashSet<String>(serverNameMap.keySet());
		sNames.remove("hostname");
		sNames.remove("chostname");
		
		if(baseUrlHostNames != null) {
			sNames.addAll(baseUrlHostNames);
		}
		return sNames;
	}
	
	/**
	 * Convenience form that collects the names into a new set.
	 */
	private static Set<String> lookupServerNames(String hNameOrIP) throws UnknownHostException {
		Set<String> sNames = new HashSet<String>();
		lookupServerNames(hNameOrIP, sNames);
		return sNames;
	}
	
	/**
	 * Adds, for each address the name or IP resolves to, its lowercased canonical name and its IP
	 * text. Java returns the IP text as the canonical name when reverse lookup fails, so an
	 * address may add the same string twice, which the set merges.
	 */
	private static void lookupServerNames(String hNameOrIP, Set<String> sNames) throws UnknownHostException {
		if(sNames == null) 
			return;
		
		if(hNameOrIP == null) {
			log.debug("Warning: tried looking up a 'null' host/IP...");
			return;
		}

		// Throws UnknownHostException when the name cannot be resolved; callers either ignore it
		// or let it propagate.
		InetAddress[] allInetAddresses = InetAddress.getAllByName(hNameOrIP);
		
		if(allInetAddresses != null) {
			String hName = null;
			String ipaddr = null;
			for(int i=0; i<allInetAddresses.length; i++) {
				hName = allInetAddresses[i].getCanonicalHostName();
				if(hName != null) {
					sNames.add(hName.toLowerCase());
					log.debug("base.url #" + (i+1) + ": " + hName);
				}
				
				ipaddr = allInetAddresses[i].getHostAddress();
				if(ipaddr != null) {
					sNames.add(ipaddr); 
					log.debug("base.url IP #" + (i+1) + ": " + ipaddr);
				}
			}
		}
	}
	
	public static int getAjaxTimeout() {
		return ajaxTimeout;
	}

	public static void setAjaxTimeout(int ajaxTimeout) {
		ConfigFileHelper.ajaxTimeout = ajaxTimeout;
	}
	
	public static int getUploadTimeout() {
		return uploadTimeout;
	}

	public static void setUploadTimeout(int uploadTimeout) {
		ConfigFileHelper.uploadTimeout = uploadTimeout;
	}

	/**
	 * @return the connect timeout in ms of the URL connections feeds and services open, 0 for none
	 */
	public static int getUrlConnectionTimeout() {
		return urlConnectionTimeout;
	}

	public static void setUrlConnectionTimeout(int urlConnectionTimeout) {
		ConfigFileHelper.urlConnectionTimeout = urlConnectionTimeout;
	}
	
	public static String getMashupBuilderURL() {
		return mashupBuilderURL;
	}

	public static void setMashupBuilderURL(String mashupBuilderURL) {
		ConfigFileHelper.mashupBuilderURL = mashupBuilderURL;
	}
	
	// Removes a legacy property during an upgrade
	public static void removePropertyForUpgrade(String propertyKey) {
		// Does nothing before a load. A key that saveConfig sets will come back on the next save.
		if (pc != null) {
			pc.removeProperty(propertyKey);
		}
	}
	
	/**
	 * Checks that dynamic caching is enabled before the JNDI lookup, so a disabled cache gives a
	 * CacheException instead of a naming failure.
	 */
	public static DistributedObjectCache getConfigCacheRegion()
	throws NamingException, CacheException {
		if (!DynamicCacheAccessor.isCachingEnabled()) {
			String msg = "DynaCache Service is not enabled";
			log.error(msg);
			throw new CacheException(msg);
		}

		// A new naming context is created on every call; nothing is cached between calls.
		InitialContext ic = new InitialContext();
		DistributedObjectCache objCache = (DistributedObjectCache)ic.lookup("services/cache/"
				+ CONFIGURATION_DYNA_CACHE_REGION);
		
		return objCache;
	}
	
	/**
	 * Returns the host part of baseURL, or null when baseURL is null or no host can be found.
	 */
	public static String getHostNameFromBaseUrl() {
		String domainName = null;
		
		if(baseURL != null) {
			try {
				URI baseURI = new URI(baseURL); 
				domainName = baseURI.getHost();
			} catch(URISyntaxException e) {
				// not a valid URI; cut the host out of the string by hand
				String bUrl = baseURL;
				int pos1 = bUrl.indexOf("://");
				if(pos1 > 0) {
					pos1 += 3;
					int pos2 = -1;
					int colon = bUrl.indexOf(":", pos1);
					int slash = bUrl.indexOf("/", pos1);
					if(colon < 0) {
						if(slash > 0) {
							pos2 = slash;
						} else {
							pos2 = bUrl.length();
						}
					} else if(slash < 0) {
						pos2 = colon;
					} else {
						pos2 = (colon < slash)? colon: slash;
					}
					domainName = bUrl.substring(pos1,pos2);
				}
			}
		}
		
		return domainName;
	}
	
	/**
	 * Returns an empty string, not null, when sUrl cannot be parsed as a URL.
	 */
	public static String getHostFromUrl(String sUrl) {
		String hostname = "";
		try {
			URL url = new URL(sUrl);
			hostname = url.getHost();
		} catch (MalformedURLException e) {
			log.error("MalformedURLException: "+e.getMessage());
		}
		return hostname;
	}
}
