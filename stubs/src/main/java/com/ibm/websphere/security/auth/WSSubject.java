/*
 * Stand-in for the WebSphere security subject accessor. Outside WebSphere no security subject
 * is attached to the thread, so both calls return null.
 */
package com.ibm.websphere.security.auth;

import javax.security.auth.Subject;

public class WSSubject {

    public static Subject getCallerSubject() {
        return null;
    }

    public static Subject getRunAsSubject() {
        return null;
    }
}
