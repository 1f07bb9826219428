package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.calvodex.servicedesk.reports.generate.MatrixReportGenerator;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs matrix reports of the modules served through the API: MatrixReportGenerator.
 */
public class APIMatrixReportGenerator {

	private static final APIMatrixReportGenerator INSTANCE = new APIMatrixReportGenerator();

	public static APIMatrixReportGenerator getInstance() {
		return INSTANCE;
	}

	public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		MatrixReportGenerator.getInstance().runReport(userId, req, crf);
	}
}
