package com.calvodex.servicedesk.reports.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Matrix report pages.
 */
public class MatrixReportConfig {

	private static final MatrixReportConfig INSTANCE = new MatrixReportConfig();

	public static MatrixReportConfig getInstance() {
		return INSTANCE;
	}

	public void showMatrixReportPage(Long userId, HttpServletRequest req, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showReportConfigPage(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
