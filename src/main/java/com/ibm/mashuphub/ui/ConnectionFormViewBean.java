/*
 * Holds the state a connection form page renders: a list of connections, each a map of strings, an
 * optional required connection type, a suffix and a table of database types. The constructor loads
 * localized strings and fills the type table from DatabasesInfo. A caller then sets the
 * connections and, if needed, the required type before the page named by getJSPPath reads them
 * through the getters. The setters store the given references without copying.
 */
package com.ibm.mashuphub.ui;

import com.ibm.mashuphub.data.DatabasesInfo;
import com.ibm.mashuphub.model.ViewBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View bean for the connection form control, holding the available connections
 * and the connection type required by the component.
 */
public class ConnectionFormViewBean extends ViewBean {
    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
 
    
    /**
     * Public string keys for connection fields, each a short lowercase value fixed at compile
     * time.
     */
    public static final String ID       = "id";
    public static final String NAME     = "name";
    public static final String DBNAME   = "dbname";
    public static final String DBHOST   = "dbhost";
    public static final String DBUSR    = "dbusr";
    public static final String DBPWD    = "dbpwd";
    public static final String DBPORT   = "dbport";
    public static final String DBSRV    = "dbsrv";
    public static final String DBTYPE   = "dbtype";
    public static final String DATASOURCE = "datasource";
    public static final String DBPROP   = "dbproperties";
    public static final String DBURL    = "dburl";
    public static final String DBJNDI   = "dbjndi";
    public static final String OBJECTID = "objectid";
    public static final String DBPROPCOUNT = "dbpropcount";

    /**
     * Defaults to form until setSuffix replaces it.
     */
    private String suffix = "form";
    /**
     * Null until setConnections is called.
     */
    protected List<Map<String, String>> conns;
    protected String reqType = null;

    /**
     * Maps each database type key to its own string map.
     */
    protected HashMap<String, HashMap<String, String>> dbTypes;
    
    public ConnectionFormViewBean()
    {

        // Load any required I18N properties now
        setI18NProperties("com.ibm.mashuphub.ui.nls.connectionform");
        // The table is whatever DatabasesInfo returns, and a later setDatabases call replaces it.
        dbTypes = DatabasesInfo.getDatabases();

    }

    @Override
    public String getJSPPath()
    {
        // A fixed page path that does not change with the suffix or the required type.
        return "/server/ui/plugin/controls/connectionform.jsp";
    }
    
    public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
     * @return the connection type this form is required to use, or null if none
     */
	public String getRequiredType() {
		return reqType;
	}

	public void setRequiredType(String val) {
		this.reqType = val;
	}

	/**
	 * @return the conns
	 */
	public List<Map<String, String>> getConnections() {
		return conns;
	}

	/**
	 * @param val the conns to set
	 */
	public void setConnections(List<Map<String, String>> val) {
		// Keeps the caller's list itself, so later changes to that list show through
		// getConnections.
		this.conns = val;
	}

	public void setDatabases(HashMap<String, HashMap<String, String>> types) {
		this.dbTypes = types;
	}

	public HashMap<String, HashMap<String, String>> getDatabases() {
		return dbTypes;
	}
}
