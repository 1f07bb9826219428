package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Tabular report pages of the modules served through the API.
 */
public class APITabularReportConfig {

	private static final APITabularReportConfig INSTANCE = new APITabularReportConfig();

	public static APITabularReportConfig getInstance() {
		return INSTANCE;
	}

	public void showGroupColumnPage(HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showSummaryColumnsPage(HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showGraphPage(HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
