/*
 * Updates one setting of the hub configuration from the command line: host name, HTTP port, SSL
 * port, ajax timeout, upload timeout or mashup builder URL. main loads the config file from the
 * working directory into ConfigFileHelper and validates the option. It then applies the new value
 * over the current ones and saves the file while holding the ConfigFileHelper class lock. When the
 * host or a port changed, it also rewrites feed and mashup URLs in one database transaction, and
 * restores the old host, ports and base URL if that fails. All user output goes through
 * printMessage or printUsage, which look up keys in the tools resource bundle.
 */
package com.ibm.mashuphub.tools;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.FeedControlHelper;
import com.ibm.mashuphub.model.exception.HubException;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Utility that can be called from command line to update mashup hub configuration in configuration db.
 * usage: com.ibm.mashuphub.tools.ConfigFileUtil <update_type> {@literal <update_value>}
 */

public class ConfigFileUtil {
    /**
     * Methods to handle updates in the mashup hub configuration db settings. 
     * @param args argument passed to the command line utility.
     */
    public static void main(String[] args) {
    	// Exactly one option and one value are required; any other count only prints the usage
    	// text.
    	if(args.length != 2){
    		printUsage();
    		return;
    	}
    	
        // The config file is resolved against the current working directory, so the tool must be
        // started from the directory that holds it.
        String workDir = System.getProperty("user.dir")+ System.getProperty("file.separator");
        File config = new File(workDir+HubConstants.CONFIG_FILE);
        if (!config.exists() || !config.canRead()) {
           printMessage("CDHUB16106.configUpdate.initFailed");
           return;
        }
        try {
        	// Loading must happen before any ConfigFileHelper getter below, because those getters
        	// read the values loaded here.
        	ConfigFileHelper.loadConfigFile(new FileInputStream(config));
        } catch (Exception e1) {
        	e1.printStackTrace();
        	return;
        }

        String paramName = (args[0] != null && args[0].length() > 0)?args[0].trim():"";
        String paramValue = 
        	(args.length == 2 && args[1] != null && args[1].length() > 0) ? args[1].trim() : "";
        
        // Option names are matched case-insensitively, so "-HTTPPORT" is accepted, but the leading
        // dash is required.
        if(!paramName.startsWith("-")){
        	printMessage("CDHUB16103.configUpdate.failed.invalidArgument");
        	return;
        } else {
        	if (!(paramName.equalsIgnoreCase("-hostName") || 
        			paramName.equalsIgnoreCase("-httpPort") || 
        			paramName.equalsIgnoreCase("-sslPort") || 
        			paramName.equalsIgnoreCase("-ajaxTimeout") ||
        			paramName.equalsIgnoreCase("-uploadTimeout") ||
        			paramName.equalsIgnoreCase("-mashupBuilderUrl"))) {
        		printMessage("CDHUB16103.configUpdate.failed.invalidArgument");
        		return;
        	}
        }

        // Stops before anything is changed when no database connection can be obtained.
        Connection conn = DataSrcFactory.getDataSource(true).getConnection();
		if (conn == null) {
			printMessage("CDHUB1448E.hubie.export.db.conn.problem");
			return;
		}
		
		
		// These locals start as the current settings; exactly one branch below replaces one of
		// them, and the rest are written back unchanged.
		int httpPort = ConfigFileHelper.getHttpPort();
        int sslPort = ConfigFileHelper.getSslPort();
		String hostname = ConfigFileHelper.getHostFromUrl(ConfigFileHelper.getBaseURL());
		int ajaxTimeout = ConfigFileHelper.getAjaxTimeout();
		int uploadTimeout = ConfigFileHelper.getUploadTimeout();
		String lotusMum = ConfigFileHelper.getMashupBuilderURL();
		if (lotusMum == null) {
			lotusMum = "";
		}
		// The old host name and server names are captured before any change, for the URL rewrite
		// and for the rollback path.
		String oldHostname = hostname;
		Set<String> oldServerNames = ConfigFileHelper.getServerNames();
		
		boolean baseUrlUpdate = false;
		if("-hostName".equalsIgnoreCase(paramName)){
			if(paramValue.length() == 0){
				printMessage("CDHUB16101.configUpdate.emptyHostname");
				return;
			}			
			// Giving the current host name leaves baseUrlUpdate false, so the ports and base URL
			// are not rewritten.
			if(!paramValue.trim().equals(hostname)){
				hostname = paramValue; 
				baseUrlUpdate = true;
	        }
		} else if("-httpPort".equalsIgnoreCase(paramName)){
			if(paramValue.length() == 0){
				printMessage("CDHUB16104.configUpdate.failed.invalidPort");
				return;
			}
			try {
				int port = Integer.parseInt(paramValue);
				// The HTTP port must be positive and must differ from the SSL port. For example,
				// with sslPort 9443, "-httpPort 9443" is rejected.
				if(port <= 0 || port == sslPort){
					printMessage("CDHUB16104.configUpdate.failed.invalidPort");
					return;
				} else if(port != ConfigFileHelper.getHttpPort()){
					baseUrlUpdate =  true;
					httpPort = port;
				}
			} catch(NumberFormatException e){
				printMessage("CDHUB16104.configUpdate.failed.invalidPort");
				return;
			}
		}else if("-sslPort".equalsIgnoreCase(paramName)){
			if(paramValue.length() == 0){
				printMessage("CDHUB16104.configUpdate.failed.invalidPort");
				return;
			}
			try {
				int port = Integer.parseInt(paramValue);
				// This is the mirror check of the HTTP branch: the SSL port must be positive and
				// must differ from the current HTTP port.
				if(port <= 0 || port == httpPort){
					printMessage("CDHUB16104.configUpdate.failed.invalidPort");
					return;
				} else if (port != ConfigFileHelper.getSslPort()){
					baseUrlUpdate =  true;
					sslPort = port;
				}
			} catch(NumberFormatException e){
				printMessage("CDHUB16104.configUpdate.failed.invalidPort");
				return;
			}
		} else if("-ajaxTimeout".equalsIgnoreCase(paramName)){
			if(paramValue.length() > 0){
				try {
					// The value is given in seconds and stored in milliseconds, so "30" becomes
					// 30000. Zero or negative input is rejected after the multiplication.
					ajaxTimeout = Integer.parseInt(paramValue);
					ajaxTimeout *= 1000;
					if (ajaxTimeout <= 0) {
						printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
						return;
					}
				} catch (NumberFormatException e) {
					printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
					return;
				}
			} else {
				printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
				return;
			}
		} else if("-uploadTimeout".equalsIgnoreCase(paramName)){
			if(paramValue.length() > 0){
				try {
					uploadTimeout = Integer.parseInt(paramValue);
					uploadTimeout *= 1000;
					if (uploadTimeout <= 0) {
						printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
						return;
					}
				} catch (NumberFormatException e) {
					printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
					return;
				}
			} else {
				printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
				return;
			}
		} else if("-mashupBuilderUrl".equalsIgnoreCase(paramName)){
			// An empty value is accepted here and stored as the new mashup builder URL.
			lotusMum = paramValue; // can allow empty value
		} 

		String baseURL = "https://" + hostname + (sslPort == 443 ? "" : ":" + sslPort) + "/mashuphub/client";
		// These are read before any setter runs, so the rollback and configMashupUrls still see
		// the previous ports.
		int oldHTTPPort = ConfigFileHelper.getHttpPort();
		int oldSSLPort = ConfigFileHelper.getSslPort();
		
		try {
			// Holding the class lock keeps the setters and the save together as one step with
			// respect to other code that locks ConfigFileHelper.class.
			synchronized (ConfigFileHelper.class) {
				if (baseUrlUpdate) { 
					ConfigFileHelper.setHttpPort(httpPort);
					ConfigFileHelper.setSslPort(sslPort);
					ConfigFileHelper.setBaseURL(baseURL);
				}
				if (ajaxTimeout != ConfigFileHelper.getAjaxTimeout()){
					ConfigFileHelper.setAjaxTimeout(ajaxTimeout);
				}
				if (uploadTimeout != ConfigFileHelper.getUploadTimeout()){
					ConfigFileHelper.setUploadTimeout(uploadTimeout);
				}
				
				// lotusMum is never null at this point, because it was replaced by the empty
				// string earlier.
				if (!lotusMum.equals(ConfigFileHelper.getMashupBuilderURL())) {
					ConfigFileHelper.setMashupBuilderURL(lotusMum);
				}
				
				// The file is saved even when no value actually changed.
				ConfigFileHelper.saveConfigFile(config.getAbsolutePath());
			}

			if (baseUrlUpdate) {
				try {
					DBHelper.beginTransaction();
					
					// The new host and SSL port are read back from the helper, which already holds
					// the saved values.
					FeedControlHelper.configFeedUrls(ConfigFileHelper.getHostNameFromBaseUrl(),
							Integer.valueOf(ConfigFileHelper.getSslPort()).toString());
					
					FeedControlHelper.configMashupUrls(oldHTTPPort, oldSSLPort, oldServerNames);
					
					DBHelper.endTransaction();
				} catch (Throwable e) {
					// On any failure the database work is rolled back, and the host, ports and
					// base URL are restored and saved again.
					DBHelper.rollbackTransaction();
					// if any of the operations fail, revert the config file and report the failure
					baseURL = "https://" + oldHostname + (oldSSLPort == 443 ? "" : ":" + oldSSLPort) + "/mashuphub/client";
					ConfigFileHelper.setHttpPort(oldHTTPPort);
					ConfigFileHelper.setSslPort(oldSSLPort);
					ConfigFileHelper.setBaseURL(baseURL);
					ConfigFileHelper.saveConfigFile(config.getAbsolutePath());
					printMessage("CDHUB16100.configUpdate.failed");
					return;
				} finally {
					// The data source factory is reset on both success and failure.
					DataSrcFactory.reset();
				}
			}
		} catch (HubException e1) {
			printMessage("CDHUB16100.configUpdate.failed");
			return;
		} catch (Exception e) {
			printMessage("CDHUB16100.configUpdate.failed");
			return;
		}
		// This is reached only when no earlier branch returned.
		printMessage("CDHUB1609F.configUpdate.success");
    }
    
