/*
 * Marks a configuration item as the libraries folder and adds no methods.
 */
package com.ibm.di.config.interfaces;

public interface LibraryConfig extends BaseConfiguration
{
}
