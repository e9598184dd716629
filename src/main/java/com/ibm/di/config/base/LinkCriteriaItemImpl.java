/*
 * Represents one link criteria item whose attribute, operator and value are string parameters, so
 * each falls back to the inherited item when not set locally.
 */
package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.LinkCriteriaItem;

/**
 * One link criteria: attribute, operator and value.
 */
public class LinkCriteriaItemImpl extends BaseConfigurationImpl implements LinkCriteriaItem
{
    public LinkCriteriaItemImpl()
    {
        type = "LinkCriteriaItem";
    }

    public String getAttribute()
    {
        return getStringParameter("attribute");
    }

    public String getOper()
    {
        return getStringParameter("operator");
    }

    public String getValue()
    {
        return getStringParameter("value");
    }
}
