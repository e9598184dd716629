/*
 * Reacts to WebSphere dynamic-cache change events by starting or stopping the FCM server on this
 * node and persisting the resulting host in the server configuration file. The event id picks the
 * action: startServer resolves the host from the chostname setting, starts the FeedControlImpl
 * instance for it if it is not running, records the host and saves. stopServer clears the recorded
 * host, stops the instance and blanks its host before saving. Any other id is only logged.
 */
package com.ibm.mashuphub.fcm;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.websphere.cache.ChangeEvent;
import com.ibm.websphere.cache.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedControlListener implements ChangeListener{
	private static final Log log = LogFactory.getLog(FeedControlListener.class);	
	/**
	 * Read once at class load, so a later change of log level does not switch the debug messages
	 * on or off.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	
	public static final String START_SERVER = "startServer";
	public static final String STOP_SERVER  = "stopServer";
	public static final String REDEPDEPLOY_FCM = "redeployFCM";
	
	public void cacheEntryChanged(ChangeEvent event) {		
		log.info("Dyna cache change listener ");
		log.info("ID => " + event.getId() + " Source => " + event.getSource() + " value => " + event.getValue());
		if( event.getId().equals(START_SERVER)){
			if ( isDebug ){
				log.debug("Attempts to start the FCM server ");
			}
			String fcmHost = ConfigFileHelper.getServerIp( "chostname" );
			FeedControl feedControl = FeedControlImpl.getInstance( fcmHost );
			if( !feedControl.status() ){
				feedControl.start();
			}
			ConfigFileHelper.setFCMHost( fcmHost );
			saveConfiguration();
			if( isDebug ){
				log.debug("FCM server started in WAS");
			}
		}else if( event.getId().equals(STOP_SERVER) ){
				if ( isDebug ){
					log.debug("Attempts to stop the FCM server ");
				}
				// The host is read before the recorded one is cleared so the running instance for
				// it can still be looked up and stopped.
				String fcmHost = ConfigFileHelper.getServerIp( "chostname" );
				ConfigFileHelper.setFCMHost( "" );
				FeedControl feedControl = FeedControlImpl.getInstance( fcmHost );					
				feedControl.stop();
				((FeedControlImpl)feedControl).setHost("");
				saveConfiguration();
				if ( isDebug ){
					log.debug("FCM server stopped in WAS");
				}
	    }								
	}
	
	private void saveConfiguration(){
		if( isDebug ){
			log.debug("Attempts to save the server config file in WAS cluster");
		}
		String serverConfigFile = ConfigFileHelper.getWorkingDir() + HubConstants.CONFIG_FILE;
		try{
			ConfigFileHelper.saveConfig( serverConfigFile );
			if( isDebug ){
				log.debug("Server configuration saved successfully in WAS cluster ");
			}
		}catch(Exception e ){
			log.error("Server configuration not saved in WAS cluster: " + e.getMessage(), e );
		}
	}
}
