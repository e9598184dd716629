/*
 * Marks a configuration item as a Function and adds no methods.
 */
package com.ibm.di.config.interfaces;

public interface FunctionConfig extends BaseConfiguration
{
}
