/*
 * Holds the application's configuration as static fields that are loaded from a properties file
 * and saved back to it through one shared PropertiesConfigurator. loadConfigFile reads each known
 * key into a field and decrypts Base64-encoded password values with PBEHelper. It also forwards
 * every database.<name>.<property> key into DatabasesInfo. saveConfigFile does the reverse: it
 * encrypts the passwords and writes the DatabasesInfo map back under the same key pattern.
 * saveConfigFile reuses the configurator made by the last load, so a load must come first, and any
 * key it does not set keeps the value that was read.
 */
package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.data.DatabasesInfo;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.PBEHelper;
import com.ibm.mashuphub.util.PropertiesConfigurator;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

import java.util.Base64;

/**
 * A helper class for reading and writing the configuration file.
 */
public class ConfigFileHelper
{
    static final String copyright() {
        return Copyright.copyright;
    }

    /**
     * Created by loadConfigFile and reused by saveConfigFile; it stays null until the first load,
     * so a save before any load fails with HubException.
     */
    private static PropertiesConfigurator pc = null;
    /**
     * Set true by the finally block of loadConfigFile, so it becomes true even when the load
     * threw.
     */
    private static boolean configured = false;

    private static String baseURL = null;
    private static String applicationPath = null;
    private static String workingDir = null;
    private static String appServer = null;
    /**
     * Defaults used when app.server.ssl.port or app.server.http.port is absent or empty; a later
     * load without the key keeps whatever value is current at that time.
     */
    private static int sslPort = 443;
    private static int httpPort = 80;

    /**
     * These defaults only hold before the first load: loadConfigFile overwrites both, and sets the
     * host to whatever getProperty returns for smtp.host.
     */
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

    private static boolean proxySet = false;
    private static String proxyHost = null;
    /**
     * -1 stands for no proxy port; saveConfigFile writes it out as the text -1.
     */
    private static int proxyPort = -1;
    private static String proxyUser = null;
    private static String proxyPassword = null;

    private static String paletteURL = null;

    /**
     * Both page sizes keep their previous value when their key is absent on load.
     */
    private static int osPrefferedPageSize = 20;
    private static int osMaximumPageSize = 100;

    /**
     * Load resets this to 50 when cp.conns.max is absent, unlike the page sizes, which keep their
     * previous value.
     */
    private static int cpMaxConns = 50;

