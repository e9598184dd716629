package com.ibm.di.server;

import java.util.Hashtable;

/**
 * The settings a task is started with: run mode and properties.
 */
public class TaskCallBlock
{
    private String runMode;
    private Hashtable properties = new Hashtable();

    public void setRunMode(String runMode)
    {
        this.runMode = runMode;
    }

    public void setProperty(String key, Object value)
    {
        properties.put(key, value);
    }
}
