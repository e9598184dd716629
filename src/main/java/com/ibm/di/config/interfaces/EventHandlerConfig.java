/*
 * Declares an EventHandler's connection and log parts and its inheritance setup.
 */
package com.ibm.di.config.interfaces;

public interface EventHandlerConfig extends ContainerConfig
{
    public BaseConfiguration getConnectionConfig();

    public BaseConfiguration getLogConfig();

    public void setupInheritanceChain();
}
