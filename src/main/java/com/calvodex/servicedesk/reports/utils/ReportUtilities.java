package com.calvodex.servicedesk.reports.utils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Report output: print preview, chart view, export, mail, widgets.
 */
public class ReportUtilities {

	private static final ReportUtilities INSTANCE = new ReportUtilities();

	public static ReportUtilities getInstance() {
		return INSTANCE;
	}

	public void showPrintPreviewPage(Long userId, HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public String showGraphView(Long userId, HttpServletRequest req, HttpServletResponse res, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public void exportReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isAPI) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public void mailReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isAPI) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public void editWidget(HttpServletRequest req, HttpServletResponse res) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}
}
