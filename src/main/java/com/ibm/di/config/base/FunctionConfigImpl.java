/*
 * Represents a Function item, a plain parameter item whose type is "Function".
 */
package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.FunctionConfig;

public class FunctionConfigImpl extends BaseConfigurationImpl implements FunctionConfig
{
    public FunctionConfigImpl()
    {
        type = "Function";
    }
}
