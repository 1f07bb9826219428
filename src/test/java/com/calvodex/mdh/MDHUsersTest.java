/*
 * Checks MDHUsers and the pages built on it. It covers who the signed-in user is, the roles the
 * credential holds in each helpdesk, portal membership and the system users. It also covers forced
 * sign-out, last sign-in times, the roles page, and the caches that keep roles, account ids and
 * per-helpdesk values. Some checks go through TestServer pages; others call MDHUsers directly
 * after setting the helpdesk and user on the thread.
 */
package com.calvodex.mdh;

import static com.calvodex.servicedesk.Fixtures.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.Fixtures;
import com.calvodex.servicedesk.TestServer;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MDHUsersTest {

	@AfterEach
	void clearThread() {
		MDHThreadLocal.clear();
	}

	@Test
	void signedInUserIsKnownWithHisType() throws Exception {
		// The user field holds the identity line followed by a roles line, so only the first line
		// is compared for the administrator.
		assertEquals("user=3 account=1 type=Technician", TestServer.field(TestServer.get("administrator", "/HomePage.do"), "user").split("\n")[0]);
		assertEquals("user=4 account=2 type=Requester\nroles=[]", TestServer.field(TestServer.get("guest", "/HomePage.do"), "user"));
	}

	@Test
	void credentialHoldsDirectAndImpliedRolesTrimmedForTheHelpdesk() throws Exception {
		String user = TestServer.field(TestServer.get("administrator", "/HomePage.do"), "user");
		// 7 is the length of "roles=[", and the last character is the closing bracket. The list
		// text between them is split on ", ".
		List<String> roles = Arrays.asList(user.substring(user.indexOf("roles=[") + 7, user.length() - 1).split(", "));
		assertTrue(roles.containsAll(Arrays.asList("SDAdmin", "ViewReports", "CreateReports", "ModifyReports", "DeleteReports",
				"CreateRequester", "ViewRequester", "Common_Role")), user);
		// These roles are expected to be missing once the credential is trimmed to the helpdesk's
		// roles.
		for (String trimmed : Arrays.asList("DeleteRequester", "DeleteTechnician", "CreateDept", "DeleteDept", "SDOrgAdmin")) {
			assertFalse(roles.contains(trimmed), trimmed);
		}
	}

	@Test
	void rolesAndPortalMembershipDependOnTheHelpdesk() throws Exception {
		TestServer.recreateDatabase();
		MDHUsers users = MDHUsers.getInstance();
		MDHThreadLocal.setHelpdesk(2L);
		MDHThreadLocal.setUserId(3L);
		// In helpdesk 2 the administrator keeps only these three roles, in this order.
		assertEquals(Arrays.asList("ViewReports", "ViewRequester", "Common_Role"), users.getRolesForUser(3L));
		assertTrue(users.isPortalTechnician(3L));
		assertFalse(users.isPortalUser(4L));

		MDHThreadLocal.setHelpdesk(1L);
		assertTrue(users.isPortalRequester(4L));
		assertFalse(users.isPortalRequester(3L));
		assertFalse(users.isPortalUser(null));
		assertEquals("Requester", users.getUserType(4L));
	}

	@Test
	void eachHelpdeskTrimsACopyOfTheCachedRolesByItsOwnAllowedRoles() throws Exception {
		TestServer.recreateDatabase();
		MDHUsers users = MDHUsers.getInstance();
		users.dropUserRolesLRUCache();
		MDHThreadLocal.setUserId(3L);
		MDHThreadLocal.setHelpdesk(1L);
		// Fixtures.sql takes the table name after FROM or INTO and drops its cached entries, so
		// each change is seen at once.
		Fixtures.sql("DELETE FROM HelpdeskAllowedRoles WHERE HELPDESKID = 1");
		try {
			assertFalse(users.getRolesForUser(3L).contains("CreateRequester"));
		} finally {
			// Puts back the row that the later assertions rely on.
			Fixtures.sql("INSERT INTO HelpdeskAllowedRoles (HELPDESKID, ROLE_ID) VALUES (1, 7)");
		}
		MDHThreadLocal.setHelpdesk(2L);
		users.getRolesForUser(3L);
		MDHThreadLocal.setHelpdesk(1L);
		// Reading from helpdesk 2 between the two helpdesk 1 reads shows that the earlier trim did
		// not cut roles out of the cached list.
		assertTrue(users.getRolesForUser(3L).contains("CreateRequester"));
	}

	@Test
	void systemGeneratedUsersAreFoundAndCached() throws Exception {
		TestServer.recreateDatabase();
		assertEquals(Arrays.asList(1L, 2L, null), MDHUsers.getInstance().getSystemGeneratedUserIds());
		assertEquals(1L, CacheManager.getCacheRepository().getFromCache("SYSTEM_USERID"));
		assertEquals(2L, CacheManager.getCacheRepository().getFromCache("DEPARTMENT_USERID"));
	}

	@Test
	void aForcedOutUserMustSignInAgain() throws Exception {
		String cookie = TestServer.get("guest", "/HomePage.do").headers().firstValue("Set-Cookie").get().split(";")[0];
		assertEquals(403, TestServer.get("guest", "/ForceSignOut.do?userId=4").statusCode());
		String ended = TestServer.field(TestServer.get("administrator", "/ForceSignOut.do?userId=4"), "endedSessions");
		// The ended session id is the part of the cookie value between '=' and the first '.'.
		assertTrue(ended.contains(cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf('.'))), ended + " " + cookie);
		// The ended session is refused once. The next request with the same cookie is accepted,
		// and every request also carries the BASIC header.
		assertEquals(401, TestServer.get("guest", "/HomePage.do", "Cookie", cookie).statusCode());
		assertEquals(200, TestServer.get("guest", "/HomePage.do", "Cookie", cookie).statusCode());
	}

	@Test
	void homePageShowsTheLastSuccessfulAndFailedSignIn() throws Exception {
		assertEquals(401, TestServer.get("guest:wrong", "/HomePage.do").statusCode());
		JSONObject times = new JSONObject(TestServer.field(TestServer.get("guest", "/HomePage.do"), "lastLogin"));
		assertNotEquals("-", times.getString("SUCCESS"));
		assertNotEquals("-", times.getString("FAILED"));

		// After a restart (the cache empty) the failed sign-in is read from the database, and the
		// last successful one is the session before the present one.
		CacheManager.getCacheRepository().removeCachedData("NOTIFY_LAST_LOGIN_DETAILS_CACHE");
		assertEquals(times.getString("FAILED"), new JSONObject(TestServer.field(TestServer.get("guest", "/HomePage.do"), "lastLogin")).getString("FAILED"));
		String cookie = TestServer.get("guest", "/HomePage.do").headers().firstValue("Set-Cookie").get().split(";")[0];
		// Every guest session except the newest gets a fixed open time. With the cookie below, the
		// request stays in the newest session, so the one before it reads 15/11/2023 03:43 in the
		// guest's zone.
		Fixtures.sql("UPDATE AaaAccSession SET OPENTIME = 1700000000000 WHERE ACCOUNT_ID = 2 AND SESSION_ID < (SELECT MAX(SESSION_ID) FROM AaaAccSession WHERE ACCOUNT_ID = 2)");
		CacheManager.getCacheRepository().removeCachedData("NOTIFY_LAST_LOGIN_DETAILS_CACHE");
		assertEquals("15/11/2023 03:43", new JSONObject(TestServer.field(TestServer.get("guest", "/HomePage.do", "Cookie", cookie), "lastLogin")).getString("SUCCESS"));
	}

	@Test
	void rolesPageShowsRolesWithCategoriesAndOrgAdminsEmails() throws Exception {
		HttpResponse<String> page = TestServer.get("guest", "/Roles.do");
		assertTrue(TestServer.field(page, "roles").contains("AaaRoleToCategory{ROLE_ID=12, CATEGORY_ID=1}"), page.body());
		assertEquals("[admin@example.com]", TestServer.field(page, "orgAdminEmails"));
	}

	@Test
	void cachesReadTheDatabaseAgainAfterEviction() throws Exception {
		TestServer.recreateDatabase();
		MDHUsers users = MDHUsers.getInstance();
		MDHThreadLocal.setHelpdesk(2L);
		// Cache values are kept per helpdesk. The entry added in helpdesk 2 is not found from
		// helpdesk 1, and removing it names helpdesk 2 explicitly.
		users.addToUserCache("TEST_CACHE", "ids", new ArrayList<>(List.of(7L)), null, false);
		assertEquals(7L, users.getFromUserCache("TEST_CACHE", "ids", 7L, false));
		MDHThreadLocal.setHelpdesk(1L);
		assertNull(users.getFromUserCache("TEST_CACHE", "ids", 7L, false));
		MDHThreadLocal.setHelpdesk(2L);
		users.removeFromUserCache("TEST_CACHE", "ids", 7L, 2L);
		assertNull(users.getFromUserCache("TEST_CACHE", "ids", 7L, false));

		grant(2L, 3L);
		assertTrue(users.getRolesForUser(4L).contains("ViewReports"));
		DataObject granted = grant(2L, 12L);
		// A new grant is not seen while the user's roles are cached. updateUserDynamicRoles with
		// the added rows refreshes them.
		assertFalse(users.getRolesForUser(4L).contains("ViewRequester"));
		users.updateUserDynamicRoles(granted);
		assertTrue(users.getRolesForUser(4L).contains("ViewRequester"));
		users.getRolesForUser(3L);
		DataObject toAdmin = grant(1L, 6L);
		// The same holds for account 1. Its cached roles are refreshed only by
		// removeUserRolesFromLRUForOrgAdmin(3L, 1L).
		assertFalse(users.getRolesForUser(3L).contains("DeleteReports"));
		users.removeUserRolesFromLRUForOrgAdmin(3L, 1L);
		assertTrue(users.getRolesForUser(3L).contains("DeleteReports"));
		ResourcesUtil.getInstance().delete(toAdmin.getFirstRow("SDAuthorizedRole"));
		grant(2L, 4L);
		// Dropping the whole LRU cache makes the next read pick up the grant from the database.
		users.dropUserRolesLRUCache();
		assertTrue(users.getRolesForUser(4L).contains("CreateReports"));

		assertNull(users.getAccountId(1L));
		DataObject login = new DataObject();
		login.addRow(row("AaaLogin", "LOGIN_ID", 10L, "USER_ID", 1L, "NAME", "system"));
		login.addRow(row("AaaAccount", "ACCOUNT_ID", 10L, "LOGIN_ID", 10L));
		ResourcesUtil.getInstance().add(login);
		// The null found earlier for user 1 is cached, so the new account stays hidden until
		// removeAccountIdCache is called.
		assertNull(users.getAccountId(1L));
		users.removeAccountIdCache(1L);
		assertEquals(10L, users.getAccountId(1L));
	}

	/** Grants the role to the account in helpdesk 2. */
	private static DataObject grant(Long accountId, Long roleId) throws Exception {
		DataObject data = new DataObject();
		data.addRow(row("SDAuthorizedRole", "ACCOUNT_ID", accountId, "ROLE_ID", roleId, "HELPDESKID", 2L));
		// The returned DataObject holds the added row. Callers pass it on to
		// updateUserDynamicRoles or delete it again.
		return ResourcesUtil.getInstance().add(data);
	}
}
