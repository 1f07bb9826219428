package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Report designer pages of the modules served through the API.
 */
public class APIReportConfig {

	private static final APIReportConfig INSTANCE = new APIReportConfig();

	public static APIReportConfig getInstance() {
		return INSTANCE;
	}

	public String editReport(HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showDisplayColumns(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showCustomFilterPage(HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
