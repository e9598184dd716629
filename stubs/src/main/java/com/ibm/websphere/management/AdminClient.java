// Stand-in for the WebSphere administration client (host API, JMX access to the server).
package com.ibm.websphere.management;

import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.exception.ConnectorException;

public interface AdminClient {
	public Set<?> queryNames(ObjectName name, QueryExp query) throws ConnectorException;

	public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
			throws Exception;
}
