package com.calvodex.mdh;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * What user and role administration does with MDHUsers (run as the README says): finds the
 * system-generated users, and grants and takes back a role, keeping the role cache in step each
 * time. Forcing a user out is the running program's /ForceSignOut.do.
 */
public class MDHUsersExample {

	public static void main(String[] args) throws Exception {
		MDHUsers users = MDHUsers.getInstance();
		System.out.println("System-generated users: " + users.getSystemGeneratedUserIds());

		MDHThreadLocal.setHelpdesk(2L);
		Row grant = new Row("SDAuthorizedRole");
		grant.set("ACCOUNT_ID", 2L);
		grant.set("ROLE_ID", 1L);
		grant.set("HELPDESKID", 2L);
		DataObject data = new DataObject();
		data.addRow(grant);
		ResourcesUtil.getInstance().add(data);
		users.updateUserDynamicRoles(data);
		System.out.println("Guest's roles in helpdesk 2 with SDAdmin granted: " + users.getRolesForUser(4L));
		ResourcesUtil.getInstance().delete(grant);
		users.updateUserDynamicRoles(data);
		System.out.println("Taken back: " + users.getRolesForUser(4L));
	}
}
