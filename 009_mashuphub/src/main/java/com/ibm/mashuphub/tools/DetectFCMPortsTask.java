/*
 * Computes two free local ports for an Ant build and publishes them as the properties
 * mbean.runtime.server.port and mbean.config.server.port. The Ant attribute setter stores the HTTP
 * port plus one in a static field, which execute() reads to shift the base ports 1199 and 1299.
 */
package com.ibm.mashuphub.tools;

import com.ibm.mashuphub.controller.UIController;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DetectFCMPortsTask extends Task {

    private static int httpport;

    @Override
    public void execute() throws BuildException {

        // Example: an httpport attribute of 9080 is stored as 9081, so the offset is 0 and the
        // search starts at 1199 and 1299; an attribute of 9180 gives offset 100 and starts at 1299
        // and 1399.
        int offset = httpport - 9081;
        int[] ports = {
                       1199 + offset,
                       1299 + offset };
        // move each port up until a free one is found
        for (int i = 0; i < ports.length; i++) {
            int port = ports[i];
            while (!UIController.isPortFree("127.0.0.1", port)) {
                port++;
            }
            ports[i] = port;
        }
        // setNewProperty does not overwrite a property that is already defined in the project.
        getProject().setNewProperty("mbean.runtime.server.port",
                                    Integer.toString(ports[0]));
        getProject().setNewProperty("mbean.config.server.port",
                                    Integer.toString(ports[1]));

    }

    public void setHttpport(int port) {
        httpport = port +1;
    }

}
