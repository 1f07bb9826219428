package com.calvodex.servicedesk.reports.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Report charts as dashboard widgets.
 */
public class WidgetUtil {

	private static final WidgetUtil INSTANCE = new WidgetUtil();

	public static WidgetUtil getInstance() {
		return INSTANCE;
	}

	public Long addReportChartAsWidget(HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 5");
	}
}
