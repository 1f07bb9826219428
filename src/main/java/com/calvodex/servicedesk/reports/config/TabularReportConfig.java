package com.calvodex.servicedesk.reports.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Tabular report pages: grouping, totals, chart.
 */
public class TabularReportConfig {

	private static TabularReportConfig tabularReportConfig = null;

	public static TabularReportConfig getInstance() {
		if (tabularReportConfig == null) {
			tabularReportConfig = new TabularReportConfig();
		}
		return tabularReportConfig;
	}

	/**
	 * The columns to group the rows by.
	 */
	public void showGroupColumnPage(Long userId, Locale locale, HttpServletRequest req) throws Exception {
		ReportConfig config = ReportConfig.getInstance();
		req.setAttribute("group_columns", config.getColumnNames(config.getModuleID(userId), ReportConfig::isGroup));
	}

	/**
	 * The columns of numbers to total, and the functions.
	 */
	public void showSummaryColumnsPage(Locale locale, Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		ReportConfig config = ReportConfig.getInstance();
		req.setAttribute("summary_columns", config.getColumnNames(config.getModuleID(userId), ReportConfig::isNumber));
		req.setAttribute("summary_functions", ReportConfig.FUNCTIONS);
	}

	/**
	 * The chart types and the columns a chart groups by.
	 */
	public void showGraphPage(Long userId, HttpServletRequest req, Locale locale) throws Exception {
		ReportConfig config = ReportConfig.getInstance();
		req.setAttribute("chart_types", List.of("pie", "bar"));
		req.setAttribute("chart_columns", config.getColumnNames(config.getModuleID(userId), ReportConfig::isGroup));
	}
}
