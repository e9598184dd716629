// Stand-in for the WebSphere configuration session (host API): changes are held per session until saved.
package com.ibm.websphere.management;

public class Session {
	public Session() {
	}
}
