/*
 * Configures a connection to an object-store repository from connection attributes. initialize
 * appends a trailing slash to the workplace URL and uses the host URL for the server, download and
 * upload URLs. Those values feed the repository name, the JSON description, the saved entry and
 * the bridge properties. logon and createLoginCredencials pick credentials the same way, and may
 * replace the user's own with local ones from the iice properties. generateDirectDocumentURL
 * builds a content link from the workplace URL, the encoded content ID and the object store name.
 */
package com.ibm.mashuphub.plugin.iice.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.iice.utils.RepositoryConfiguration;
import com.venetica.vbr.client.Content;
import com.venetica.vbr.client.InvalidRepositoryException;
import com.venetica.vbr.client.LogonException;
import com.venetica.vbr.client.Repository;
import com.venetica.vbr.client.ResultRow;
import com.venetica.vbr.client.User;
import com.venetica.vbr.client.UserNotInitializedException;
import com.venetica.vbr.configuration.BridgeConfig;
import com.venetica.vbr.sso.RepositoryLoginCredential;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FilenetP8Configurator extends RepositoryConfigurator {

	/**
	 * Public so other code can build or recognise repository names, which always start with this
	 * prefix and an underscore.
	 */
	public static final String FILENET_PREFIX = "FilenetP8";
	
	private String objectStoreName;
	private String remoteServerURL;
	private String workplaceURL;
	private String remoteServerDownloadURL;
	private String remoteServerUploadURL;
	private String password;
	private String username;

	public FilenetP8Configurator(RepositoryConfiguration configuration,
			HashMap<String, String> iiceProps) {
		super(configuration, iiceProps);
	}


	@Override
	protected void initialize(Map<String, String> attributes) {
		username = attributes.get("username");
		password = attributes.get("password");
		objectStoreName = attributes.get("Filenet_objectStoreName");
		workplaceURL = attributes.get("Filenet_workplaceURL");
		// Guarantees a trailing slash so generateDirectDocumentURL can append "getContent?..."
		// directly; for example, a value ending in "wp" becomes one ending in "wp/".
		if (!workplaceURL.endsWith("/")) workplaceURL = workplaceURL.concat("/");

		// This local variable shadows the field, and all three URL fields receive the same host
		// URL.
		String remoteServerURL = attributes.get("Filenet_hostURL");
		this.remoteServerURL = remoteServerURL;
		this.remoteServerDownloadURL = remoteServerURL;
		this.remoteServerUploadURL = remoteServerURL;
	}

	@Override
	protected Repository basicGetRepository(User repoUser)
			throws InvalidRepositoryException, UserNotInitializedException,
			RemoteException {
		
		return repoUser.getRepositoryByID(getRepositoryName());
	}

	@Override
	protected BridgeConfig createRepositoryBridge() throws IOException,
			ClassNotFoundException {

		// Changes the BridgeConfig from the configuration and gives it a new persistent ID on each
		// call.
		BridgeConfig bridge = getConfiguration().getBridgeConfig();
		bridge.setDescription("FileNet connector for: " + getRepositoryName());
		bridge.setName(this.getRepositoryName());
		bridge.setPersistentID(BridgeConfig.createPersistentID());
		
	    // set the required properties
	    Properties properties = bridge.getProperties();
	    
	    properties.setProperty("objectStoreName", this.objectStoreName);
	    properties.setProperty("remoteServerUrl", this.remoteServerURL);
	    properties.setProperty("remoteServerDownloadUrl", this.remoteServerDownloadURL);
	    properties.setProperty("remoteServerUploadUrl", this.remoteServerUploadURL);
	    
		// Sets the same Properties object back after the four entries have been added.
		bridge.setProperties(properties);
		return bridge;
	}

	@Override
	protected void logon(Repository repo) throws LogonException {
		
		String userid = this.username;
		String pwd = this.password;
		
	    // determines whether to use custom login module or not
	    // by default the custom login module will be used
        boolean useCustomLoginModule = Boolean.parseBoolean(this.getIiceProperty("vbr.iice.ssl.useCustomLoginModule", Boolean.TRUE.toString()));
        if (useCustomLoginModule) {
            // retrieve the local userid and pwd from the iice properties
            userid = this.getIiceProperty("vbr.iice.ssl.useCustomLoginModule.localUserId");
            pwd = this.getIiceProperty("vbr.iice.ssl.useCustomLoginModule.localPwd");
        }
		
		// The same userid and password choice is repeated in createLoginCredencials, so the two
		// must be changed together.
		repo.logon(userid, pwd, null);
	}

	@Override
	public int isSameConnection(JSONObject connection) {
		String repoID =  (String) connection.get("repoTypeID");
		boolean equal = false;
		if (("1").equals(repoID)) {
			String objStore =  (String) connection.get("Filenet_objectStoreName");
			String url =  (String) connection.get("Filenet_hostURL");
			// A null in the JSON fails equals, so the result is -1.
			if (this.objectStoreName.equals(objStore) && this.remoteServerURL.equals(url))
				equal = true;
		}
		if (equal) {
			String workPlaceURL =  (String) connection.get("Filenet_workplaceURL");
			if (this.workplaceURL.equals(workPlaceURL)) {
				return 0;
			}
			return 1;
		}
		return -1;
	}

	@Override
	public JSONObject createJsonData() {
		JSONObject json = new JSONObject();
		json.put("connName", createConnectionName());
		// "1" is the type tested by isSameConnection.
		json.put("repoTypeID", "1");
		json.put("Filenet_hostURL", remoteServerURL);
		json.put("Filenet_workplaceURL", workplaceURL);
		json.put("Filenet_objectStoreName", objectStoreName);
		return json;
	}

	@Override
	public String createConnectionName() {
		return username + "_" + this.getRepositoryName();
	}

	@Override
	public void saveDataToEntry(Entry entry, String pluginId) throws HubException {
		// Writes the same keys initialize reads, plus repoTypeID "1". The workplace URL is stored
		// with the trailing slash it may have gained.
		entry.addAttribute("repoTypeID", "1", pluginId);
		entry.addAttribute("password", password, pluginId);
		entry.addAttribute("username", username, pluginId);
		entry.addAttribute("Filenet_hostURL", remoteServerURL, pluginId);
		entry.addAttribute("Filenet_workplaceURL", workplaceURL, pluginId);
		entry.addAttribute("Filenet_objectStoreName", objectStoreName, pluginId);
	}

	@Override
	public HashMap<String, String> getInvalidParameters(RequestData rData) {
		List<String> params = new ArrayList<String>();
		params.add("username");
		params.add("password");
		params.add("Filenet_hostURL");
		params.add("Filenet_workplaceURL");
		params.add("Filenet_objectStoreName");
		// The helper is given the five attribute names that initialize reads.
		return getSpecificInvalidParameters(rData,params);
	}

	@Override
	public RepositoryLoginCredential createLoginCredencials() {
		
		String userid = this.username;
		String pwd = this.password;
		
	    // determines whether to use custom login module or not
	    // by default the custom login module will be used
        boolean useCustomLoginModule = Boolean.parseBoolean(this.getIiceProperty("vbr.iice.ssl.useCustomLoginModule", Boolean.TRUE.toString()));
        if (useCustomLoginModule) {
            // retrieve the local userid and pwd from the iice properties
            userid = this.getIiceProperty("vbr.iice.ssl.useCustomLoginModule.localUserId");
            pwd = this.getIiceProperty("vbr.iice.ssl.useCustomLoginModule.localPwd");
        }
	    
	    // The repository name comes from the attributes even when the local custom-login
	    // credentials replace the user's own.
	    return new RepositoryLoginCredential(getRepositoryName(), userid, pwd);
	}

	@Override
	protected String getRepositoryName() {
		return generateRepositoryName(remoteServerURL, objectStoreName);
	}

	public static String generateRepositoryName(String remoteServerURL, String objectStoreName){
		// For example, URL "u" and store "OS1" give FILENET_PREFIX + "_u_OS1".
		return FILENET_PREFIX + "_" + remoteServerURL + "_" + objectStoreName;
	}
	
	@Override
	protected String generateDirectDocumentURL(Content content, ResultRow row){
		String workplace = workplaceURL;
		String objStore = objectStoreName;
		String contentID = content.getContentID();		
		String cte1 = "getContent?id=current&vsId=";
		String cte2 = "&objectStoreName=";
		String cte3 = "&objectType=document";
		String escapedID = contentID;
		try {
			// Only the content ID is URL-encoded, so a space becomes "+"; the object store name is
			// appended as it is. The single-argument encode is used only if UTF-8 is unsupported.
			// For example, workplace "w/", ID "a b" and store "OS1" give
			// "w/getContent?id=current&vsId=a+b&objectStoreName=OS1&objectType=document".
			escapedID = URLEncoder.encode(contentID, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			escapedID = URLEncoder.encode(contentID);
		}
        
		// <workplaceURL>getContent?id=current&vsId=<id>&objectStoreName=<store>&objectType=document
		return workplace + cte1 + escapedID + cte2 + objStore + cte3;
	}

}
