package com.calvodex.servicedesk.reports.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Report designer pages: columns, filters, criteria.
 */
public class ReportConfig {

	private static final ReportConfig INSTANCE = new ReportConfig();

	public static ReportConfig getInstance() {
		return INSTANCE;
	}

	public String getColumnType(Long columnId, Long moduleId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public String getPickStatus(Long columnId, Long moduleId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public String editReport(String operation, HttpServletRequest req, Long userId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showDisplayColumns(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showCustomFilterPage(Long userId, Locale locale, HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void setAbsoluteDate(int filterId, PrintWriter out) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void getCriteriaOperatorForColumn(HttpServletResponse res, Long columnId, Long userId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showPickListPage(HttpServletRequest req, Long userId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
