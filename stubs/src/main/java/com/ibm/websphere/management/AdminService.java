// Stand-in for the WebSphere administration service (host API) of the local server.
package com.ibm.websphere.management;

import javax.management.ObjectName;

public interface AdminService {
	public ObjectName getLocalServer();

	public Object getAttribute(ObjectName name, String attribute) throws Exception;
}
