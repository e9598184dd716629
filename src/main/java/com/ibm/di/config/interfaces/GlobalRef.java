package com.ibm.di.config.interfaces;

/**
 * A reference to a config item, as dragged between config trees.
 */
public class GlobalRef
{
    private BaseConfiguration config;

    public GlobalRef(BaseConfiguration config, boolean global)
    {
        this.config = config;
    }

    public BaseConfiguration getConfiguration()
    {
        return config;
    }
}
