/*
 * Stand-in for the WebSphere virtual member manager (VMM) service interface: the user registry
 * of a WebSphere host. Only the operations the hub's VMMUserManager calls are declared.
 */
package com.ibm.websphere.wim;

import commonj.sdo.DataObject;

public interface Service {

    DataObject get(DataObject root) throws Exception;

    DataObject search(DataObject root) throws Exception;

    DataObject login(DataObject root) throws Exception;
}
