/*
 * View bean for a folder-selection page rendered by a fixed JSP, holding a list of table names, a
 * database type string and a JSON string, each with a plain getter and setter. The suffix has no
 * setter, so it always keeps its default value.
 */
package com.ibm.mashuphub.plugin.iice;

import com.ibm.mashuphub.model.ViewBean;

import java.util.ArrayList;

public class IICEFolderSelectionViewBean extends ViewBean {

    static final String copyright() {
	return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mashuphub.plugin.iice\n(C) Copyright Example Vendor 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";}

    /**
     * Starts as an empty list, so getTables is non-null until setTables is called; setTables keeps
     * the caller's list object itself, so later edits to that list show here.
     */
    private ArrayList<String> tables = new ArrayList<String>();
    private String dbType;
    /**
     * Stays null until setJson is called.
     */
    private String json = null;
    
    private String suffix =  "iice_folder_selection";

    public String getJSPPath() { 
		return "/server/plugins/com.ibm.mashuphub.plugin.iice/iiceFolderSelection.jsp";
	}

	public ArrayList<String> getTables() {
		return tables;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json)
    {
		this.json = json;
    }
	
	public void setTables(ArrayList<String> tables)
    {
		this.tables = tables;
    }

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDbType() {
		return dbType;
	}

	public String getSuffix() {
		return suffix;
	}
}
