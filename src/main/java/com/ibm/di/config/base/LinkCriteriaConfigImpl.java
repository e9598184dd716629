/*
 * Holds a Connector's link criteria as child items, with three settings stored as string
 * parameters. Criteria reads merge local children with those of the inherited criteria, and local
 * items shadow inherited ones by name. The inherited criteria are found by position, or by a
 * Connector reference that getInheritsFrom resolves to that Connector's LinkCriteria part.
 */
package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.LinkCriteriaConfig;
import com.ibm.di.config.interfaces.LinkCriteriaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Link criteria. A reference to a Connector inherits that Connector's link criteria.
 */
public class LinkCriteriaConfigImpl extends ContainerConfigImpl implements LinkCriteriaConfig
{
    public LinkCriteriaConfigImpl()
    {
        type = "LinkCriteria";
    }

    public boolean getMatchAny()
    {
        // Only the exact string "true" counts; a missing value reads as false.
        return "true".equals(getStringParameter("matchAny"));
    }

    public void setMatchAny(boolean matchAny)
    {
        setBooleanParameter("matchAny", matchAny);
    }

    public boolean getAdvancedLinkMode()
    {
        return "true".equals(getStringParameter("advancedLink"));
    }

    public void setAdvancedLinkMode(boolean advanced)
    {
        setBooleanParameter("advancedLink", advanced);
    }

    public String getAdvancedLinkCriteria()
    {
        return getStringParameter("linkScript");
    }

    public void setAdvancedLinkCriteria(String script)
    {
        setStringParameter("linkScript", script);
    }

    public List getCriteriaNames()
    {
        // Local names come first in child order, followed by inherited names not already present,
        // recursing along the chain.
        List names = new ArrayList();
        for (int i = 0; i < size(); i++)
            names.add(getConfig(i).getShortName());
        BaseConfiguration from = getInheritsFrom();
        if (from instanceof LinkCriteriaConfig)
        {
            List inherited = ((LinkCriteriaConfig) from).getCriteriaNames();
            for (int i = 0; i < inherited.size(); i++)
                if (!names.contains(inherited.get(i)))
                    names.add(inherited.get(i));
        }
        return names;
    }

    public LinkCriteriaItem getCriteria(String name)
    {
        BaseConfiguration item = getConfig(name);
        BaseConfiguration from = getInheritsFrom();
        // Falls back to inherited criteria only when no local item has the name.
        if (item == null && from instanceof LinkCriteriaConfig)
            return ((LinkCriteriaConfig) from).getCriteria(name);
        return (LinkCriteriaItem) item;
    }

    public boolean isCriteriaLocal(String name)
    {
        return getConfig(name) != null;
    }

    public LinkCriteriaItem newCriteria(String name)
    {
        // Tries "LinkCriteria_n" starting from one more than the local count, and skips names used
        // locally or by inheritance. With two local items it tries LinkCriteria_3, then
        // LinkCriteria_4, and so on. A given name is used as is.
        for (int n = size() + 1; name == null; n++)
            if (!getCriteriaNames().contains("LinkCriteria_" + n))
                name = "LinkCriteria_" + n;
        LinkCriteriaItemImpl item = new LinkCriteriaItemImpl();
        item.setName(name);
        addConfig(item);
        return item;
    }

    public void removeCriteria(String name)
    {
        BaseConfiguration item = getConfig(name);
        if (item != null)
            removeConfig(item);
    }

    public void removeCriteria(LinkCriteriaItem item)
    {
        removeConfig(item);
    }
}
