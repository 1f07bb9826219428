package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.utils.ReportUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs saved reports and pages them.
 */
public class ReportGenerator {

	/**
	 * The page PAGE_INDEX of the user's current report (attributes report, PAGE_INDEX,
	 * TOTAL_PAGES).
	 */
	public static void generateNextPage(Long userId, HttpServletRequest req) throws Exception {
		Properties prop = ReportUtil.getInstance().getProperties(req, true);
		req.setAttribute("TOTAL_PAGES", prop.getProperty("TOTAL_PAGES"));
		req.setAttribute("PAGE_INDEX", prop.getProperty("PAGE_INDEX"));
		req.setAttribute("report", ReportUtil.getInstance().getDesignerObject(userId, req).getPage(req, prop));
	}

	public static void generateReport(Long userId, HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