    /**
     * Prints the localized usage line, the list of accepted options and six examples, each
     * prefixed with the script name for the current OS.
     */
    public static void printUsage() {
    	ResourceBundle rbundle = ResourceBundle.getBundle(
    		    "com.ibm.mashuphub.tools.nls.tools",
    		    Locale.getDefault());
    	
   		String usage = rbundle.getString("CDHUB1433I.hubie.command.help.usage");
   		String propName = "-"+ rbundle.getString("CDHUB16107.configUpdate.paramName");
   		String propVal = rbundle.getString("CDHUB16108.configUpdate.paramVal");
   		String exampleText = rbundle.getString("CDHUB1443I.hubie.command.help.example");
   		String ex1 = "-"+ rbundle.getString("CDHUB16109.configUpdate.example1");
   		String ex2 = "-"+ rbundle.getString("CDHUB1610A.configUpdate.example2");
   		String ex3 = "-"+ rbundle.getString("CDHUB1610B.configUpdate.example3");
   		String ex4 = "-"+ rbundle.getString("CDHUB1610C.configUpdate.example4");
   		String ex5 = "-"+ rbundle.getString("CDHUB1610D.configUpdate.example5");
   		String ex6 = "-"+ rbundle.getString("CDHUB1610E.configUpdate.example6");
   		String props = rbundle.getString("CDHUB1610F.configUpdate.params");
   		String propNames  = rbundle.getString("CDHUB16110.configUpdate.propNames");
    	rbundle.getString("CDHUB1444I.hubie.command.help.export.example");    	
    	rbundle.getString("CDHUB1445I.hubie.command.help.import.example");
    	
    	String batchFile = null;
    	
        String underlyingOS = System.getProperty("os.name");
        
        if(underlyingOS != null && !underlyingOS.equals(""))
        {
            // Any os.name containing "windows" in any case selects the batch script; all other
            // non-empty names select the shell script.
            if (underlyingOS.toUpperCase().indexOf("WINDOWS") != -1)  
                batchFile = "hubconfig.bat";
            else                                                      
            	batchFile = "hubconfig.sh";
        }
        
        System.out.println();
        System.out.println(usage + "  " + batchFile + " " + propName + " " + propVal);
        System.out.println("\t" + props + " " + propNames);
        System.out.println();
        System.out.println("" + exampleText);
        System.out.println("\t " + batchFile + " " + ex1);
        System.out.println("\t " + batchFile + " " + ex2);
        System.out.println("\t " + batchFile + " " + ex3);
        System.out.println("\t " + batchFile + " " + ex4);
        System.out.println("\t " + batchFile + " " + ex5);
        System.out.println("\t " + batchFile + " " + ex6);
        
    }
    
    /**
     * Looks up the given key in the tools bundle for the default locale. A missing key makes
     * getString throw MissingResourceException.
     */
    public static void printMessage(String message) {

		ResourceBundle i18n = ResourceBundle.getBundle(
			"com.ibm.mashuphub.tools.nls.tools", Locale.getDefault());
		
		System.out.println();
		System.out.println(i18n.getString(message));
	}
}
