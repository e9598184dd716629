/*
 * An Ant task that picks free local ports for the feed control runtime and publishes them as
 * project properties. The setters store each configured port plus one, and execute derives four
 * more ports from the HTTP port's distance to 9081. Each port is then raised until it is free on
 * 127.0.0.1.
 */
package com.ibm.mashuphub.tools;

import com.ibm.mashuphub.controller.UIController;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DetectFCMPortsTask extends Task{

    /**
     * These fields are static, so every instance of the task shares the values from the most
     * recent setter calls.
     */
    private static int httpport;
    private static int sslport;
    public void execute() throws BuildException {
        // For example, setHttpport(9090) stores 9091, which gives offset 10 and candidates 1109,
        // 1209, 1309 and 9886.
        int offset = httpport - 9081;
        int[] ports = new int[]{httpport,sslport,
                1099+offset , 1199+offset , 1299+offset , 9876+offset};
        
        for (int i = 0; i < ports.length; i ++){
            int port = ports[i];
            // Each port is probed upward one at a time until UIController reports it free, so two
            // candidates can end up on the same port.
            while (!UIController.isPortFree("127.0.0.1", port)){++port;}
            ports[i] = port;
        }
        
        // setNewProperty does not override a property that already exists in the project.
        getProject().setNewProperty("fcm.http.port", Integer.toString(ports[0]));
        getProject().setNewProperty("fcm.ssl.port", Integer.toString(ports[1]));
        getProject().setNewProperty("runtime.rmi.port", Integer.toString(ports[2]));
        getProject().setNewProperty("mbean.runtime.server.port", Integer.toString(ports[3]));
        getProject().setNewProperty("mbean.config.server.port", Integer.toString(ports[4]));
        getProject().setNewProperty("udpserver.listenport", Integer.toString(ports[5]));
    }
    public void setHttpport(int port)
    {
        httpport = port + 1;
    }
    
    public void setSslport(int port)
    {
        sslport = port + 1;
    }
}
