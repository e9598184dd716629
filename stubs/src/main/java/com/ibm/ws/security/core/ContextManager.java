/*
 * Stand-in for the WebSphere security context manager: runs an action under the server's own
 * (system) identity.
 */
package com.ibm.ws.security.core;

import java.security.PrivilegedExceptionAction;

public interface ContextManager {

    Object runAsSystem(PrivilegedExceptionAction action) throws Exception;
}
