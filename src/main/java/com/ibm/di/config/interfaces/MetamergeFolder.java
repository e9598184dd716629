package com.ibm.di.config.interfaces;

import java.util.Enumeration;

/**
 * A folder of a config file.
 */
public interface MetamergeFolder extends ContainerConfig
{
    /** The children as javax.naming.Binding (short name, item). */
    public Enumeration list();
}
