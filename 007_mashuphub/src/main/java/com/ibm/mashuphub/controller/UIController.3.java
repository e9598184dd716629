package com.ibm.mashuphub.controller;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.ProductInfo;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.fcm.FeedControl;
import com.ibm.mashuphub.fcm.FeedControlImpl;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.FeedControlHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ResourcesTable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves the admin configuration editor, applies configuration updates, and reports product
 * version details.
 */
public class UIController extends MashupHubServlet {
	
	private static final Log log = LogFactory.getLog(UIController.class);
	
	// current settings for the admin config editor
	private Object configEditor(HttpServletRequest request, RequestData rdata){
		JSONObject result = new JSONObject();
		String hostname ="";
		String path="";
		try{
			URL url = new URL(ConfigFileHelper.getBaseURL());
			hostname = url.getHost();
			path = url.getPath();
		}catch(Exception ex){
			// If the base URL cannot be parsed, the editor shows localhost as the host.
			hostname = "localhost";
		}
		result.put("code", -5);
		result.put("httpPort", ConfigFileHelper.getHttpPort());
		result.put("sslPort", ConfigFileHelper.getSslPort());
		result.put("hostName", hostname);		
		// Stored milliseconds are shown as whole seconds, so 1500 shows as 1.
		result.put("ajaxTimeout", ConfigFileHelper.getAjaxTimeout() / 1000);
		result.put("uploadTimeout", ConfigFileHelper.getUploadTimeout() / 1000);
		result.put("mashupBuilderUrl", ConfigFileHelper.getMashupBuilderURL());
		result.put("fcmPort", ConfigFileHelper.getFCMPort());
		result.put("fcmSslPort", ConfigFileHelper.getFCMSslPort());
		result.put("fcmMbeanConfigPort", ConfigFileHelper.getFcmMBeanPort());
		result.put("fcmMbeanRuntimePort", ConfigFileHelper.getFCMMBeanRuntimePort());
		result.put("fcmUdpPort", ConfigFileHelper.getFCMUdpPort());
		result.put("fcmRmiPort", ConfigFileHelper.getFCMRmiPort());
		return result;
	}
	
