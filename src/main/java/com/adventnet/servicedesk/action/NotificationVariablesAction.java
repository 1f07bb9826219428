/*
 * Looks up the template variables offered for a notification type and hands them to the
 * showVariables view as the variables attribute.
 */
package com.adventnet.servicedesk.action;

import com.adventnet.servicedesk.notification.util.NotificationStringParser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /NotificationVariables.do?type=T[&forSubject=true]: the variables the template editor offers for
 * the notification type, for its body or its subject.
 */
public class NotificationVariablesAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Boolean.parseBoolean is true only for "true" in any letter case. An absent or any other
		// forSubject value therefore selects the body variables.
		boolean forSubject = Boolean.parseBoolean(request.getParameter("forSubject"));
		// The type parameter is passed on as given, which is null when absent.
		request.setAttribute("variables", NotificationStringParser.getInstance().getOptionsForType(request, request.getParameter("type"), forSubject));
		return mapping.findForward("showVariables");
	}
}
