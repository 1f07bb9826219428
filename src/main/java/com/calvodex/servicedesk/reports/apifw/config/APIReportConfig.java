/*
 * Passes report designer requests on to ReportConfig, reading the logged-in user id and locale
 * from the request and keeping no state besides its lazily created instance.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.config.ReportConfig;

import javax.servlet.http.HttpServletRequest;

/**
 * Report designer pages of the modules served through the API: those of ReportConfig.
 */
public class APIReportConfig {

	private static APIReportConfig apiReportConfig = null;

	public static APIReportConfig getInstance() {
		if (apiReportConfig == null) {
			apiReportConfig = new APIReportConfig();
		}
		return apiReportConfig;
	}

	public String editReport(HttpServletRequest req) throws Exception {
		// Returns the forward name ReportConfig picks from the saved report's type:
		// show_query_editor, show_matrix_page or show_input_page.
		return ReportConfig.getInstance().editReport("edit_report", req, ServiceDeskUtil.getInstance().getLoggedInUserID(req), ResourcesUtil.getInstance().getLocale(req));
	}

	public void showDisplayColumns(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		// The caller supplies the user id; a tabular report is started, so parameter moduleID must
		// hold a number.
		ReportConfig.getInstance().showDisplayColumns(userId, req, ResourcesUtil.getInstance().getLocale(req), crf);
	}

	public void showCustomFilterPage(HttpServletRequest req) throws Exception {
		ReportConfig.getInstance().showCustomFilterPage(ServiceDeskUtil.getInstance().getLoggedInUserID(req), ResourcesUtil.getInstance().getLocale(req), req);
	}
}
