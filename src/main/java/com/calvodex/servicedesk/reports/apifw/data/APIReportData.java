/*
 * Gives the API's report actions the stored details of a report and passes save and duplicate
 * requests on to ReportData, reading the logged-in user id from the request where the caller does
 * not supply it. State lives in ReportDataUtil's cached reports; this class keeps only its lazily
 * created instance.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.ReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Report definitions of the modules served through the API: saved and duplicated by ReportData.
 */
public class APIReportData {

	private static APIReportData apiReportData = null;

	public static APIReportData getInstance() {
		if (apiReportData == null) {
			apiReportData = new APIReportData();
		}
		return apiReportData;
	}

	/**
	 * The report's columns (CustomReport_Details), OWNERID as text ("-1": a system report); empty
	 * for an unknown report.
	 */
	public HashMap getReportInformation(Long reportId) throws Exception {
		HashMap report = new HashMap();
		if (ReportDataUtil.getInstance().getReports().get(reportId) != null) {
			// Copies into a new map, so changes the caller makes to the result leave the cached
			// entry as it was.
			report.putAll(ReportDataUtil.getInstance().getReports().get(reportId));
			// An owner of -1 becomes "-1"; a missing OWNERID becomes "null", since String.valueOf
			// gets a null object.
			report.put("OWNERID", String.valueOf(report.get("OWNERID")));
		}
		return report;
	}

	public void showReportSavePage(HttpServletRequest req) throws Exception {
		ReportData.getInstance().showReportSavePage(ServiceDeskUtil.getInstance().getLoggedInUserID(req));
	}

	public void showDuplicateReportPage(HttpServletRequest req) throws Exception {
		ReportData.getInstance().showDuplicateReportPage(req, ServiceDeskUtil.getInstance().getLoggedInUserID(req));
	}

	/**
	 * ReportData.createDuplicateReport when duplicate, else ReportData.saveReport.
	 */
	public void saveReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean duplicate) throws Exception {
		if (duplicate) {
			ReportData.getInstance().createDuplicateReport(req, res, userId);
		} else {
			ReportData.getInstance().saveReport(userId, req, res);
		}
	}
}
