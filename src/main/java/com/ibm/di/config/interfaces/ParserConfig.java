/*
 * Marker type for parser items; it adds no members to BaseConfiguration.
 */
package com.ibm.di.config.interfaces;

public interface ParserConfig extends BaseConfiguration
{
}
