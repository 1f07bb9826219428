package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.form.ReportSchedulerForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /ScheduleReport.do?mode=...&instanceId=...: hands the request to ReportRequestScheduler, whose
 * other modes show the schedule list (forward schedulepage); no forward when it wrote the response.
 * Mode changeStatus first enables or disables the schedule (adminStatus: its present status).
 */
public class ScheduleReportAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String mode = req.getParameter("mode"), id = req.getParameter("instanceId");
		Long instanceId = id == null || id.isEmpty() ? null : Long.valueOf(id);
		ReportRequestScheduler scheduler = new ReportRequestScheduler();
		if ("changeStatus".equals(mode)) {
			scheduler.changeScheduleStatus(instanceId, Long.valueOf(req.getParameter("adminStatus")));
		}
		String forward = scheduler.handleSchedule(mode, "schedulepage", ServiceDeskUtil.getInstance().getLoggedInUserID(req), instanceId, req, res, (ReportSchedulerForm) form);
		return forward == null ? null : mapping.findForward(forward);
	}
}
