package com.ibm.mashuphub.plugin.sql;

import com.ibm.mashuphub.model.ViewBean;

import java.util.List;

/**
 * The query builder of the SQL feed editor: the tables of the connected database and the query
 * saved before (the builder's JSON).
 */
public class SQLViewBean extends ViewBean {

    private List<String> tables;
    private String json;
    private String dbType;

    public SQLViewBean() {
        setI18NProperties(SQLConstants.I18N_BUNDLE);
    }

    @Override
    public String getJSPPath() {
        return SQLConstants.SQL_JSP;
    }

    /** @return the tables, each as "SCHEMA.NAME" in double quotes */
    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    /** @return the builder's JSON of the saved query, or null */
    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
}
