/*
 * Stand-in for the WebSphere virtual member manager (VMM) local service client. The registry
 * lives in the WebSphere host, which is not rebuilt here: outside WebSphere every operation
 * fails with an UnsupportedOperationException, which VMMUserManager logs and turns into an
 * empty result. The hub picks VMMUserManager only on WebSphere.
 */
package com.ibm.websphere.wim.client;

import com.ibm.websphere.wim.Service;

import commonj.sdo.DataObject;

public class LocalServiceProvider implements Service {

    private static final String NO_HOST = "The WebSphere member manager is available only inside WebSphere";

    public LocalServiceProvider(Object properties) {
    }

    public DataObject get(DataObject root) {
        throw new UnsupportedOperationException(NO_HOST);
    }

    public DataObject search(DataObject root) {
        throw new UnsupportedOperationException(NO_HOST);
    }

    public DataObject login(DataObject root) {
        throw new UnsupportedOperationException(NO_HOST);
    }
}
