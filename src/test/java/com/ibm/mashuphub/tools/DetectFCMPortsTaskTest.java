package com.ibm.mashuphub.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;

/**
 * The example build file src/main/ant/fcm-ports.xml: each FCM port is the first free
 * local port from its base (one above the hub's port, or a fixed base moved by the same offset).
 */
class DetectFCMPortsTaskTest {

	@Test
	void busyPortsAreSkipped() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		try (ServerSocket http = new ServerSocket(0, 1, loopback)) {
			int p = http.getLocalPort(); // base of fcm.http.port for a hub on p - 1
			try (ServerSocket mbeanConfig = new ServerSocket(1299 + p - 9081, 1, loopback)) {
				Project project = new Project();
				project.init();
				project.setUserProperty("hub.http.port", String.valueOf(p - 1));
				project.setUserProperty("hub.ssl.port", String.valueOf(p + 10));
				ProjectHelper.configureProject(project, new File("src/main/ant/fcm-ports.xml"));
				project.executeTarget("detect");
				assertEquals(String.valueOf(p + 1), project.getProperty("fcm.http.port"));
				assertEquals(String.valueOf(1299 + p - 9081 + 1), project.getProperty("mbean.config.server.port"));
			}
		}
	}
}
