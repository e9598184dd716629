/*
 * Represents a Script item, a plain parameter item whose type is "Script".
 */
package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.ScriptConfig;

public class ScriptConfigImpl extends BaseConfigurationImpl implements ScriptConfig
{
    public ScriptConfigImpl()
    {
        type = "Script";
    }
}
