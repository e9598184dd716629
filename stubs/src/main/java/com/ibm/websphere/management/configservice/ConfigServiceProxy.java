// Stand-in for the WebSphere configuration service (host API). Outside WebSphere there is no
// configuration repository: every call fails with a ConnectorException.
package com.ibm.websphere.management.configservice;

import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConnectorException;

/**
 * Construction ignores the client and succeeds even when it is null, unlike the real proxy, which
 * reaches the server's configuration service through it; each method then throws a new
 * ConnectorException.
 */
public class ConfigServiceProxy {
	public ConfigServiceProxy(AdminClient client) {
	}

	private static ConnectorException none() {
		return new ConnectorException("No WebSphere configuration service");
	}

	public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
			throws ConnectorException {
		throw none();
	}

	public ObjectName createConfigData(Session session, ObjectName parent, String attribute, String type,
			AttributeList attributes) throws ConnectorException {
		throw none();
	}

	public void deleteConfigData(Session session, ObjectName object) throws ConnectorException {
		throw none();
	}

	public Object getAttribute(Session session, ObjectName object, String attribute) throws ConnectorException {
		throw none();
	}

	public void setAttributes(Session session, ObjectName object, AttributeList attributes) throws ConnectorException {
		throw none();
	}

	public void addElement(Session session, ObjectName object, String attribute, Object value, int index)
			throws ConnectorException {
		throw none();
	}

	public void save(Session session, boolean overwrite) throws ConnectorException {
		throw none();
	}
}
