/*
 * Represents an AssemblyLine operation that is public only when its "public" parameter, local or
 * inherited, is exactly "true".
 */
package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.OperationConfig;

/**
 * An operation of an AssemblyLine; parameter "public".
 */
public class OperationConfigImpl extends BaseConfigurationImpl implements OperationConfig
{
    public OperationConfigImpl()
    {
        type = "Operation";
    }

    public boolean isPublic()
    {
        return "true".equals(getStringParameter("public"));
    }
}
