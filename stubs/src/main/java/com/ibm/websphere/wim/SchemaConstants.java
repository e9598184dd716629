/*
 * Stand-in for the WebSphere virtual member manager (VMM) schema constants interface, for
 * builds outside WebSphere. The hub's VMMUserManager implements it; no constant is used.
 */
package com.ibm.websphere.wim;

public interface SchemaConstants {
}
