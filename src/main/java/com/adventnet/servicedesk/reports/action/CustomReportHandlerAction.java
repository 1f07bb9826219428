/*
 * Passes a report request on to ReportRequestHandler.handleRequest. It gathers the request's
 * operation parameter, the user's locale, resource bundle and id, and five rights: the View,
 * Create, Modify and Delete report permissions and whether the user holds the SDAdmin role.
 * handleRequest returns a forward name, which is looked up in the Struts mapping. A null name
 * means the handler has already written the response itself, so null goes back to Struts and no
 * page is forwarded to.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /CustomReportHandler.do?operation=...: hands the request to ReportRequestHandler with the
 * user's report permissions; no forward when it wrote the response.
 */
public class CustomReportHandlerAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		SDAuthorizationUtil auth = ServiceDeskUtil.getSDAuthorizationUtil();
		ResourcesUtil resources = ResourcesUtil.getInstance();
		String forward = new ReportRequestHandler().handleRequest(req.getParameter("operation"), resources.getLocale(req), ServiceDeskUtil.getInstance().getLoggedInUserID(req),
				req, res, (CustomReportHandlerForm) form, resources.getResourceBundle(req), auth.isUserPermitted(req, "ViewReports"), auth.isUserPermitted(req, "CreateReports"),
				auth.isUserPermitted(req, "ModifyReports"), auth.isUserPermitted(req, "DeleteReports"), ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));
		return forward == null ? null : mapping.findForward(forward);
	}
}
