package com.ibm.di.admin.ui;

import com.ibm.di.config.interfaces.BaseConfiguration;

/**
 * Edits the log settings of a component.
 */
public class LogConfigUI extends FormUI
{
    public LogConfigUI(BaseConfiguration config)
    {
        super(config);
    }
}
