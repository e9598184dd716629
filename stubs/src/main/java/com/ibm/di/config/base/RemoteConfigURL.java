package com.ibm.di.config.base;

/**
 * Stand-in for the address of a config held by a remote config server. No remote config server
 * is available here, so no path is taken for one.
 */
public class RemoteConfigURL
{
    public static boolean isRemoteConfigURL(String path)
    {
        return false;
    }
}
