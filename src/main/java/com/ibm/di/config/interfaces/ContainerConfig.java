package com.ibm.di.config.interfaces;

/**
 * An item that holds other items in order. Several children may share a short name.
 */
public interface ContainerConfig extends BaseConfiguration
{
    public int size();

    public BaseConfiguration getConfig(int index);

    /** The first child with this short name, or null. */
    public BaseConfiguration getConfig(String shortName);

    public void addConfig(BaseConfiguration bc);
}
