package com.calvodex.servicedesk.reports.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Matrix report pages.
 */
public class MatrixReportConfig {

	private static MatrixReportConfig matrixReportConfig = null;

	public static MatrixReportConfig getInstance() {
		if (matrixReportConfig == null) {
			matrixReportConfig = new MatrixReportConfig();
		}
		return matrixReportConfig;
	}

	/**
	 * The columns for the matrix's rows and columns, and the columns of numbers its cells can sum up
	 * with the functions (else they count the rows).
	 */
	public void showMatrixReportPage(Long userId, HttpServletRequest req, Locale locale) throws Exception {
		ReportConfig config = ReportConfig.getInstance();
		Long moduleId = config.getModuleID(userId);
		req.setAttribute("matrix_columns", config.getColumnNames(moduleId, ReportConfig::isGroup));
		req.setAttribute("summary_columns", config.getColumnNames(moduleId, ReportConfig::isNumber));
		req.setAttribute("summary_functions", ReportConfig.FUNCTIONS);
	}

	/**
	 * A new matrix report on the module (parameter moduleID).
	 */
	public void showReportConfigPage(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception {
		ReportConfig.getInstance().startReport(userId, req, "Matrix Reports");
		showMatrixReportPage(userId, req, locale);
	}
}
