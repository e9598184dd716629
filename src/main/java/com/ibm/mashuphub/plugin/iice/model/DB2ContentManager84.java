/*
 * Sets up and connects to a content-manager repository from a map of connection attributes.
 * initialize copies the attributes into fields, and nothing else here sets them, so it has to run
 * before the naming, JSON, entry, logon and bridge methods read them. createRepositoryBridge
 * writes a temporary servers file from those fields and points the bridge properties at it and at
 * a host-specific env file. For browsing, getRoots turns item types into root containers; queries
 * on item-type containers are built as DB2ContentManagerQuery, and queries on any other container
 * go to the superclass.
 */
package com.ibm.mashuphub.plugin.iice.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.iice.utils.RepositoryConfiguration;
import com.venetica.vbr.client.Content;
import com.venetica.vbr.client.InvalidRepositoryException;
import com.venetica.vbr.client.ItemClass;
import com.venetica.vbr.client.LogonException;
import com.venetica.vbr.client.Query;
import com.venetica.vbr.client.QueryExpressionException;
import com.venetica.vbr.client.Repository;
import com.venetica.vbr.client.ResultRow;
import com.venetica.vbr.client.User;
import com.venetica.vbr.client.UserNotInitializedException;
import com.venetica.vbr.client.VeniceBridgeException;
import com.venetica.vbr.configuration.BridgeConfig;
import com.venetica.vbr.sso.RepositoryLoginCredential;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DB2ContentManager84 extends RepositoryConfigurator {

	/**
	 * Used in the temp file prefix and as the first segment of every repository name, for example
	 * "CM_h_srv_db_sch".
	 */
	private static final String CM_PREFIX = "CM";
	
	private String username;
	private String pwd;
	private String icmServer;
	private String icmDatabaseSchema;
	private String icmRemoteDB;
	private String hostname;
	private String port;
	
	public DB2ContentManager84(RepositoryConfiguration configuration,
			HashMap<String, String> iiceProps) {
		super(configuration, iiceProps);
	}

	@Override
	protected void initialize(Map<String, String> attrs) {
		// These seven keys match the ones checked by getInvalidParameters and written by
		// saveDataToEntry, so renaming a key means changing all three places.
		username = attrs.get("username");
		pwd = attrs.get("password");
		hostname = attrs.get("CM_host");
		icmServer = attrs.get("CM_icmServer");
		icmDatabaseSchema = attrs.get("CM_DatabaseSchema");
		icmRemoteDB = attrs.get("CM_RemoteDB");
		port = attrs.get("CM_port");
	}
 
	/**
	 * The file gets the "hub-CM-server-datastore-dbname" prefix and the default temp suffix.
	 * deleteOnExit removes it when the JVM exits, so the ICMServersFile path given to the bridge
	 * stays valid only for this process.
	 */
	private File createNewI4CConfigurationFile() throws IOException {
		File temp = File.createTempFile("hub-" + CM_PREFIX + "-server-datastore-dbname", null);
		temp.deleteOnExit();
		return temp;
	}
	
	/**
	 * Each string is followed by the platform line separator, and FileWriter uses the platform
	 * default encoding. Closing the BufferedWriter in finally also closes the wrapped FileWriter,
	 * even when a write throws.
	 */
	private void writeConfigFile(File targetFile, String[] lines) throws IOException {
		
		FileWriter fw = new FileWriter(targetFile);
        BufferedWriter iniFile = new BufferedWriter(fw);
        try
        {
            for (int i = 0; i < lines.length; i++)
            {
                iniFile.write(lines[i]);
                iniFile.newLine();
            }
        }
        finally
        {
            iniFile.close();
        }
	}

	@Override
	protected Repository basicGetRepository(User repoUser)
			throws InvalidRepositoryException, UserNotInitializedException,
			RemoteException {
		
		// Looks the repository up by the same composite name that createRepositoryBridge sets as
		// the bridge name.
		return repoUser.getRepositoryByID(getRepositoryName());
	}
	
	public HashMap<String, String> getInvalidParameters(RequestData rData) {
		List<String> params = new ArrayList<String>();
		params.add("username");
		params.add("password");
		params.add("CM_host");
		params.add("CM_icmServer");
		params.add("CM_DatabaseSchema");
		params.add("CM_RemoteDB");
		params.add("CM_port");
		// The helper is given exactly the seven attribute names that initialize reads.
		return getSpecificInvalidParameters(rData, params);
	}

	public JSONObject createJsonData() {
		JSONObject json = new JSONObject();
		json.put("connName", createConnectionName());
		// "2" identifies this repository kind, and isSameConnection tests for the same value. No
		// credentials go into the JSON, though connName embeds the username.
		json.put("repoTypeID", "2");
		json.put("CM_host", hostname);
		json.put("CM_icmServer", icmServer);
		json.put("CM_port", port);
		json.put("CM_RemoteDB", icmRemoteDB);
		json.put("CM_DatabaseSchema", icmDatabaseSchema);
		return json;
	}

	public String createConnectionName() {
		// For example, user "u1" on host "h", server "s", remote DB "d" and schema "x" gives
		// "u1_CM_h_s_d_x".
		return username + "_" + this.getRepositoryName();
	}

	public RepositoryLoginCredential createLoginCredencials() {	    
	    return new RepositoryLoginCredential(getRepositoryName(),username,pwd);
	}
	
	@Override
	protected BridgeConfig createRepositoryBridge() throws IOException, ClassNotFoundException {
		
		// Changes the BridgeConfig returned by the configuration rather than building a new one,
		// and a fresh persistent ID is assigned on every call.
		BridgeConfig bridge = getConfiguration().getBridgeConfig();
		bridge.setDescription("DB2 Content Manager connector for : " + getRepositoryName());
		bridge.setName(this.getRepositoryName());
	    bridge.setPersistentID(BridgeConfig.createPersistentID());
	    
	    // The server repository type comes from the shared configuration map, not from the
	    // connection attributes.
	    String icmServerRepoType = (String)this.getConfiguration().getConfiguration().get("icmServerRepoType");
	    
	    // create the server config file
	    File serversTempFile = createNewI4CConfigurationFile();
	 
		// Sized for exactly the seven entries below, so adding a line without growing the array
		// makes index++ throw ArrayIndexOutOfBoundsException.
		String lines[] = new String[7];
		
		int index = 0;
		lines[index++] = "ICMSERVER=" + icmServer;
		lines[index++] = "ICMSERVERREPTYPE=" + icmServerRepoType;
		lines[index++] = "ICMSCHEMA=" + icmDatabaseSchema;
		lines[index++] = "ICMREMOTEDB=" + icmRemoteDB;
		lines[index++] = "ICMHOSTNAME=" + hostname;
		lines[index++] = "ICMPORT=" + port;
		// Written with an empty value.
		lines[index++] = "ICMOSTYPE=";

		
		writeConfigFile(serversTempFile, lines);

	    // set the required properties
	    Properties properties = bridge.getProperties();
	    properties.setProperty("DatabaseSchema", icmDatabaseSchema);
	    properties.setProperty("DatastoreName", icmRemoteDB);
	    
	    // The absolute temp path is handed over, and that file disappears when the JVM exits.
	    properties.setProperty("ICMServersFile", serversTempFile.getAbsolutePath());
	    
	    // set Env file specific to this host
	    File envFile = getSourceCmbIcnEnvFile();
	    // The env file is neither created nor checked for existence here, so the property is set
	    // even when no such file is present.
	    properties.setProperty("ICMEnvFile", envFile.getAbsolutePath());
		
		return bridge;
	}

	/**
	 * For example, host "a.b.c" and server "srv" resolve to the application path plus
	 * ".../cm_ini_files/CM-a_b_c-srv.ini", with dots in the host turned into underscores.
	 */
	private File getSourceCmbIcnEnvFile() {
		
		//build the path of the env file in the plugin's cm_ini_files folder
		String base = ConfigFileHelper.getApplicationPath();
		base += "/server/plugins/com.ibm.mashuphub.plugin.iice/classes/cm_ini_files/";
		
		String filename = "CM-" + hostname.replace('.', '_') + "-" + icmServer + ".ini";
		
		return new File(base + filename);
	}

	protected String getRepositoryName() {
		return generateRepositoryName(hostname, icmServer, icmRemoteDB, icmDatabaseSchema);
	}
	
	/**
	 * Static so a name can be computed without an instance. The port is not part of the name, so
	 * two connections that differ only by port map to the same repository name.
	 */
	public static String generateRepositoryName(String hostname, String icmServer, String icmRemoteDB, String icmDatabaseSchema) {
		return CM_PREFIX + "_" + hostname + "_" + icmServer + "_" + icmRemoteDB + "_" + icmDatabaseSchema;
	}

	/**
	 * Returns 0 only when repoTypeID is "2" and host, server, port, remote DB and schema all
	 * match; otherwise it returns -1. It never returns 1, and credentials are not compared.
	 */
	public int isSameConnection(JSONObject connection) {
		String repoID =  (String) connection.get("repoTypeID");
		boolean equal = false;
		if (("2").equals(repoID)) {
			String hostname = (String) connection.get("CM_host");
			String icmServer = (String) connection.get("CM_icmServer");
			String port =  (String) connection.get("CM_port");
			String remoteDb =  (String) connection.get("CM_RemoteDB");
			String schema =  (String) connection.get("CM_DatabaseSchema");
			
			// The fields are on the left, so a key missing from the JSON yields null and that
			// comparison is simply false.
			equal = this.hostname.equals(hostname) &&
					this.icmServer.equals(icmServer) &&
					this.port.equals(port) &&
					this.icmRemoteDB.equals(remoteDb) &&
					this.icmDatabaseSchema.equals(schema);
		}
		if (equal)
			return 0;
		return -1;		
	}

	@Override
	protected void logon(Repository repo) throws LogonException {
		repo.logon(username, pwd, null);
	}

	/**
	 * Writes the same seven keys that initialize reads, plus repoTypeID "2".
	 */
	public void saveDataToEntry(Entry entry, String pluginId) throws HubException {
		entry.addAttribute("repoTypeID", "2", pluginId);
		entry.addAttribute("username", username, pluginId);
		entry.addAttribute("password", pwd, pluginId);
		entry.addAttribute("CM_host", hostname, pluginId);
		entry.addAttribute("CM_icmServer", icmServer, pluginId);
		entry.addAttribute("CM_port", port, pluginId);
		entry.addAttribute("CM_RemoteDB", icmRemoteDB, pluginId);
		entry.addAttribute("CM_DatabaseSchema", icmDatabaseSchema, pluginId);
	}

	@Override
	public List<Container> getRoots() {
		try{
			// Each name in the returned array becomes one root container, kept in array order.
			String[] types = getRepository().getItemClassList(3);
			ArrayList<Container> result = new ArrayList<Container>(types.length);
			for(int i=0; i<types.length; i++){
				String itemTypeName = types[i];
				ContainerItemTypeOnly container = null;	
				// With labels on, each type costs one more repository call to fetch its ItemClass.
				if (getUseLabels()){
					ItemClass itemClass = getRepository().getItemClassByName(itemTypeName);
					container = ContainerItemTypeOnly.createUsingItemType(itemTypeName, itemClass);
				}else{
					container = ContainerItemTypeOnly.createUsingItemType(types[i]);
				}
				result.add(container);
			}
			return result;
		}catch(Exception e){
			// Any failure, including one for a single type, discards the whole list and surfaces
			// as IICERuntimeException with code 1509.
			String msg = "Error getting item types";
			throw new IICERuntimeException(msg, e, 1509);			
		}
	}
	
	@Override
	public IICEPluginQuery createGetAllFolderContentsQuery(	Container container) throws QueryExpressionException {
		// Only URNs recognised as item types get the content-manager query; all other containers
		// use the inherited folder query.
		if (!ContainerItemTypeOnly.isItemType(container.getURN())){
			return super.createGetAllFolderContentsQuery(container);
		}else{
			Query query = getIICEHelper().createContentQueryFor(getRepository());
			// Native URLs are never fetched for folder listings, so no item-finder pass follows.
			return new DB2ContentManagerQuery(query, getRepository(),  false);
		}
	}
	
	@Override
	public IICEPluginQuery createGetSubFoldersQuery(Container container) throws QueryExpressionException {
		
		if (!ContainerItemTypeOnly.isItemType(container.getURN())){
			return super.createGetSubFoldersQuery(container);
		}else{
			// The two flags differ from the contents query, and the result is wrapped in
			// OnlyFoldersDecorator; URLs are again not fetched.
			Query query = getIICEHelper().createContentQueryFor(getRepository(), true, false);
			return new OnlyFoldersDecorator(new DB2ContentManagerQuery(query, getRepository(), false));
		}
	}
	
	@Override
	protected IICEPluginQuery createIICEPluginQueryFor(Query query, String propertiesToCollectStr)
	         		throws QueryExpressionException {
		
		boolean withURL = false;
		// This is a substring test, so any property list containing "NativeContentURL" turns on
		// the extra item-finder pass in DB2ContentManagerQuery.execute.
		if (propertiesToCollectStr.indexOf("NativeContentURL") != -1){
			withURL = true;
		}
		return new DB2ContentManagerQuery(query, getRepository(), withURL);
	}
	
	@Override
	protected String generateDirectDocumentURL(Content content, ResultRow row) throws RemoteException, VeniceBridgeException {

		String docNativeURL = "";

		// A URL is returned only when the custom property includeURLsInFinder equals "true",
		// ignoring case; otherwise the result is the empty string, not null.
		if("true".equalsIgnoreCase(getRepository().getBridgeConfig().getCustomProperties().getProperty("includeURLsInFinder"))) {
			docNativeURL = row.getColumnValue(0); // ID 0 is the ResultRow property which contains the nativeUrl 
		}

		return docNativeURL;
	}

	@Override
	public ICIContentItemValuesCollector getICIContentItemValuesCollector(Content content){
		// Builds a new collector for each call; useValuesCollector always reports true, so the
		// caller is told to use it.
		return new ICIContentItemValuesCollector(content);
	}
	
	@Override
	public boolean useValuesCollector() {
		return true;
	}

}
