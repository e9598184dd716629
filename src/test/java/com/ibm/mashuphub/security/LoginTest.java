package com.ibm.mashuphub.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.controller.SessionManager;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.DataInitHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.GroupsTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.UserTable;

/**
 * The login on Tomcat: BASIC login in realm MashupHub, the hub database on Derby embedded. The
 * probe servlet binds the session and checks login and access as the hub's controllers do, then
 * runs the test's action as the logged-in user.
 */
class LoginTest {
	@TempDir
	static Path dir;
	static Tomcat tomcat;
	static String probe;
	static volatile Function<HttpServletRequest, Object> action;

	static class Probe extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			SessionManager.addSession(request.getSession());
			if (UserManager.ensureLogin(request, response, null) && UserManager.ensureAccess(request, response)) {
				response.getWriter().write(String.valueOf(action.apply(request)));
			}
		}
	}

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("derby.system.home", dir.toString());
		try (InputStream in = new FileInputStream("007_mashuphub/src/main/webapp/META-INF/config/server.config.template")) {
			ConfigFileHelper.loadConfigFile(in);
		}
		ConfigFileHelper.setApplicationPath(dir.toString());
		ConfigFileHelper.setHubDbName(dir.resolve("hubdb").toString());
		ConfigFileHelper.setAppServer(HubConstants.APP_SERVER_TYPE_TOMCAT);
		DBHelper.close();
		Map<String, String> errors = new HashMap<String, String>();
		DataInitHelper.createTables(new HashMap<String, String>(), errors);
		assertTrue(errors.isEmpty(), errors.toString());

		tomcat = new Tomcat();
		tomcat.setBaseDir(dir.resolve("tomcat").toString());
		tomcat.setPort(0);
		tomcat.getConnector();
		Context context = tomcat.addContext("/hub", dir.toString());
		LoginConfig login = new LoginConfig();
		login.setAuthMethod("BASIC");
		login.setRealmName(HubConstants.REALM);
		context.setLoginConfig(login);
		context.getPipeline().addValve(new BasicAuthenticator());
		for (String user : new String[] { "ann", "bob", "carl", "dave" }) {
			tomcat.addUser(user, user + "-pw");
		}
		tomcat.addRole("ann", UserManager.ADMIN_ROLE);
		Tomcat.addServlet(context, "probe", new Probe());
		context.addServletMappingDecoded("/client/probe", "probe");
		tomcat.start();
		probe = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/hub/client/probe";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		DBHelper.close();
	}

	static HttpResponse<String> get(String user, String password) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(probe));
		if (user != null) {
			request.header("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void loginWithRightAndWrongPassword() throws Exception {
		action = request -> UserManager.getUserLogin();
		HttpResponse<String> right = get("bob", "bob-pw");
		assertEquals(200, right.statusCode());
		assertEquals("bob", right.body());

		HttpResponse<String> wrong = get("bob", "carl-pw");
		assertEquals(401, wrong.statusCode());
		assertEquals("Basic realm=\"MashupHub\"", wrong.headers().firstValue("WWW-Authenticate").orElse(null));
		assertEquals(401, get(null, null).statusCode());
	}

	@Test
	void adminAndPlainUserSeeDifferentRights() throws Exception {
		// as Startup does after the login: the container's role gives the hub's admin flag
		action = request -> {
			try {
				if (UserManager.isAdmin(request)) {
					UserManager.setAsAdmin(UserManager.getUserLogin());
				}
				new GroupsTable().createGroup("admins", "permissions = '2'");
				return "admin " + UserManager.isAdmin();
			} catch (HubException ex) {
				return "refused " + ex.getCode() + " admin " + UserManager.isAdmin();
			}
		};
		assertEquals("admin true", get("ann", "ann-pw").body());
		assertEquals("refused 2 admin false", get("bob", "bob-pw").body());
	}

	@Test
	void privateEntryHiddenFromOthersAndReadableByItsGroup() throws Exception {
		action = request -> UserManager.getUserLogin();
		assertEquals("carl", get("carl", "carl-pw").body()); // the first login records the user
		DBHelper.executeUpdatePS("INSERT INTO groups (groupname, query) VALUES (?, ?)", new Object[] { "readers", "username = 'carl'" });
		String id = new ObjectTable().addObject("Plan", "a plan", "1.0", "ann", null, null, null, true, "feed", "1");
		AclManager acl = AclManager.getInstance();
		acl.addUserAcl("ann", id, true, true);
		acl.makeObjectPrivate(id);
		new AclsTable().addObjectGroupAcl("readers", id, true, false);

		assertTrue(acl.canUserEditObject(id, "ann"));
		assertFalse(acl.canUserReadObject(id, "bob"));
		assertFalse(acl.canUserReadObject(id, null));
		assertTrue(acl.canUserReadObject(id, "carl"));
		assertFalse(acl.canUserEditObject(id, "carl"));
	}

	@Test
	void bannedUserIsRefused() throws Exception {
		action = request -> UserManager.getUserLogin();
		assertEquals("dave", get("dave", "dave-pw").body());
		new UserTable().banUser("dave");

		HttpResponse<String> banned = get("dave", "dave-pw");
		assertEquals(403, banned.statusCode());
		assertTrue(banned.body().contains("16"), banned.body());
	}
}
