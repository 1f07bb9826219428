package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs tabular reports.
 */
public class TabularReportGenerator {

	private static final TabularReportGenerator INSTANCE = new TabularReportGenerator();

	public static TabularReportGenerator getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs the tabular report the request designs (ReportGenerator.getDefinition).
	 */
	public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		ReportGenerator.runReport(userId, req, crf, "Tabular Reports");
	}
}