    /**
     * Load the config file.
     * 
     * @param path
     * @throws HubException
     */
    public static void loadConfigFile(InputStream path) throws HubException {
        // Each load replaces the configurator, so a later save writes the keys read by this load
        // plus those it sets itself.
        pc = new PropertiesConfigurator();
        try {
            pc.readProperties(path);
            setWorkingDir(pc.getProperty("app.work.dir"));
            setApplicationPath(pc.getProperty("app.path"));
            setBaseURL(pc.getProperty("base.url"));
            setAppServer(pc.getProperty("app.server"));
            String port = pc.getProperty("app.server.ssl.port");
            // An empty or missing port keeps the current value, so sslPort stays 443 on a first
            // load without the key; a non-numeric value throws NumberFormatException, which
            // becomes HubException.
            setSslPort((port != null && port.length() > 0)?Integer.parseInt(port):getSslPort());
            port = pc.getProperty("app.server.http.port");
            setHttpPort((port != null && port.length() > 0)?Integer.parseInt(port):getHttpPort());
            
            setSmtpHost(pc.getProperty("smtp.host"));
            // There is no empty check here, so a missing or non-numeric smtp.port throws and
            // aborts the rest of the load, leaving every later field unchanged.
            setSmtpPort(Integer.parseInt(pc.getProperty("smtp.port")));

            setHubDbHost(pc.getProperty("hubdb.host"));
            setHubDbName(pc.getProperty("hubdb.name"));
            setHubDbPort(pc.getProperty("hubdb.port"));
            setHubDbSchema(pc.getProperty("hubdb.schema"));
            setHubDbServer(pc.getProperty("hubdb.server"));
            setHubDbType(pc.getProperty("hubdb.type"));
            setHubDbUsername(pc.getProperty("hubdb.username"));
            setHubDbMigratedUser(pc.getProperty("hubdb.migrated.username"));
            
            String pwd = pc.getProperty("hubdb.password");
            if (pwd != null && pwd.length() > 0) {
                // The stored value is Base64 of PBEHelper-encrypted bytes; the MIME decoder
                // accepts the line breaks that the MIME encoder inserts on save. The bytes become
                // a String in the platform default charset, matching getBytes() in saveConfigFile.
                // An empty value leaves the previous password in place.
                setHubDbPassword(new String(PBEHelper.decrypt(Base64.getMimeDecoder().decode(pwd))));
            }
            String mpwd = pc.getProperty("hubdb.migrated.password");
            if (mpwd != null && mpwd.length() > 0) {
                setHubDbMigratedPassword(new String(PBEHelper.decrypt(Base64.getMimeDecoder().decode(mpwd))));
            }
            
            Properties pr2 = pc.getProperties();
            Enumeration<?> pr_names2 = pr2.propertyNames();

            // Keys come in Properties hash order, not file order. The loop ends only when
            // nextElement throws NoSuchElementException, which also happens on the first call when
            // the set is empty.
            try {
                String pr_name2 = (String) pr_names2.nextElement();
                while (pr_name2 != null) {
                    if (pr_name2.startsWith("database")) {
                        // Splits the key at its first two dots: database.mysql.prefix gives dbname
                        // mysql and propertyName prefix, and database.a.b.c gives a and b.c. A key
                        // that starts with database but has no second dot makes substring throw,
                        // and the load fails with HubException.
                        String dbname = pr_name2.substring(pr_name2.indexOf(".") + 1, pr_name2.indexOf(".", pr_name2.indexOf(".") + 1));
                        String propertyName = pr_name2.substring(pr_name2.indexOf(".", pr_name2.indexOf(".") + 1) + 1);
                        String value = pc.getProperty(pr_name2);
                        DatabasesInfo.setDatabaseProperty(dbname, propertyName, value);
                    }
                    pr_name2 = (String) pr_names2.nextElement();
                }
            }
            catch(NoSuchElementException e) {
                //the while loop is over (no more elements).
            }
            setProxyHost(pc.getProperty("http.proxyHost"));
            setProxyUser(pc.getProperty("http.proxyUser"));
            // parseBoolean yields false for a missing value or for anything other than true,
            // ignoring case.
            setProxySet(Boolean.parseBoolean(pc.getProperty("http.proxySet")));
            String proxy_pwd = pc.getProperty("http.proxyPassword");
            if (proxy_pwd != null && proxy_pwd.length() > 0) {
                setProxyPassword(new String(PBEHelper.decrypt(Base64.getMimeDecoder().decode(proxy_pwd))));
            }
            
            port = pc.getProperty("http.proxyPort");
            // Unlike the SSL and HTTP ports, a missing proxy port does not keep the current value;
            // it resets to -1.
            setProxyPort((port != null && port.length() > 0)?Integer.parseInt(port):-1);

            setPaletteURL(pc.getProperty("palette.url"));

            String prefPageSizeString = pc.getProperty("os.pagesize.pref");
            String maxPageSizeString = pc.getProperty("os.pagesize.max");

            // Page sizes are set only when given, and nothing checks the preferred size against
            // the maximum.
            if (prefPageSizeString != null && prefPageSizeString.length() > 0) {
                setOsPrefferedPageSize(Integer.parseInt(prefPageSizeString));
            }
            if (maxPageSizeString != null && maxPageSizeString.length() > 0) {
                setOsMaximumPageSize(Integer.parseInt(maxPageSizeString));
            }
            
            String maxConns = pc.getProperty("cp.conns.max");
            setCpMaximumConns((maxConns != null && maxConns.length() > 0)?Integer.parseInt(maxConns):50);
            
        }
        catch(Exception e) {
            // Every failure, including parse and decryption errors, is rethrown as HubException
            // carrying only the message; fields set before the failure keep their new values.
            throw new HubException(e.getLocalizedMessage());
        }
        finally{
            configured = true;
        }
    }

