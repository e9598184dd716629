/*
 * Marks a configuration item as an AssemblyLine and adds no methods.
 */
package com.ibm.di.config.interfaces;

public interface AssemblyLineConfig extends BaseConfiguration
{
}
