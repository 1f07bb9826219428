/*
 * Passes matrix report runs from the API on to MatrixReportGenerator unchanged, through a single
 * instance created on the first getInstance call.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.calvodex.servicedesk.reports.generate.MatrixReportGenerator;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs matrix reports of the modules served through the API: MatrixReportGenerator.
 */
public class APIMatrixReportGenerator {

	private static APIMatrixReportGenerator apiMatrixReportGenerator = null;

	public static APIMatrixReportGenerator getInstance() {
		if (apiMatrixReportGenerator == null) {
			apiMatrixReportGenerator = new APIMatrixReportGenerator();
		}
		return apiMatrixReportGenerator;
	}

	public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		// The caller supplies the user id and form; nothing is read from the request here.
		MatrixReportGenerator.getInstance().runReport(userId, req, crf);
	}
}
