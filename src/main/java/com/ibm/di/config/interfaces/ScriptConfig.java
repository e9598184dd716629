/*
 * Marker type for script items; it adds no members to BaseConfiguration.
 */
package com.ibm.di.config.interfaces;

public interface ScriptConfig extends BaseConfiguration
{
}
