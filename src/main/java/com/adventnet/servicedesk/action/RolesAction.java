/*
 * Loads the roles and the organization admins' e-mail addresses into the request, then forwards to
 * showRoles.
 */
package com.adventnet.servicedesk.action;

import com.calvodex.mdh.MDHUsers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /Roles.do: the roles with their categories, and the e-mail addresses of the organization admins.
 */
public class RolesAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both attributes are set before the forward, so the view can read them as roles and
		// orgAdminEmails.
		request.setAttribute("roles", MDHUsers.getInstance().getRoleDOFromCache());
		request.setAttribute("orgAdminEmails", MDHUsers.getInstance().getSDOrgAdminUsersEmail());
		return mapping.findForward("showRoles");
	}
}
