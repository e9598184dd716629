package com.ibm.mashuphub.helper;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;

/**
 * Reads and changes the JDBC resources of the local WebSphere server through its configuration
 * service (used by WASDataSrc).
 */
public class WASHelper {

	public static AdminClient getAdminClient() {
		return AdminServiceFactory.getAdminClient();
	}

	public static AdminService getAdminService() {
		return AdminServiceFactory.getAdminService();
	}

	private static ObjectName[] find(Session session, ConfigServiceProxy configService, ObjectName scope,
			String type, String name) throws Exception {
		ObjectName[] found = configService.queryConfigObjects(session, scope,
				ConfigServiceHelper.createObjectName(null, type, name), null);
		return found == null ? new ObjectName[0] : found;
	}

	/** Deletes the JDBC providers of this name under the server. */
	public static void deleteJDBCProvider(Session session, ConfigServiceProxy configService, ObjectName server,
			String providerName) throws Exception {
		for (ObjectName provider : find(session, configService, server, "JDBCProvider", providerName)) //$NON-NLS-1$
			configService.deleteConfigData(session, provider);
	}

	/** Deletes the data sources of this name under the server. */
	public static void deleteDataSource(Session session, ConfigServiceProxy configService, ObjectName server,
			String dataSrcName) throws Exception {
		for (ObjectName ds : find(session, configService, server, "DataSource", dataSrcName)) //$NON-NLS-1$
			configService.deleteConfigData(session, ds);
	}

	/** @return the data source of this name under the server, or null */
	public static ObjectName getDataSource(Session session, ConfigServiceProxy configService, ObjectName server,
			String dataSrcName) throws Exception {
		ObjectName[] found = find(session, configService, server, "DataSource", dataSrcName); //$NON-NLS-1$
		return found.length == 0 ? null : found[0];
	}

	/** @return the built-in relational resource adapter of the server, or null */
	public static ObjectName getRelationalResourceAdapter(Session session, ConfigServiceProxy configService,
			ObjectName server) throws Exception {
		ObjectName[] found = find(session, configService, server, "J2CResourceAdapter", //$NON-NLS-1$
				"WebSphere Relational Resource Adapter"); //$NON-NLS-1$
		return found.length == 0 ? null : found[0];
	}

	/** Gives the data source a connection pool of the size the hub is configured with. */
	public static void modifyConnectionPool(Session session, ConfigServiceProxy configService, ObjectName dataSource)
			throws Exception {
		AttributeList pool = new AttributeList();
		pool.add(new Attribute("maxConnections", Integer.valueOf(ConfigFileHelper.getCpMaximumConns()))); //$NON-NLS-1$
		configService.createConfigData(session, dataSource, "connectionPool", "ConnectionPool", pool); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Adds one resource property (name, type, value) to a property set of a data source. */
	public static void addDataSourceProperty(Session session, ConfigServiceProxy configService, ObjectName propertySet,
			String name, String type, String value) throws Exception {
		AttributeList attrs = new AttributeList();
		attrs.add(new Attribute("name", name)); //$NON-NLS-1$
		attrs.add(new Attribute("type", type)); //$NON-NLS-1$
		attrs.add(new Attribute("value", value)); //$NON-NLS-1$
		configService.createConfigData(session, propertySet, "resourceProperties", "J2EEResourceProperty", attrs); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
