package com.ibm.di.server;

/**
 * Implemented by components (with a no-argument constructor) that report their version.
 */
public interface VersionInfoInterface
{
    public String getVersion();
}
