package com.ibm.di.server;

/**
 * The server version, from the "build" bundle.
 */
public class Version
{
    public static String version()
    {
        ResourceHash build = ResourceHash.getHash("build");
        return build.getString("version") + " " + build.getString("level");
    }
}
