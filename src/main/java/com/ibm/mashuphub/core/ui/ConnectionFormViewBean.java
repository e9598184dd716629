/*
 * Holds the data the connection form page renders: the list of connections, a required type, a
 * form suffix and a map of database types. Each of these is read or replaced through plain getters
 * and setters. The constructor names the message bundle and fills the database map from
 * DatabasesInfo, so a new bean already has database data before any setter is called. getViewPath
 * names the page that renders the bean.
 */
package com.ibm.mashuphub.core.ui;

import com.ibm.mashuphub.data.DatabasesInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionFormViewBean extends WebResourceViewBean {
    
    /**
     * The package copyright.
     * @return String copyright
     */
    static final String copyright() {
        return   "\n\nLicensed Materials - Property of Sample Vendor\n"

                + "Package: com.ibm.mashuphub\n"
                + "(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\n"
                + "US Government Users Restricted Rights - Use, duplication or\n"
                + "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
    }
    
    /**
     * Fixed string keys; no method in this class reads them, so they matter only to code that
     * looks values up by these names.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DBNAME = "dbname";
    public static final String DBHOST = "dbhost";
    public static final String DBUSR = "dbusr";
    public static final String DBPWD = "dbpwd";
    public static final String DBPORT = "dbport";
    public static final String DBSRV = "dbsrv";
    public static final String DBTYPE = "dbtype";
    public static final String DBPROP = "dbproperties";  
    public static final String DBURL = "dburl";
    public static final String DBJNDI = "dbjndi";
    public static final String OBJECTID = "objectid";
    public static final String DBPROPCOUNT = "dbpropcount";
    public static final String DATASOURCE = "datasource";

    /**
     * Starts as "form" and changes only through setSuffix, which accepts any value, null included.
     */
    private String suffix = "form";
    /**
     * conns and reqType stay null until setConnections or setRequiredType runs, so their getters
     * can return null on a fresh bean.
     */
    protected List<Map<String,String>> conns;
    protected String reqType = null;
    /**
     * Maps a name to an inner map of string pairs; the constructor fills it and setDatabases swaps
     * in a whole new map.
     */
    protected HashMap<String, HashMap<String, String>> dbTypes;
    
    public ConnectionFormViewBean()
    {
        setI18NProperties("com.ibm.mashuphub.ui.nls.connectionform");
        // This runs once for each new bean; a later setDatabases call replaces this map rather
        // than merging into it.
        dbTypes = DatabasesInfo.getDatabases();
    }
    
    public String getViewPath() {
        return "/server/ui/plugin/viewbeans/connectionform.jsp";
    }
    
    public String getSuffix() {
        return suffix;
    }
    
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
    
    public String getRequiredType()
    {
        return reqType;
    }
    
    public void setRequiredType(String val)
    {
        reqType = val;
    }
    
    public List<Map<String,String>> getConnections()
    {
        return conns;
    }
    
    public void setConnections(List<Map<String,String>> val)
    {
        conns = val;
    }
    
    public void setDatabases(HashMap<String, HashMap<String, String>> types)
    {
        dbTypes = types;
    }
    
    public HashMap<String, HashMap<String, String>> getDatabases()
    {
        return dbTypes;
    }
}
