/*
 * Answers whether a report module is flagged for the API, either for a given module id or for the
 * module a request refers to, by looking up its row in ReportUtil's module names.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Whether a report module is served through the API (Report_Modules.ISAPISUPPORTED).
 */
public class APIReportUtil {

	private static APIReportUtil apiReportUtil = null;

	public static APIReportUtil getInstance() {
		if (apiReportUtil == null) {
			apiReportUtil = new APIReportUtil();
		}
		return apiReportUtil;
	}

	public boolean isAPISupported(Long moduleId) throws Exception {
		Row module = ReportUtil.getInstance().getModuleNames().getRow("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, 0));
		// An unknown module counts as not supported.
		return module != null && module.getBoolean("ISAPISUPPORTED");
	}

	/**
	 * For the module of the request (parameter moduleID), else of the user's current report.
	 */
	public boolean isAPISupported(HttpServletRequest req) throws Exception {
		String moduleId = req.getParameter("moduleID");
		Object current = ReportUtil.getInstance().getUserReportProperties(ServiceDeskUtil.getInstance().getUserId() + "_moduleID");
		// Parameter moduleID wins: "5" gives module 5, and a non-numeric value throws
		// NumberFormatException; without it the stored module of the current report is used.
		return isAPISupported(moduleId != null ? Long.valueOf(moduleId) : (Long) current);
	}
}
