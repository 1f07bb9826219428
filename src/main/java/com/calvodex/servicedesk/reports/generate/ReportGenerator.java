package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.utils.ReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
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

	/**
	 * The filter of the request: per parameter filterColumn (a COLUMN_ID), with the filterCriteria
	 * (a CRITERIA_ID) and filterValue of the same place, a map COLUMN_ID, CRITERIA_ID, VALUE.
	 */
	public static ArrayList getCriteriaColumns(HttpServletRequest req) {
		ArrayList criteria = new ArrayList();
		String[] columns = req.getParameterValues("filterColumn");
		for (int i = 0; columns != null && i < columns.length; i++) {
			HashMap<String, Object> column = new HashMap<>();
			column.put("COLUMN_ID", Long.valueOf(columns[i]));
			column.put("CRITERIA_ID", Long.valueOf(req.getParameterValues("filterCriteria")[i]));
			column.put("VALUE", req.getParameterValues("filterValue")[i]);
			criteria.add(column);
		}
		return criteria;
	}

	public static void generateReport(Long userId, HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
