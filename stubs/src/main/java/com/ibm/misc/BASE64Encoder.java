/*
 * Stand-in for the Base64 encoder of the IBM Java runtime (com.ibm.misc), which no public registry
 * serves. The work is handed to java.util.Base64; lines are wrapped at 76 characters as the
 * runtime's encoder did.
 */
package com.ibm.misc;

import java.util.Base64;

public class BASE64Encoder {

	public String encode(byte[] data) {
		return Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(data);
	}
}
