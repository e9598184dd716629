package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.EventHandlerConfig;

/**
 * An EventHandler: its "Connection" parameters, which may inherit from a template, and its "Log"
 * settings.
 */
public class EventHandlerConfigImpl extends ContainerConfigImpl implements EventHandlerConfig
{
    public EventHandlerConfigImpl()
    {
        type = "EventHandler";
    }

    public BaseConfiguration getConnectionConfig()
    {
        return child("Connection", new BaseConfigurationImpl());
    }

    public BaseConfiguration getLogConfig()
    {
        return child("Log", new BaseConfigurationImpl());
    }

    /** Inheritance is resolved at each lookup, so there is nothing to set up. */
    public void setupInheritanceChain()
    {
    }

    public String getJavaClass()
    {
        return getConnectionConfig().getJavaClass();
    }
}
