package com.ibm.di.config.interfaces;

import java.util.List;

/**
 * The link criteria of a Connector: items (attribute, operator, value), or an advanced script.
 */
public interface LinkCriteriaConfig extends ContainerConfig
{
    public boolean getMatchAny();

    public void setMatchAny(boolean matchAny);

    public boolean getAdvancedLinkMode();

    public void setAdvancedLinkMode(boolean advanced);

    public String getAdvancedLinkCriteria();

    public void setAdvancedLinkCriteria(String script);

    /** Names of the local and the inherited criteria. */
    public List getCriteriaNames();

    public LinkCriteriaItem getCriteria(String name);

    public boolean isCriteriaLocal(String name);

    /** Creates and adds a criteria item; a null name gets a new unique one. */
    public LinkCriteriaItem newCriteria(String name);

    public void removeCriteria(String name);

    public void removeCriteria(LinkCriteriaItem item);
}
