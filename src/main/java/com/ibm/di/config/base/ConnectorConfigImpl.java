/*
 * Models a Connector as a container with two parts, "Connection" and "LinkCriteria", each created
 * silently on first request. Its mode comes from its own parameters or from what it inherits.
 */
package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.LinkCriteriaConfig;

/**
 * A Connector: its "Connection" parameters (with the javaclass) and its "LinkCriteria".
 */
public class ConnectorConfigImpl extends ContainerConfigImpl implements ConnectorConfig
{
    public ConnectorConfigImpl()
    {
        type = "Connector";
    }

    public BaseConfiguration getConnectionConfig()
    {
        // An existing child named "Connection" is returned as is; the blank item is added only
        // when none exists.
        return child("Connection", new BaseConfigurationImpl());
    }

    public LinkCriteriaConfig getLinkCriteria()
    {
        return (LinkCriteriaConfig) child("LinkCriteria", new LinkCriteriaConfigImpl());
    }

    public String getMode()
    {
        return getStringParameter("mode");
    }
}
