package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Matrix report pages of the modules served through the API.
 */
public class APIMatrixReportConfig {

	private static final APIMatrixReportConfig INSTANCE = new APIMatrixReportConfig();

	public static APIMatrixReportConfig getInstance() {
		return INSTANCE;
	}

	public void showAdvReportConfigPage(HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showReportConfigPage(HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
