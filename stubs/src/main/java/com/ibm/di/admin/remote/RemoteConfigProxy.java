package com.ibm.di.admin.remote;

import com.ibm.di.admin.ExecuteTask;
import com.ibm.di.config.base.RemoteConfigURL;
import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.server.TaskCallBlock;

/**
 * Stand-in for the client of a remote config server, which is not available here: it refuses to
 * run or save anything.
 */
public class RemoteConfigProxy
{
    public RemoteConfigProxy()
    {
    }

    public RemoteConfigProxy(RemoteConfigURL url)
    {
    }

    public void runRemoteTask(ExecuteTask task, String type, String name, TaskCallBlock cb) throws Exception
    {
        throw new Exception("No remote config server");
    }

    public boolean saveRemote(MetamergeConfig mc, boolean close) throws Exception
    {
        throw new Exception("No remote config server");
    }

    public boolean killProcess()
    {
        return false;
    }
}
