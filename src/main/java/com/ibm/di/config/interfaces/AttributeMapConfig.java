/*
 * Marks a configuration item as an attribute map and adds no methods.
 */
package com.ibm.di.config.interfaces;

public interface AttributeMapConfig extends BaseConfiguration
{
}
