/*
 * Represents a Parser item, a plain parameter item whose type is "Parser".
 */
package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.ParserConfig;

public class ParserConfigImpl extends BaseConfigurationImpl implements ParserConfig
{
    public ParserConfigImpl()
    {
        type = "Parser";
    }
}
