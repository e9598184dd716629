/*
 * Callback that receives a MetamergeConfigChange when a configuration changes.
 */
package com.ibm.di.config.interfaces;

public interface MetamergeConfigChangeListener
{
    public void configurationChanged(MetamergeConfigChange change);
}
