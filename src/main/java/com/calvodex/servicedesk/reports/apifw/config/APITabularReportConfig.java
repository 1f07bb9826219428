/*
 * Passes tabular report page requests on to TabularReportConfig, reading the logged-in user id and
 * locale from the request for each call. It holds no state besides the single instance getInstance
 * creates on first use.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.config.TabularReportConfig;

import javax.servlet.http.HttpServletRequest;

/**
 * Tabular report pages of the modules served through the API: those of TabularReportConfig.
 */
public class APITabularReportConfig {

	private static APITabularReportConfig apiTabularReportConfig = null;

	/**
	 * Later calls get the same instance back; the class has no instance fields that calls could
	 * change.
	 */
	public static APITabularReportConfig getInstance() {
		if (apiTabularReportConfig == null) {
			apiTabularReportConfig = new APITabularReportConfig();
		}
		return apiTabularReportConfig;
	}

	public void showGroupColumnPage(HttpServletRequest req) throws Exception {
		TabularReportConfig.getInstance().showGroupColumnPage(ServiceDeskUtil.getInstance().getLoggedInUserID(req), ResourcesUtil.getInstance().getLocale(req), req);
	}

	public void showSummaryColumnsPage(HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		// Here the locale is passed before the user id, unlike the other two calls.
		TabularReportConfig.getInstance().showSummaryColumnsPage(ResourcesUtil.getInstance().getLocale(req), ServiceDeskUtil.getInstance().getLoggedInUserID(req), req, crf);
	}

	public void showGraphPage(HttpServletRequest req) throws Exception {
		TabularReportConfig.getInstance().showGraphPage(ServiceDeskUtil.getInstance().getLoggedInUserID(req), req, ResourcesUtil.getInstance().getLocale(req));
	}
}
