/*
 * Models an AssemblyLine as a container whose "Operations" child is created silently on first
 * request, so getOperations never returns null.
 */
package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.AssemblyLineConfig;
import com.ibm.di.config.interfaces.ContainerConfig;
import com.ibm.di.config.interfaces.OperationsConfig;

/**
 * An AssemblyLine: its Connectors and its "Operations".
 */
public class AssemblyLineConfigImpl extends ContainerConfigImpl implements AssemblyLineConfig, OperationsConfig
{
    public AssemblyLineConfigImpl()
    {
        type = "AssemblyLine";
    }

    public ContainerConfig getOperations()
    {
        return (ContainerConfig) child("Operations", new ContainerConfigImpl());
    }
}
