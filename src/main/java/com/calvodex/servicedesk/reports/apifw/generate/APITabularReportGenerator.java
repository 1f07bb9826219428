package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs tabular reports of the modules served through the API.
 */
public class APITabularReportGenerator {

	private static final APITabularReportGenerator INSTANCE = new APITabularReportGenerator();

	public static APITabularReportGenerator getInstance() {
		return INSTANCE;
	}

	public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
