/*
 * Stand-in for the WebSphere virtual member manager (VMM) password helper: turns a password
 * into the byte form a VMM login request carries.
 */
package com.ibm.websphere.wim.util;

import java.nio.charset.StandardCharsets;

public class PasswordUtil {

    public static byte[] getByteArrayPassword(String password) {
        return password == null ? null : password.getBytes(StandardCharsets.UTF_8);
    }
}