	// a port counts as free when connecting to it fails with an I/O error
	public static boolean isPortFree(String host, int port) {
		Socket socket = new Socket();
		boolean free = false;
		
		try {
			socket.connect(new InetSocketAddress(host, port));
			free = false;
		} catch (IOException e) {
			free = true;
		} catch (Throwable t) {
			free = false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		
		return free;
	}
	
	/**
	 * Each parameter is validated in turn, and the first invalid one returns an error result with
	 * code 12 before anything is written. Absent or blank parameters keep their current values,
	 * except the mashup builder URL.
	 */
	private String configUpdate(RequestData rdata) throws HubException{
		ResourceBundle i18n = getNLSBundle(rdata.getLocale());
		
		int httpPort = ConfigFileHelper.getHttpPort();
		int sslPort = ConfigFileHelper.getSslPort();
		String hostname = ConfigFileHelper.getHostFromUrl(ConfigFileHelper.getBaseURL());
		int ajaxTimeout = ConfigFileHelper.getAjaxTimeout();
		int uploadTimeout = ConfigFileHelper.getUploadTimeout();
		int FCMhttpPort = ConfigFileHelper.getFCMPort();
		int FCMsslPort = ConfigFileHelper.getFCMSslPort();
		int FCMMBeanConfigPort = ConfigFileHelper.getFcmMBeanPort();
		int FCMMBeanRuntimePort = ConfigFileHelper.getFCMMBeanRuntimePort();
		int FCMUdpPort = ConfigFileHelper.getFCMUdpPort();
		int FCMRmiPort = ConfigFileHelper.getFCMRmiPort();
		String lotusMum = ConfigFileHelper.getMashupBuilderURL();
		Set<String> oldServerNames = ConfigFileHelper.getServerNames();
		
		// check for changes of hostname and mashuphub ports
		boolean baseUrlUpdate = false;
		
		String hostnameParam = rdata.getParameter("hostName");
		// A blank value keeps the current host. A trimmed value equal to the current host does not
		// count as a change.
		if (hostnameParam != null && !hostnameParam.trim().equals("")
				&& !hostnameParam.trim().equals(hostname)) {
			hostname = hostnameParam.trim();
			baseUrlUpdate = true;
		}
		
		String httpPortParam = rdata.getParameter("httpPort");
		if (httpPortParam != null && !httpPortParam.trim().equals("")) {
			try {
				// The blank check trims, but this parse does not, so surrounding spaces produce
				// the invalid-port error. Zero is rejected. Only a value that differs from the
				// stored port triggers a base URL update.
				int port = Integer.parseInt(httpPortParam);
				if (port == 0) {
					return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
				}
				
				// The same port sent again leaves baseUrlUpdate untouched.
				if (port != ConfigFileHelper.getHttpPort()) {
					baseUrlUpdate = true;
					httpPort = port;
				}
			} catch (NumberFormatException e) {
				log.error("Invalid HTTP port specified: ", e);
				return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
			}
		}
		
		String sslPortParam = rdata.getParameter("sslPort");
		if (sslPortParam != null && !sslPortParam.trim().equals("")) {
			try {
				int port = Integer.parseInt(sslPortParam);
				if (port == 0) {
					return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
				}
				if (port != ConfigFileHelper.getSslPort()) {
					baseUrlUpdate = true;
					sslPort = port;
				}
			} catch (NumberFormatException e) {
				log.error("Invalid SSL port specified: ", e);
				return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
			}
		}
		
		// This is always built with https and the SSL port. It is written only when baseUrlUpdate
		// is set.
		String baseURL = "https://" + hostname + ":" + sslPort + "/mashuphub/client";
		
		// check for changes to timeouts
		String ajaxTimeoutParam = rdata.getParameter("ajaxTimeout");
		if (ajaxTimeoutParam != null && !"".equals(ajaxTimeoutParam.trim())) {
			try {
				ajaxTimeout = Integer.parseInt(ajaxTimeoutParam);
				// The editor sends seconds and the config stores milliseconds, so "30" becomes
				// 30000. A value of 0 is rejected after the conversion.
				ajaxTimeout = ajaxTimeout * 1000;
				if (ajaxTimeout == 0) {
					return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.empty.timeout"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid ajax timeout specified: ", e);
				DBHelper.rollbackTransaction();
				return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.empty.timeout"));
			}
		}
		
		String uploadTimeoutParam = rdata.getParameter("uploadTimeout");
		if (uploadTimeoutParam != null && !"".equals(uploadTimeoutParam.trim())) {
			try {
				uploadTimeout = Integer.parseInt(uploadTimeoutParam);
				uploadTimeout = uploadTimeout * 1000;
				if (uploadTimeout == 0) {
					return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.empty.timeout"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid upload timeout specified: ", e);
				DBHelper.rollbackTransaction();
				return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.empty.timeout"));
			}
		}
		
		// set mashup builder
		String lotusMumParam = rdata.getParameter("mashupBuilderUrl");
		// A missing or blank value clears the mashup builder URL instead of keeping the current
		// one.
		if (lotusMumParam != null && !"".equals(lotusMumParam.trim())) {
			lotusMum = lotusMumParam.trim();
		} else {
			lotusMum = "";
		}
		
		// set fcm http port
		String fcmPortParam = rdata.getParameter("fcmPort");
		if (fcmPortParam != null && !"".equals(fcmPortParam.trim())) {
			try {
				FCMhttpPort = Integer.parseInt(fcmPortParam.trim());
				if (FCMhttpPort == 0) {
					return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid FCM port specified: ", e);
				return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
			}
			
		}
		
		// set fcm ssl port
		String fcmSSLPortParam = rdata.getParameter("fcmSslPort");
		if (fcmSSLPortParam != null && !"".equals(fcmSSLPortParam.trim())) {
			try {
				FCMsslPort = Integer.parseInt(fcmSSLPortParam.trim());
				if (FCMsslPort == 0) {
					return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid FCM SSL port specified: ", e);
				return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
			}
		}
		
		// set MBean config port
		String fcmMBeanConfigPortParam = rdata.getParameter("fcmMbeanConfigPort");
		if (fcmMBeanConfigPortParam != null && !"".equals(fcmMBeanConfigPortParam.trim())) {
			try {
				FCMMBeanConfigPort = Integer.parseInt(fcmMBeanConfigPortParam.trim());
				if (FCMMBeanConfigPort == 0) {
					return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid FCM MBean config port specified: ", e);
				return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
			}
		}
		
		// set MBean runtime port
		String fcmMBeanRuntimePortParam = rdata.getParameter("fcmMbeanRuntimePort");
		if (fcmMBeanRuntimePortParam != null && !"".equals(fcmMBeanRuntimePortParam.trim())) {
			try {
				FCMMBeanRuntimePort = Integer.parseInt(fcmMBeanRuntimePortParam
						.trim());
				if (FCMMBeanRuntimePort == 0) {
					return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid FCM MBean runtime port specified: ", e);
				return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
			}
			
		}
		
		// set udp port
		String fcmUdpPortParam = rdata.getParameter("fcmUdpPort");
		if (fcmUdpPortParam != null && !"".equals(fcmUdpPortParam.trim())) {
			try {
				FCMUdpPort = Integer.parseInt(fcmUdpPortParam.trim());
				
				if (FCMUdpPort == 0) {
					return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid FCM UDP port specified: ", e);
				return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
			}
			
		}
		
		// set FCM RMI port (runtime.rmi.port)
		String fcmRmiPortParam = rdata.getParameter("fcmRmiPort");
		if (fcmRmiPortParam != null && !"".equals(fcmRmiPortParam.trim())) {
			try {
				FCMRmiPort = Integer.parseInt(fcmRmiPortParam.trim());
				if (FCMRmiPort == 0) {
					return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
				}
				
			} catch (NumberFormatException e) {
				log.error("Invalid FCM RMI port specified: ", e);
				return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port"));
			}
		}
		
		// store the old port configuration so it can be restored on failure
		int oldHTTPPort = ConfigFileHelper.getHttpPort();
		int oldSSLPort = ConfigFileHelper.getSslPort();
		int oldFCMHTTPPort = ConfigFileHelper.getFCMPort();
		int oldFCMSSLPort = ConfigFileHelper.getFCMSslPort();
		int oldFCMMBeanConfigPort = ConfigFileHelper.getFcmMBeanPort();
		int oldFCMMBeanRuntimePort = ConfigFileHelper.getFCMMBeanRuntimePort();
		int oldFCMRmiPort = ConfigFileHelper.getFCMRmiPort();
		int oldFCMUdpPort = ConfigFileHelper.getFCMUdpPort();
		
		// check if changed FCM ports are already taken
		boolean isFCMPortChanged = false;
		// Any differing FCM port forces the FCM to be redeployed.
		if (FCMhttpPort != oldFCMHTTPPort
				|| FCMsslPort != oldFCMSSLPort
				|| FCMMBeanConfigPort != oldFCMMBeanConfigPort
				|| FCMMBeanRuntimePort != oldFCMMBeanRuntimePort
				|| FCMRmiPort != oldFCMRmiPort || FCMUdpPort != oldFCMUdpPort) {
			isFCMPortChanged = true;
		}
		// Only ports that differ from the stored value are probed, and the probe uses the new
		// hostname. Since && binds tighter than ||, each old-versus-new test guards its own
		// isPortFree call. Unchanged ports, which the running FCM may hold, are therefore never
		// probed.
		if ((isFCMPortChanged && (oldFCMHTTPPort != FCMhttpPort && !isPortFree(hostname, FCMhttpPort) 
				|| oldFCMSSLPort != FCMsslPort && !isPortFree(hostname, FCMsslPort) 
				|| oldFCMMBeanConfigPort != FCMMBeanConfigPort && !isPortFree(hostname, FCMMBeanConfigPort)	
				|| oldFCMMBeanRuntimePort != FCMMBeanRuntimePort && !isPortFree(hostname, FCMMBeanRuntimePort)
				|| oldFCMRmiPort != FCMRmiPort && !isPortFree(hostname, FCMRmiPort) 
				|| oldFCMUdpPort != FCMUdpPort && !isPortFree(hostname, FCMUdpPort)))) {
			log.error("Invalid port specified: The new FCM ports are not available to be used (conflict/already in use)");
			return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error.invalid.port.fcm.inuse"));
		}
		
		// Writes happen while holding the ConfigFileHelper class lock, so they are serialised with
		// other code that synchronises on the same object.
		try {
			// save with lock on the config file
			synchronized (ConfigFileHelper.class) {
				// mashuphub port and base url change
				if (baseUrlUpdate) {
					ConfigFileHelper.setHttpPort(httpPort);
					ConfigFileHelper.setSslPort(sslPort);
					ConfigFileHelper.setBaseURL(baseURL);
				}
				
				// update timeouts if any
				if (ajaxTimeout != ConfigFileHelper.getAjaxTimeout()) {
					ConfigFileHelper.setAjaxTimeout(ajaxTimeout);
				}
				
				if (uploadTimeout != ConfigFileHelper.getUploadTimeout()) {
					ConfigFileHelper.setUploadTimeout(uploadTimeout);
				}
				
				if (!lotusMum.equals(ConfigFileHelper.getMashupBuilderURL())) {
					ConfigFileHelper.setMashupBuilderURL(lotusMum);
				}
				
				// config the fcm ports and redeploy FCM when FCM ports or MH ports change
				if (isFCMPortChanged || baseUrlUpdate) {
					ConfigFileHelper.getFCMHost();
					if (FCMhttpPort != ConfigFileHelper.getFCMPort()) {
						ConfigFileHelper.setFCMPort(FCMhttpPort);
					}
					
					if (FCMsslPort != ConfigFileHelper.getFCMSslPort()) {
						ConfigFileHelper.setFCMSslPort(FCMsslPort);
					}
					
					if (FCMMBeanConfigPort != ConfigFileHelper.getFcmMBeanPort()) {
						ConfigFileHelper.setFcmMBeanPort(FCMMBeanConfigPort);
					}
					
					if (FCMMBeanRuntimePort != ConfigFileHelper.getFCMMBeanRuntimePort()) {
						ConfigFileHelper.setFCMMBeanRuntimePort(FCMMBeanRuntimePort);
					}
					
					if (FCMRmiPort != ConfigFileHelper.getFCMRmiPort()) {
						ConfigFileHelper.setFCMRmiPort(FCMRmiPort);
					}
					
					if (FCMUdpPort != ConfigFileHelper.getFCMUdpPort()) {
						ConfigFileHelper.setFCMUdpPort(FCMUdpPort);
					}
					// port settings written to the FCM system config file
					Map<String, String> configMap = new HashMap<String, String>(5);
					Map<String, String> sysMap = new HashMap<String, String>(5);
					// These values are read back after the setters above, so each is the new value
					// if it changed and the stored value otherwise.
					configMap.put("mashupport", ConfigFileHelper.getHttpPort()
							+ "");
					configMap.put("mashupsecureport", ConfigFileHelper
							.getSslPort() + "");
					configMap.put("snproxyport", ConfigFileHelper.getFCMPort()
							+ "");
					configMap.put("snsecureproxyport", ConfigFileHelper
							.getFCMSslPort()
							+ "");
					sysMap.put("mbean.config.server.port", ConfigFileHelper
							.getFcmMBeanPort()
							+ "");
					sysMap.put("mbean.runtime.server.port", ConfigFileHelper
							.getFCMMBeanRuntimePort()
							+ "");
					sysMap.put("udpserver.listenport", ConfigFileHelper
							.getFCMUdpPort()
							+ "");
					sysMap.put("runtime.rmi.port", ConfigFileHelper.getFCMRmiPort() + "");
					
					try {
						// undeploy and stop the running FCM instance so its ports are released
						synchronized(FeedControlImpl.class) {
							// The running instance still listens on the old MBean config port, so
							// that port must be set before getInstance and undeploy. The new port
							// is set only after the system config file has been rewritten.
							FeedControlImpl.setFcmMBeanPort(oldFCMMBeanConfigPort);
							FeedControl fcm = FeedControlImpl.getInstance(hostname);
							fcm.start();
							fcm.undeploy(hostname, oldFCMMBeanConfigPort);
							// The undeploy and stop pauses add up to 15 seconds. Both the
							// ConfigFileHelper and FeedControlImpl locks are held for that whole
							// time.
							Thread.sleep(5000);
							
							fcm.stop();
							// wait for the old ports to be freed
							Thread.sleep(10000);
							// The file is written only after stop and before the next start, so
							// the new instance reads the new ports.
							FeedControlHelper.saveFCMSystemConfigFile(
									configMap, sysMap);
							FeedControlImpl.setFcmMBeanPort(FCMMBeanConfigPort);
							
							// now we deploy new fcm
							fcm.start();
							fcm.deploy(hostname, ConfigFileHelper
									.getFcmMBeanPort());
							// The new instance is always deployed. It is initialised only when
							// feed control is enabled; otherwise it is stopped again.
							if (ConfigFileHelper.isFeedControlEnabled()) {
								fcm.init();
							} else {
								fcm.stop();
							}
						}
					} catch (Exception e) {
						// FCM deployment failed
						configMap.put("mashupport", oldHTTPPort + "");
						configMap.put("mashupsecureport", oldSSLPort + "");
						configMap.put("snproxyport", oldFCMHTTPPort + "");
						configMap.put("snsecureproxyport", oldFCMSSLPort + "");
						sysMap.put("mbean.config.server.port", oldFCMMBeanConfigPort
							+ "");
						sysMap.put("mbean.runtime.server.port", oldFCMMBeanRuntimePort
							+ "");
						sysMap.put("udpserver.listenport", oldFCMUdpPort + "");
						sysMap.put("runtime.rmi.port", oldFCMRmiPort + "");
						// need to undo the changes for port properties in fcm system config file
						FeedControlHelper.saveFCMSystemConfigFile(configMap, sysMap);
						
						ConfigFileHelper.setFCMPort(oldFCMHTTPPort);
						ConfigFileHelper.setFCMSslPort(oldFCMSSLPort);
						ConfigFileHelper.setFcmMBeanPort(oldFCMMBeanConfigPort);
						ConfigFileHelper.setFCMMBeanRuntimePort(oldFCMMBeanRuntimePort);
						ConfigFileHelper.setFCMRmiPort(oldFCMRmiPort);
						ConfigFileHelper.setFCMUdpPort(oldFCMUdpPort);

						log.error("Problem encounter when deploying FCM : "
								+ e.getMessage());
						return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.fcm.deploy.error"));
					}
				}
				// The config file is synced while the lock is still held and after all setters
				// have run.
				syncConfigFile(ConfigFileHelper.getWorkingDir() + HubConstants.CONFIG_FILE);
			}
			
			// update feeds if necessary
			if (baseUrlUpdate) {
				// This runs outside the lock. It relies on oldHTTPPort, oldSSLPort and
				// oldServerNames, which were captured before any setter ran, so existing URLs can
				// be matched and rewritten.
				FeedControlHelper.configFeedUrls(hostname, Integer.valueOf(ConfigFileHelper.getSslPort()).toString());
				FeedControlHelper.configMashupUrls(oldHTTPPort, oldSSLPort, oldServerNames);
			}
			
			ResourcesTable dbTable = new ResourcesTable();
			// Generated feed resources are deleted after every save that gets this far, whether or
			// not anything changed.
			dbTable.deleteResourcesWithName("__mhub_generated_feed");
			
		} catch (HubException e) {
			log.error("Failed to save config settings: ", e);
			return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error"));
		} catch (Exception e) {
			log.error("Failed to save config settings: ", e);
			return HubHelper.createJSONResult(12, i18n.getString("updated.admin.config.error"));
		}
		
		// On success the message asks for a hub restart.
		return HubHelper.createJSONResult(-3, i18n.getString("updated.admin.config") + " " + i18n.getString("updated.admin.config.action.restartHub"));
	}
	
	
	private String productVersionInfo(){
		JSONObject obj = new JSONObject();
		ProductInfo pi = ProductInfo.getInstance();
		obj.put("buildVersion", pi.getFullVersionString());
		obj.put("majorVersion", pi.getMajorVersion());
		obj.put("minorVersion", pi.getMinorVersion());
		obj.put("maintVersion", pi.getMaintVersion());
		obj.put("fixpackVersion", pi.getFixpackVersion());
		obj.put("buildNumber", pi.getBuildNumber());
		obj.put("productName", pi.getProductName());
		obj.put("productVendor", pi.getProductVendor());
		obj.put("isBeta", pi.isBeta());
		return obj.toString();
	}
}
