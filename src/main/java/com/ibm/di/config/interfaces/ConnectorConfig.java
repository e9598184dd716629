package com.ibm.di.config.interfaces;

public interface ConnectorConfig extends ContainerConfig
{
    /** The connection parameters, whose javaclass names the component. */
    public BaseConfiguration getConnectionConfig();

    public LinkCriteriaConfig getLinkCriteria();

    public String getMode();
}
