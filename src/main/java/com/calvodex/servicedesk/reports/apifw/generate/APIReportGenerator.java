package com.calvodex.servicedesk.reports.apifw.generate;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs saved reports of the modules served through the API.
 */
public class APIReportGenerator {

	public static void generateNextPage(Long userId, HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public static void generateReport(Long userId, HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
