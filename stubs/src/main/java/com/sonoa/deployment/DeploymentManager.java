/*
 * Stand-in for the feed control module (FCM) deployment tool: deploys or undeploys the hub's FCM
 * configuration on a server of this JVM. Arguments: FCM home, host, deploy|undeploy, MBean port.
 */
package com.sonoa.deployment;

import com.sonoa.tools.Server;

public class DeploymentManager {

	public static void main(String[] args) throws Exception {
		if (args.length != 4 || !("deploy".equals(args[2]) || "undeploy".equals(args[2]))) {
			throw new IllegalArgumentException("Usage: DeploymentManager <fcmHome> <host> deploy|undeploy <port>");
		}
		Server.setDeployed(args[1], Integer.parseInt(args[3]), "deploy".equals(args[2]));
	}
}
