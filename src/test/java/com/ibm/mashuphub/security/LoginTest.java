/*
 * Checks the hub's BASIC login, administrator rights, group-based entry access and banning, each
 * through its JSON client API. get() sends credentials only when a user is given; later calls
 * through the same HttpClient rely on the session cookie that the first call set up. Entries,
 * groups and ACLs are written straight into the hub tables, and then read through HTTP as
 * different users.
 */
package com.ibm.mashuphub.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.GroupsTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;

/**
 * Login, roles and access control of the hub in Tomcat: BASIC login in realm MashupHub, the users
 * recorded in the hub database, the rights read from ACLS.
 */
class LoginTest {
	/**
	 * The administrator, from HubServer's constants, is in AdminUsers, and bob, carl and dave are
	 * plain users.
	 */
	@RegisterExtension
	static HubServer hub = new HubServer(HubServer.ADMIN + ":" + HubServer.PASSWORD + ":AdminUsers", "bob:bob-pw",
			"carl:carl-pw", "dave:dave-pw");

	@BeforeAll
	static void install() throws Exception {
		// The hub must install before any login can be checked.
		assertEquals(200, hub.install().statusCode());
	}

	/** GET as the user with that password, in the session of the client. */
	static HttpResponse<String> get(HttpClient client, String path, String user, String password) throws Exception {
		// A path starting with "http" is used as it is, and any other path is resolved against the
		// hub. With no user, no Authorization header is sent and the session alone identifies the
		// caller.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : hub.url(path)));
		if (user != null) {
			request.header("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		return HubServer.send(client, request);
	}

	static Object field(HttpResponse<String> response, String name) {
		return ((Map<?, ?>) HubServer.json(response)).get(name);
	}

	@Test
	void loginWithRightAndWrongPassword() throws Exception {
		// The right password on the secure URL redirects to the layout page, while the wrong one
		// gets 401.
		HttpResponse<String> secured = get(hub.newClient(), hub.secureUrl("/secured/"), "bob", "bob-pw");
		assertEquals(302, secured.statusCode());
		assertTrue(secured.headers().firstValue("Location").get().contains("/client/layout/layout.html"));
		assertEquals(401, get(hub.newClient(), hub.secureUrl("/secured/"), "bob", "carl-pw").statusCode());

		assertEquals("bob", field(get(hub.newClient(), "/client/hub/currentuser", "bob", "bob-pw"), "username"));
		// A wrong password does not fail the currentuser call; it just reports an empty username.
		assertEquals("", field(get(hub.newClient(), "/client/hub/currentuser", "bob", "carl-pw"), "username"));
	}

	@Test
	void adminAndPlainUserSeeDifferentRights() throws Exception {
		HttpClient admin = hub.newClient();
		HttpClient bob = hub.newClient();
		assertEquals("true", field(get(admin, "/client/hub/currentuser", HubServer.ADMIN, HubServer.PASSWORD), "isAdmin"));
		assertEquals("false", field(get(bob, "/client/hub/currentuser", "bob", "bob-pw"), "isAdmin"));

		// The adminusers editor answers code -5 for the administrator and 18 for bob, both over
		// sessions opened above.
		assertEquals(-5L, field(get(admin, "/client/hub/editor?name=adminusers", null, null), "code"));
		assertEquals(18L, field(get(bob, "/client/hub/editor?name=adminusers", null, null), "code"));
	}

	@Test
	void privateEntryIsHiddenFromOthersAndReadableByItsGroup() throws Exception {
		// The readers group is defined by a query on username, so carl is its only member.
		Map<String, String> readers = new HashMap<String, String>();
		readers.put(GroupsTable.GROUPNAME_COLUMN, "readers");
		readers.put(GroupsTable.QUERY_COLUMN, "username = 'carl'");
		new GroupsTable().insert(readers);
		String plan = new ObjectTable().addObject("Plan", "a plan", "1.0", HubServer.ADMIN, null, null, null, true, "feed", "1");
		new ObjectdataTable().insertNewData(plan);
		new AclsTable().addObjectUserAcl(HubServer.ADMIN, plan, true, true);
		// By the assertions below, the group can read the entry but not edit it.
		new AclsTable().addObjectGroupAcl("readers", plan, true, false);

		HttpClient bob = hub.newClient();
		HttpClient carl = hub.newClient();
		get(bob, "/client/hub/currentuser", "bob", "bob-pw");
		get(carl, "/client/hub/currentuser", "carl", "carl-pw");
		// bob is outside the group and gets 18, carl reads with code -5 and canEdit false, and a
		// client with no session gets 18 as well.
		assertEquals(18L, field(get(bob, "/client/hub/details/entryid/" + plan, null, null), "code"));
		HttpResponse<String> read = get(carl, "/client/hub/details/entryid/" + plan, null, null);
		assertEquals(-5L, field(read, "code"), read.body());
		assertEquals(false, ((Map<?, ?>) field(read, "user")).get("canEdit"));
		assertEquals(18L, field(get(hub.newClient(), "/client/hub/details/entryid/" + plan, null, null), "code"));
	}

	@Test
	void bannedUserIsRefused() throws Exception {
		HttpClient dave = hub.newClient();
		get(dave, "/client/hub/currentuser", "dave", "dave-pw");
		// dave's session can open his profile editor before the ban.
		assertEquals(200, get(dave, "/client/hub/editor?name=profile", null, null).statusCode());

		HttpClient admin = hub.newClient();
		get(admin, "/client/hub/currentuser", HubServer.ADMIN, HubServer.PASSWORD);
		// The ban is posted by the administrator through the adminusers update, with ban1 naming
		// the user.
		assertEquals(-3L, field(get(admin, "/client/hub/update?name=adminusers&ban1=dave", null, null), "code"));

		// dave's session, which was already logged in, is refused at once with HTTP 403 and code
		// 16.
		HttpResponse<String> refused = get(dave, "/client/hub/editor?name=profile", null, null);
		assertEquals(403, refused.statusCode());
		assertEquals(16L, field(refused, "code"));
	}
}
