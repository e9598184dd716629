package com.ibm.mashuphub.plugin.purexml;

import com.ibm.mashuphub.model.ViewBean;

/**
 * The pureXML feed's query form: the XML column, the condition on its documents (XPath, relation,
 * value), the search words and what the feed's entries show; filled with the values saved before.
 */
public class PureXMLViewBean extends ViewBean {

    private String table;
    private String column;
    private String xpath;
    private String relation;
    private String negation;
    private String operator;
    private String value;
    private String srcstring;
    private String orSearchString;
    private String entryTitle;
    private String entrySummary;
    private String entryCreator;
    private String entryFormat;
    private String entryCount;

    public PureXMLViewBean() {
        setI18NProperties("com.ibm.mashuphub.plugin.purexml.nls.purexml"); //$NON-NLS-1$
    }

    @Override
    public String getJSPPath() {
        return "/server/plugins/com.ibm.mashuphub.plugin.purexml/purexml.jsp"; //$NON-NLS-1$
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getNegation() {
        return negation;
    }

    public void setNegation(String negation) {
        this.negation = negation;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** @return the search words */
    public String getSrcstring() {
        return srcstring;
    }

    public void setSrcstring(String srcstring) {
        this.srcstring = srcstring;
    }

    /** @return "or" when any of the search words is enough */
    public String getOrSearchString() {
        return orSearchString;
    }

    public void setOrSearchString(String orSearchString) {
        this.orSearchString = orSearchString;
    }

    public String getEntryTitle() {
        return entryTitle;
    }

    public void setEntryTitle(String entryTitle) {
        this.entryTitle = entryTitle;
    }

    public String getEntrySummary() {
        return entrySummary;
    }

    public void setEntrySummary(String entrySummary) {
        this.entrySummary = entrySummary;
    }

    public String getEntryCreator() {
        return entryCreator;
    }

    public void setEntryCreator(String entryCreator) {
        this.entryCreator = entryCreator;
    }

    /** @return "linked" when an entry links to its document instead of holding it */
    public String getEntryFormat() {
        return entryFormat;
    }

    public void setEntryFormat(String entryFormat) {
        this.entryFormat = entryFormat;
    }

    public String getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(String entryCount) {
        this.entryCount = entryCount;
    }
}
