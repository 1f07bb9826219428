package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The roles of a URL rule marked dynamic-roles, worked out for each request: those of a
 * technician of the request's helpdesk.
 */
public class CustomRolesImpl {

	public boolean authorize(HttpServletRequest request, HttpServletResponse response, ActionRule actionRule) {
		return MDHUsers.getInstance().isPortalTechnician(MDHThreadLocal.getUserId());
	}
}
