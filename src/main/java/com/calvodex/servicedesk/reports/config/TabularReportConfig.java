package com.calvodex.servicedesk.reports.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Tabular report pages: grouping, totals, chart.
 */
public class TabularReportConfig {

	private static final TabularReportConfig INSTANCE = new TabularReportConfig();

	public static TabularReportConfig getInstance() {
		return INSTANCE;
	}

	public void showGroupColumnPage(Long userId, Locale locale, HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showSummaryColumnsPage(Locale locale, Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showGraphPage(Long userId, HttpServletRequest req, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