    /**
     * Save the config file.
     * 
     * @param path
     * @throws HubException
     */
    public static void saveConfigFile(String path) throws HubException {
        try {
            // Fails unless loadConfigFile ran first; the catch below converts this
            // IllegalStateException into HubException.
            if (pc == null) {
                throw new IllegalStateException("The config file was not initialized.");
            }
            pc.setProperty("app.work.dir", getWorkingDir());
            pc.setProperty("app.path", getApplicationPath());
            pc.setProperty("base.url", getBaseURL());
            pc.setProperty("app.server", getAppServer());
            pc.setProperty("app.server.ssl.port", String.valueOf(getSslPort()));
            pc.setProperty("app.server.http.port", String.valueOf(getHttpPort()));

            pc.setProperty("smtp.host", getSmtpHost());
            pc.setProperty("smtp.port", String.valueOf(getSmtpPort()));

            pc.setProperty("hubdb.host", getHubDbHost());
            pc.setProperty("hubdb.name", getHubDbName());
            pc.setProperty("hubdb.port", getHubDbPort());
            pc.setProperty("hubdb.schema", getHubDbSchema());
            pc.setProperty("hubdb.server", getHubDbServer());
            pc.setProperty("hubdb.type", getHubDbType());
            pc.setProperty("hubdb.username", getHubDbUsername());
            pc.setProperty("hubdb.migrated.username", getHubDbMigratedUser());
            
            String pwd = getHubDbPassword();
            if (pwd != null && pwd.length() > 0) {
                // Inverse of the decoding in loadConfigFile; an unset or empty password is written
                // as an empty string, which a later load skips.
                pc.setProperty("hubdb.password", Base64.getMimeEncoder().encodeToString(PBEHelper.encrypt(pwd.getBytes())));
            }
            else {
                pc.setProperty("hubdb.password", "");
            }
            
            String mpwd = getHubDbMigratedPassword();
            if (mpwd != null && mpwd.length() > 0) {
                pc.setProperty("hubdb.migrated.password", Base64.getMimeEncoder().encodeToString(PBEHelper.encrypt(mpwd.getBytes())));
            }
            else {
                pc.setProperty("hubdb.migrated.password", "");
            }

            // Writes each DatabasesInfo entry back as database.<db>.<property>, the pattern
            // loadConfigFile parses, so db mysql with property prefix becomes
            // database.mysql.prefix. Only setProperty is called, so keys read at load but no
            // longer in DatabasesInfo stay in the configurator.
            HashMap<String, HashMap<String, String>> db = DatabasesInfo.getDatabases();
            Set<String> keys = db.keySet();
            Iterator<String> ki= keys.iterator();
            while (ki.hasNext()) {
                String db_name = ki.next();
                HashMap<String, String> properties = db.get(db_name);
                Set<String> prop_names = properties.keySet();
                Iterator<String> pi = prop_names.iterator();
                while (pi.hasNext()) {
                    String prop_name = pi.next();
                    String prop_value = properties.get(prop_name);
                    String prop_str = "database." + db_name +"." + prop_name;                   
                    pc.setProperty(prop_str, prop_value);
                }
            }
            pc.setProperty("http.proxyHost", getProxyHost());
            pc.setProperty("http.proxyUser", getProxyUser());
            pc.setProperty("http.proxyPort", String.valueOf(getProxyPort()));
            pc.setProperty("http.proxySet", String.valueOf(isProxySet()));          
            String proxy_pwd = getProxyPassword();
            if (proxy_pwd != null && proxy_pwd.length() > 0) {
                pc.setProperty("http.proxyPassword", Base64.getMimeEncoder().encodeToString(PBEHelper.encrypt(proxy_pwd.getBytes())));
            }
            else {
                pc.setProperty("http.proxyPassword", "");
            }
            pc.setProperty("os.pagesize.pref", Integer.toString(osPrefferedPageSize));
            pc.setProperty("os.pagesize.max", Integer.toString(osMaximumPageSize));
            
            pc.setProperty("cp.conns.max", String.valueOf(getCpMaximumConns()));
            // Everything is written in this single call at the end, so a failure in any step above
            // writes nothing.
            pc.writeProperties(path);
        }
        catch(Exception e) {
            throw new HubException(e.getLocalizedMessage());
        }
    }

    /**
     * Return TRUE if the LDAP support is enabled.
     * @return
     */
    public static boolean isLdapEnabled() {
        // Returns a fixed false; no configuration key affects it.
        return false;
    }

    /**
     * Return TRUE if the AWS support is enabled.
     * @return
     */
    public static boolean isAwsEnabled() {
        return false;
    }

    /**
     * TRUE if the application server is WebSphere
     * 
     * @return
     */
    public static boolean isWAS() {
        // Compares the app.server value exactly and case-sensitively; a null server gives false.
        return ("WebSphere".equals(getAppServer()));
    }

    /**
     * TRUE if the application server is Lotus Expeditor
     * 
     * @return
     */
    public static boolean isLWI() {
        // Same exact, case-sensitive comparison against a different app.server value.
        return ("LotusExpeditor".equals(getAppServer()));
    }

    public static String getSmtpHost() {
        return smtpHost;
    }

    /**
     * Protected, unlike most setters here, so only this package and subclasses can change the host
     * apart from loading.
     */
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

    public static void setBaseURL(String baseURL) {
        ConfigFileHelper.baseURL = baseURL;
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

    public static int getSslPort() {
        return sslPort;
    }

    public static void setSslPort(int sslPort) {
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

    public static int getOsMaximumPageSize() {
        return osMaximumPageSize;
    }

    public static void setOsMaximumPageSize(int osMaximumPageSize) {
        ConfigFileHelper.osMaximumPageSize = osMaximumPageSize;
    }

    public static boolean isConfigured() {
        return configured;
    }

    /**
     * Set the maximum number of connections to be created in the connection pool.
     */
    public static void setCpMaximumConns(int cpMaxConns) {
        // No range check; load passes 50 here when cp.conns.max is missing.
        ConfigFileHelper.cpMaxConns = cpMaxConns;
    }

    public static int getCpMaximumConns() {
        return cpMaxConns;
    }
}
