package com.calvodex.servicedesk.reports.apifw.generate;

import com.calvodex.servicedesk.reports.generate.ReportGenerator;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs saved reports of the modules served through the API, and their pages: ReportGenerator.
 */
public class APIReportGenerator {

	public static void generateNextPage(Long userId, HttpServletRequest req) throws Exception {
		ReportGenerator.generateNextPage(userId, req);
	}

	public static void generateReport(Long userId, HttpServletRequest req) throws Exception {
		ReportGenerator.generateReport(userId, req);
	}
}
