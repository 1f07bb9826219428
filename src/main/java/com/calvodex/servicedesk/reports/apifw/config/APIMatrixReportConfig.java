/*
 * Passes matrix report page requests on to MatrixReportConfig, supplying the logged-in user id and
 * locale that it reads from the request; it keeps no state besides its one lazily created
 * instance.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.config.MatrixReportConfig;

import javax.servlet.http.HttpServletRequest;

/**
 * Matrix report pages of the modules served through the API: those of MatrixReportConfig.
 */
public class APIMatrixReportConfig {

	private static APIMatrixReportConfig apiMatrixReportConfig = null;

	public static APIMatrixReportConfig getInstance() {
		if (apiMatrixReportConfig == null) {
			apiMatrixReportConfig = new APIMatrixReportConfig();
		}
		return apiMatrixReportConfig;
	}

	public void showAdvReportConfigPage(HttpServletRequest req) throws Exception {
		// Needs a module already stored for the user, since getModuleID throws ReportException
		// otherwise.
		MatrixReportConfig.getInstance().showMatrixReportPage(ServiceDeskUtil.getInstance().getLoggedInUserID(req), req, ResourcesUtil.getInstance().getLocale(req));
	}

	public void showReportConfigPage(HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		// Starts a new report first, so parameter moduleID must hold a number.
		MatrixReportConfig.getInstance().showReportConfigPage(ServiceDeskUtil.getInstance().getLoggedInUserID(req), req, ResourcesUtil.getInstance().getLocale(req), crf);
	}
}
