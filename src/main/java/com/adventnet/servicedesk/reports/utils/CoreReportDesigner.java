package com.adventnet.servicedesk.reports.utils;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds, runs and pages reports.
 */
public class CoreReportDesigner {

	public static Object getQNumberOfPages() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void editQReport(Long reportId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public void fetchAllData(Long reportId, Locale locale, HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public Map getQuery(Locale locale, boolean a, boolean b, boolean c, boolean d, boolean e) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public Object generateSQLReport(HttpServletRequest req, String title, boolean freshReport, Properties prop) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}

	public String getReportTitle() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void setRetainDateFormat(boolean retain) {
		throw new UnsupportedOperationException("issue 5");
	}

	public void setReportType(String reportType) {
		throw new UnsupportedOperationException("issue 5");
	}
}
