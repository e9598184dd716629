package com.ibm.di.config.interfaces;

import java.util.List;

/**
 * One item of a config file: a named set of string parameters that may inherit the values it
 * lacks from another item, named by a reference such as "Connectors/FileConn".
 */
public interface BaseConfiguration
{
    public String getName();

    public void setName(String name);

    /** The last element of the name. */
    public String getShortName();

    public MetamergeConfig getMetamergeConfig();

    public void setMetamergeConfig(MetamergeConfig mc);

    /** A deep copy that keeps the full name and the owning config. */
    public Object getClone();

    /** Adds the inherit-from references of this item and its children to refs. */
    public void getReferences(List refs);

    /** Copies the inherited values into this item and its children and drops the references. */
    public void flatten(List done);

    public String getStringParameter(String key);

    public void setStringParameter(String key, String value);

    public void setBooleanParameter(String key, boolean value);

    public void removeParameter(String key);

    public String getJavaClass();

    public BaseConfiguration getInheritsFrom();

    public void setInheritsFrom(BaseConfiguration bc);

    public String getInheritsFromRef();

    public void setInheritsFromRef(String ref);

    public void updateInheritsFrom(String ref) throws Exception;

    public void addListener(MetamergeConfigChangeListener listener);

    public void removeListener(MetamergeConfigChangeListener listener);
}
