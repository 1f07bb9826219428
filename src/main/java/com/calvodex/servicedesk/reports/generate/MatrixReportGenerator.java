package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs matrix reports.
 */
public class MatrixReportGenerator {

	private static final MatrixReportGenerator INSTANCE = new MatrixReportGenerator();

	public static MatrixReportGenerator getInstance() {
		return INSTANCE;
	}

	public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
