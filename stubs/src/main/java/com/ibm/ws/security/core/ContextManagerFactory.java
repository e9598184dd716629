/*
 * Stand-in for the WebSphere security context manager factory. Outside WebSphere there is no
 * separate system identity, so the action runs under the caller's own.
 */
package com.ibm.ws.security.core;

import java.security.PrivilegedExceptionAction;

public class ContextManagerFactory {

    private static final ContextManager INSTANCE = new ContextManager() {
        public Object runAsSystem(PrivilegedExceptionAction action) throws Exception {
            return action.run();
        }
    };

    public static ContextManager getInstance() {
        return INSTANCE;
    }
}
