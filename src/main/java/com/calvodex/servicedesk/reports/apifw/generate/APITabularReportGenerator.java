/*
 * Passes tabular report runs from the API on to TabularReportGenerator unchanged, through a single
 * instance created on the first getInstance call.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.calvodex.servicedesk.reports.generate.TabularReportGenerator;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs tabular reports of the modules served through the API: TabularReportGenerator.
 */
public class APITabularReportGenerator {

	private static APITabularReportGenerator apiTabularReportGenerator = null;

	public static APITabularReportGenerator getInstance() {
		if (apiTabularReportGenerator == null) {
			apiTabularReportGenerator = new APITabularReportGenerator();
		}
		return apiTabularReportGenerator;
	}

	public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		// The user id and form come from the caller; this method reads nothing from the request
		// itself.
		TabularReportGenerator.getInstance().runReport(userId, req, crf);
	}
}
