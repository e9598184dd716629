package com.ibm.di.function;

import com.ibm.di.server.RSInterface;

/**
 * Functions for scripts that reach the server object.
 */
public class SystemFunctions
{
    private static RSInterface server;

    public static void setServer(RSInterface rs)
    {
        server = rs;
    }
}
