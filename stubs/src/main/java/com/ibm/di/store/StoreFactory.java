package com.ibm.di.store;

import java.sql.Connection;

/**
 * Stand-in for the run-time server's system store (an embedded database). The editor holds no
 * store: there is no connection to give and nothing to shut down.
 */
public class StoreFactory
{
    public static Connection getConnection() throws Exception
    {
        throw new Exception("No system store in the editor");
    }

    public static void shutdown()
    {
    }
}
