/*
 * Lazily created single instance whose runReport hands the request and form to
 * ReportGenerator.runReport with the type "Matrix Reports", so the definition takes rowColumn,
 * columnColumn and summaryColumn instead of groups and totals.
 */
package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs matrix reports.
 */
public class MatrixReportGenerator {

	private static MatrixReportGenerator matrixReportGenerator = null;

	public static MatrixReportGenerator getInstance() {
		if (matrixReportGenerator == null) {
			matrixReportGenerator = new MatrixReportGenerator();
		}
		return matrixReportGenerator;
	}

	/**
	 * Runs the matrix report the request designs (ReportGenerator.getDefinition).
	 */
	public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		// The type string also makes getDefinition build a matrix and default the summary function
		// to count.
		ReportGenerator.runReport(userId, req, crf, "Matrix Reports");
	}
}
