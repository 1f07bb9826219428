/*
 * Lazily created single instance whose runReport passes the request and form to
 * ReportGenerator.runReport with the type "Tabular Reports", so the definition takes groupColumns
 * and totalColumns, each missing totalFunction defaulting to sum.
 */
package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs tabular reports.
 */
public class TabularReportGenerator {

	private static TabularReportGenerator tabularReportGenerator = null;

	public static TabularReportGenerator getInstance() {
		if (tabularReportGenerator == null) {
			tabularReportGenerator = new TabularReportGenerator();
		}
		return tabularReportGenerator;
	}

	/**
	 * Runs the tabular report the request designs (ReportGenerator.getDefinition).
	 */
	public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		ReportGenerator.runReport(userId, req, crf, "Tabular Reports");
	}
}
