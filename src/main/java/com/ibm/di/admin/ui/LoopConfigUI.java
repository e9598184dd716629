package com.ibm.di.admin.ui;

import com.ibm.di.config.interfaces.BaseConfiguration;

/**
 * Edits a loop over a Connector, which has link criteria as a Connector does.
 */
public class LoopConfigUI extends ConnectorUI
{
    public LoopConfigUI(BaseConfiguration config)
    {
        super(config);
    }
}
