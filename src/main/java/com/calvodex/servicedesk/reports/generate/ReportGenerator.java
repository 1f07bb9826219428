package com.calvodex.servicedesk.reports.generate;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs saved reports and pages them.
 */
public class ReportGenerator {

	public static void generateNextPage(Long userId, HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public static void generateReport(Long userId, HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
