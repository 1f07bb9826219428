package com.calvodex.mdh;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What user and role administration does with MDHUsers (run as the README says): finds the
 * system-generated users, keeps a portal's user cache in step with a user put in and taken out,
 * grants and takes back roles with the role cache evicted each time, and reads an account id again
 * once a login is made for a user. Forcing a user out is the running program's /ForceSignOut.do.
 */
public class MDHUsersExample {

	public static void main(String[] args) throws Exception {
		MDHUsers users = MDHUsers.getInstance();
		System.out.println("System-generated users: " + users.getSystemGeneratedUserIds());

		MDHThreadLocal.setHelpdesk(1L);
		users.addToUserCache("PORTAL_REQUESTER_CACHE", "PortalUsers", new ArrayList<Long>(Arrays.asList(5L)), null, false);
		System.out.println("User 5 put in helpdesk 1's portal user cache, read back: " + users.getFromUserCache("PORTAL_REQUESTER_CACHE", "PortalUsers", 5L, false));
		users.removeFromUserCache("PORTAL_REQUESTER_CACHE", "PortalUsers", 5L, 1L);
		System.out.println("Removed: " + users.getFromUserCache("PORTAL_REQUESTER_CACHE", "PortalUsers", 5L, false));

		MDHThreadLocal.setHelpdesk(2L);
		DataObject data = grant(2L, 1L);
		users.updateUserDynamicRoles(data);
		System.out.println("Guest's roles in helpdesk 2 with SDAdmin granted: " + users.getRolesForUser(4L));
		ResourcesUtil.getInstance().delete(data.getFirstRow("SDAuthorizedRole"));
		users.updateUserDynamicRoles(data);
		System.out.println("Taken back: " + users.getRolesForUser(4L));

		System.out.println("Administrator's roles in helpdesk 2: " + users.getRolesForUser(3L));
		data = grant(1L, 4L);
		System.out.println("CreateReports granted in the database, the cached roles: " + users.getRolesForUser(3L));
		users.removeUserRolesFromLRUForOrgAdmin(3L, 1L);
		System.out.println("After removeUserRolesFromLRUForOrgAdmin: " + users.getRolesForUser(3L));
		ResourcesUtil.getInstance().delete(data.getFirstRow("SDAuthorizedRole"));
		System.out.println("Taken back in the database, the cached roles: " + users.getRolesForUser(3L));
		users.dropUserRolesLRUCache();
		System.out.println("After dropUserRolesLRUCache: " + users.getRolesForUser(3L));

		System.out.println("Account of user 5 (no login): " + users.getAccountId(5L));
		Row login = new Row("AaaLogin");
		login.set("LOGIN_ID", 5L);
		login.set("USER_ID", 5L);
		login.set("NAME", "former.clerk");
		Row account = new Row("AaaAccount");
		account.set("ACCOUNT_ID", 5L);
		account.set("LOGIN_ID", 5L);
		data = new DataObject();
		data.addRow(login);
		data.addRow(account);
		ResourcesUtil.getInstance().add(data);
		System.out.println("A login made for user 5, the cached account: " + users.getAccountId(5L));
		users.removeAccountIdCache(5L);
		System.out.println("After removeAccountIdCache: " + users.getAccountId(5L));
		ResourcesUtil.getInstance().delete(login);
	}

	private static DataObject grant(Long accountId, Long roleId) throws Exception {
		Row grant = new Row("SDAuthorizedRole");
		grant.set("ACCOUNT_ID", accountId);
		grant.set("ROLE_ID", roleId);
		grant.set("HELPDESKID", 2L);
		DataObject data = new DataObject();
		data.addRow(grant);
		return ResourcesUtil.getInstance().add(data);
	}
}
