// Stand-in for the WebSphere administration service lookup (host API). Outside WebSphere there is
// no administration service and no client: both lookups give null.
package com.ibm.websphere.management;

public class AdminServiceFactory {
	public static AdminService getAdminService() {
		return null;
	}

	public static AdminClient getAdminClient() {
		return null;
	}
}
