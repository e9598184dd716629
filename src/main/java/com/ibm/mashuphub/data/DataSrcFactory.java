/*
 * Decides once, at class load, whether the hub runs inside WebSphere, and from that whether data
 * sources are WAS-managed (created reflectively) or HubDataSrc instances with their own connection
 * pool. The no-argument and boolean getDataSource methods share one cached hub database source
 * built from ConfigFileHelper settings. When migrated credentials are configured, that source uses
 * the migrated user, password and name instead. reset discards the cached source so the next call
 * rebuilds it, while the nine-argument getDataSource builds an uncached source from explicit
 * settings.
 */
package com.ibm.mashuphub.data;

import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.DatabaseGeneratorHelper;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSrcFactory {

    private static final Log log = LogFactory.getLog(DataSrcFactory.class);
    private static boolean isDebug = log.isDebugEnabled();
    /**
     * Stays true when the system property holds an unrecognised value; only "ECLIPSE" or a failed
     * class probe makes it false.
     */
    private static boolean isWAS = true;
    /**
     * Set by the static block and cleared for good by getDataSource(true), which also changes what
     * later calls to the other getDataSource methods build.
     */
    private static boolean useWASDataSrc = false;
    /**
     * Cached source shared by both synchronized getDataSource methods; whichever of them runs
     * first while it is null decides how it is built.
     */
    private static DataSrc hubdb = null;
    
    /*
     * The hub may be working with different DataSrc 
     * else it may work with hubdb by default
     */
    public static final String DATASRC_NAME = "hubdb";
  
    public static final String TEST_DATASRC_NAME = "test";
    
    public static final String SAMPLE_DATASRC_NAME = "hubsample";
    
    public static final String MIGRATED_DATASRC_NAME = "migdb";
    
    static {
		// The property, compared case-insensitively, overrides the class probe: for example,
		// -Dwas.or.eclipse.install=eclipse selects the non-WAS path.
		if(System.getProperty("was.or.eclipse.install") != null) {			
			String env = System.getProperty("was.or.eclipse.install");
			if( "WAS".equalsIgnoreCase(env) ) {
				isWAS = true;
				if(isDebug) log.debug("system property was.or.eclipse.install = " + env + " - in WAS environment");
			} else if ( "ECLIPSE".equalsIgnoreCase(env) ) {
				isWAS = false;
				if(isDebug) log.debug("system property was.or.eclipse.install = " + env + " - not in WAS environment");				
			} else {
				if(isDebug) log.debug("Invalid value for system property, was.or.eclipse.install = " + env + " , defaulting to WAS environment");			
			}
		} else {
			if(isDebug) log.debug("Checking App server environment using class loader ...");
			try {
	            Class.forName("com.ibm.ws.bootstrap.bootstrap");
	            isWAS = true;
	            if(isDebug) log.debug("Class com.ibm.ws.bootstrap.bootstrap available - in WAS environment");
	        } catch (Throwable t) {
	            isWAS = false;
	            if(isDebug) log.debug("Class com.ibm.ws.bootstrap.bootstrap not available - not in WAS environment");
	        }
		}
		
		// the WAS data source is used only inside WAS and not when invoked from a main class
		if(isWAS && (!DatabaseGeneratorHelper.isInvokedbyMain()))
            useWASDataSrc = true;
	}

	public static DataSrc getDataSource(String name, String dbType,
			String host, String port, String dbName, String username,
			String password, String schema, String dbJars) {
		
		// Not cached and not synchronized: each call builds a new source, and dbJars reaches only
		// the WAS branch.
		DataSrc ds = null;
		if (useWASDataSrc)
			ds = getWASDataSrcUsingReflection(name, dbType, host, port, 
				dbName, username, password, schema, dbJars);
		else
			ds = new HubDataSrc(name, dbType, host, port, 
				dbName, username, password, schema);
		return ds;
	}

	/**
	 * The default is the HubDataSource (hubdb).  
	 * @return HubDataSrc instance
	 */
	public static synchronized DataSrc getDataSource(){
		
		if (hubdb == null) {
            
            boolean isMigrated  = false;
            
            // Migration applies when the migrated user is non-empty and a migrated password is
            // non-null, the same rule isMigrated uses.
            String muser = ConfigFileHelper.getHubDbMigratedUser();
            String mpass = ConfigFileHelper.getHubDbMigratedPassword();
            if((muser != null) && !(muser.equals(""))){
                if (mpass != null && (!muser.equals(""))){
                    isMigrated = true;
                }
            }
            
            String dataSrcName = DataSrcFactory.DATASRC_NAME;
			// The type must be non-null and already registered in DatabasesInfo, because the jars
			// lookup below lowercases it and reads its property map.
			String dbType = ConfigFileHelper.getHubDbType();
			String dbHost = ConfigFileHelper.getHubDbHost();
			String dbPort = ConfigFileHelper.getHubDbPort();
			String dbName = ConfigFileHelper.getHubDbName();
			String userName = ConfigFileHelper.getHubDbUsername();
			String userPwd = ConfigFileHelper.getHubDbPassword();
			String schema = ConfigFileHelper.getHubDbSchema();
			//null values should be used as defaults if dbJars is null
			String dbJars = DatabasesInfo.getDatabaseProperty(dbType.toLowerCase(), DatabasesInfo.JARS_PROPERTY);
			
            // When migrated, the migrated credentials replace the normal ones and the source takes
            // the migrated name instead of the default one.
            if(isMigrated){
                userName = muser;
                userPwd = mpass;
                dataSrcName = DataSrcFactory.MIGRATED_DATASRC_NAME;
            }
			
			// The WAS path yields null if reflection fails; hubdb then stays null and the next
			// call tries again.
			if (useWASDataSrc)
				hubdb = getWASDataSrcUsingReflection(dataSrcName, dbType, dbHost,
					dbPort, dbName, userName, userPwd,
					schema, dbJars);
			else
				hubdb = new HubDataSrc(dataSrcName, dbType, dbHost,
					dbPort, dbName, userName, userPwd,
					schema);
            
             if(isMigrated && hubdb != null){
                 hubdb.setMigrated(true);
             }
				
			// Only self-managed HubDataSrc sources need their pool configured; WAS-managed ones
			// are left as created.
			if(!useWASDataSrc){
				hubdb.configureConnectionPool();
			}				
		}		

		return hubdb;
	}
	
	/**
	 * Unlike the no-argument version, this never takes the WAS path and reads no jars property;
	 * when called with false and no cached source, it builds nothing and returns null.
	 */
	public static synchronized DataSrc getDataSource(boolean isCommandLine){
		
		if (hubdb == null) {
            
		    boolean isMigrated  = false;
		    
		    String muser = ConfigFileHelper.getHubDbMigratedUser();
		    String mpass = ConfigFileHelper.getHubDbMigratedPassword();
		    if((muser != null) && !(muser.equals(""))){
		        if (mpass != null && (!muser.equals(""))){
		            isMigrated = true;
		        }
		    }
		    
		    String dataSrcName = DataSrcFactory.DATASRC_NAME;
			String dbType = ConfigFileHelper.getHubDbType();
			String dbHost = ConfigFileHelper.getHubDbHost();
			String dbPort = ConfigFileHelper.getHubDbPort();
			String dbName = ConfigFileHelper.getHubDbName();
			String userName = ConfigFileHelper.getHubDbUsername();
			String userPwd = ConfigFileHelper.getHubDbPassword();
			String schema = ConfigFileHelper.getHubDbSchema();
            
            if(isMigrated){
                userName = muser;
                userPwd = mpass;
                dataSrcName = DataSrcFactory.MIGRATED_DATASRC_NAME;
            }
						
		    if (isCommandLine) {
		    	// Because the flag is static, this also makes later calls to the nine-argument
		    	// getDataSource build HubDataSrc instances.
		    	useWASDataSrc = false; // WASDataSrc can only be used within WAS!!!
		    	hubdb = new HubDataSrc(dataSrcName, dbType, dbHost,
		    			dbPort, dbName, userName, userPwd,
		    			schema);
                if(isMigrated){
                    hubdb.setMigrated(true);
                }
				if(!useWASDataSrc){
					hubdb.configureConnectionPool();
				}
		    }
		}		
			
		return hubdb;
	}
	
	/**
	 * The old source is reset before the reference is cleared, so the next getDataSource call
	 * builds and pools a fresh one.
	 */
	public static synchronized void reset() {
		if (hubdb != null)
			hubdb.reset();
		hubdb = null;
	}

	/**
	 * Creates a WASDataSrc through reflection, so that the WAS classes are
	 * only needed at run time.
	 * @param dbJars 
	 */
	private static DataSrc getWASDataSrcUsingReflection(String name,
			String dbType, String host, String port, String dbName,
			String username, String password, String schema, String dbJars) {
		if (isDebug) log.debug("Entering getWASDataSrcUsingReflection");
		
		DataSrc ds = null;
		
		try {
            // The constructor looked up must take exactly nine Strings in this order; argList
            // matches it position by position.
            Class[] paramTypes = new Class[9];
            paramTypes[0] = Class.forName("java.lang.String");
            paramTypes[1] = Class.forName("java.lang.String");
            paramTypes[2] = Class.forName("java.lang.String");
            paramTypes[3] = Class.forName("java.lang.String");
            paramTypes[4] = Class.forName("java.lang.String");
            paramTypes[5] = Class.forName("java.lang.String");
            paramTypes[6] = Class.forName("java.lang.String");
            paramTypes[7] = Class.forName("java.lang.String");
            paramTypes[8] = Class.forName("java.lang.String");
            
            Object[] argList = new Object[9];
            argList[0] = name;
            argList[1] = dbType;
            argList[2] = host;
            argList[3] = port;
            argList[4] = dbName;
            argList[5] = username;
            argList[6] = password;
            argList[7] = schema;
            argList[8] = dbJars;

            // Loading WASDataSrc by name keeps this class loadable where that class or its WAS
            // dependencies are absent.
            ds = (DataSrc) Class.forName(
							"com.ibm.mashuphub.data.WASDataSrc")
					.getConstructor(paramTypes).newInstance(argList);
		} catch (InstantiationException e) {
			// Every failure, including an exception thrown by the constructor itself and wrapped
			// in InvocationTargetException, is logged and returns null rather than an exception.
			log.error("Failed to create an instance of DataSrc.", e);
		} catch (IllegalAccessException e) {
			log.error("Failed to create an instance of DataSrc.", e);
		} catch (ClassNotFoundException e) {
			log.error("Failed to create an instance of DataSrc.", e);
		} catch (NoSuchMethodException e) {
			log.error("Failed to create an instance of DataSrc.", e);
		} catch (InvocationTargetException e) {
			log.error("Failed to create an instance of DataSrc.", e);
		} catch (Exception e) {
            log.error("Failed to create an instance of DataSrc.", e);
        }
		
		return ds;
	}
    
    /*
     * Returns whether migrated hub database credentials are configured
     */
    public static boolean isMigrated(){
        // Reads the configuration afresh on each call, so the result reflects current settings
        // rather than how the cached source was built.
        boolean isMigrated = false;
        
        String muser = ConfigFileHelper.getHubDbMigratedUser();
        String mpass = ConfigFileHelper.getHubDbMigratedPassword();
        if((muser != null) && !(muser.equals(""))){
            if (mpass != null && (!muser.equals(""))){
                isMigrated = true;
            }
        }
        return isMigrated;        
    }
}
