package com.ibm.mashuphub.plugin.sql;

import com.ibm.mashuphub.model.ViewBean;

/**
 * Asks for the default values of the parameters of a saved SQL query (the entry's parameters).
 */
public class SQLSetParametersViewBean extends ViewBean {

    public SQLSetParametersViewBean() {
        setI18NProperties(SQLConstants.I18N_BUNDLE);
    }

    @Override
    public String getJSPPath() {
        return SQLConstants.SQL_PARAMS_JSP;
    }

    /** @return the suffix of the form's id */
    public String getSuffix() {
        return "sql_params"; //$NON-NLS-1$
    }
}
