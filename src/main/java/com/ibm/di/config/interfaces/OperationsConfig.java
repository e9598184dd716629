/*
 * Configuration item whose operations are reached through one container.
 */
package com.ibm.di.config.interfaces;

public interface OperationsConfig extends BaseConfiguration
{
    public ContainerConfig getOperations();
}
