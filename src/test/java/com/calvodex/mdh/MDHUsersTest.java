package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.TestServer;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MDHUsersTest {

	@AfterEach
	void clearThread() {
		MDHThreadLocal.clear();
	}

	@Test
	void signedInUserIsKnownWithHisType() throws Exception {
		assertEquals("user=3 account=1 type=Technician", TestServer.field(TestServer.get("administrator", "/HomePage.do"), "user").split("\n")[0]);
		assertEquals("user=4 account=2 type=Requester\nroles=[]", TestServer.field(TestServer.get("guest", "/HomePage.do"), "user"));
	}

	@Test
	void credentialHoldsDirectAndImpliedRolesTrimmedForTheHelpdesk() throws Exception {
		String user = TestServer.field(TestServer.get("administrator", "/HomePage.do"), "user");
		List<String> roles = Arrays.asList(user.substring(user.indexOf("roles=[") + 7, user.length() - 1).split(", "));
		assertTrue(roles.containsAll(Arrays.asList("SDAdmin", "ViewReports", "CreateReports", "ModifyReports", "DeleteReports",
				"CreateRequester", "ViewRequester", "Common_Role")), user);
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
		assertEquals(Arrays.asList("ViewReports", "ViewRequester", "Common_Role"), users.getRolesForUser(3L));
		assertTrue(users.isPortalTechnician(3L));
		assertFalse(users.isPortalUser(4L));

		MDHThreadLocal.setHelpdesk(1L);
		assertTrue(users.isPortalRequester(4L));
		assertFalse(users.isPortalRequester(3L));
		assertFalse(users.isPortalUser(null));
		assertEquals("Requester", users.getUserType(4L));
	}
}
