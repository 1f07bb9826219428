package com.adventnet.servicedesk.action;

import com.calvodex.mdh.MDHUsers;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /ForceSignOut.do?userId=N (SDAdmin): forces the user out everywhere, as the user administration
 * does, and shows the session ids that were ended (each must sign in again at its next request).
 */
public class ForceSignOutAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		MDHUsers users = MDHUsers.getInstance();
		List<String> endedSessions;
		// Under the list's lock, so that what the call added is told apart from what was there.
		synchronized (users) {
			List<String> before = new ArrayList<String>(users.getAllInactiveSessionIDs());
			users.removeAllActiveSessions(Long.valueOf(request.getParameter("userId")));
			endedSessions = new ArrayList<String>(users.getAllInactiveSessionIDs());
			before.forEach(endedSessions::remove);
		}
		request.setAttribute("endedSessions", endedSessions);
		return mapping.findForward("showEndedSessions");
	}
}
