/*
 * Stand-in for the WebSphere virtual member manager (VMM) SDO helper, which builds request
 * graphs on the VMM schema of a WebSphere host. That schema is part of the host and is not
 * rebuilt here: outside WebSphere each call fails with an UnsupportedOperationException, which
 * VMMUserManager logs. The hub picks VMMUserManager only on WebSphere.
 */
package com.ibm.websphere.wim.util;

import commonj.sdo.DataObject;

public class SDOHelper {

    private static final String NO_HOST = "The WebSphere member manager schema is available only inside WebSphere";

    public static DataObject createRootDataObject() {
        throw new UnsupportedOperationException(NO_HOST);
    }

    public static DataObject createEntityDataObject(DataObject root, String nsURI, String entityType) {
        throw new UnsupportedOperationException(NO_HOST);
    }

    public static DataObject createControlDataObject(DataObject root, String nsURI, String controlType) {
        throw new UnsupportedOperationException(NO_HOST);
    }
}
