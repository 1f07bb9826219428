package com.calvodex.servicedesk.reports.data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Saves and duplicates report definitions.
 */
public class ReportData {

	private static final ReportData INSTANCE = new ReportData();

	public static ReportData getInstance() {
		return INSTANCE;
	}

	public void showReportSavePage(Long userId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showDuplicateReportPage(HttpServletRequest req, Long userId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void createDuplicateReport(HttpServletRequest req, HttpServletResponse res, Long userId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void saveReport(Long userId, HttpServletRequest req, HttpServletResponse res) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
