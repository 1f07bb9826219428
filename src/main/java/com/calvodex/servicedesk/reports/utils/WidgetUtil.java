/*
 * Creates a dashboard widget from a saved report's chart. It resolves the report, writes a Widgets
 * row holding the name and chart type, and then writes a ReportWidget row that links the widget to
 * the report, its creator and its visibility. The report must be among ReportDataUtil's reports,
 * or nothing is written.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Report charts as dashboard widgets (Widgets, ReportWidget).
 */
public class WidgetUtil {

	/**
	 * The single instance, created by the first call of getInstance.
	 */
	private static WidgetUtil widgetUtil = null;

	public static WidgetUtil getInstance() {
		if (widgetUtil == null) {
			widgetUtil = new WidgetUtil();
		}
		return widgetUtil;
	}

	/**
	 * Adds the chart of the saved report (parameter report_id, else the current report) as the
	 * user's widget (parameters widgetName, default the report's name; chartType, default bar;
	 * isPublic) and returns its id.
	 */
	public Long addReportChartAsWidget(HttpServletRequest req) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// A non-numeric report_id throws NumberFormatException. Without the parameter, the id
		// comes from the user's report properties under the key of the user id plus "_reportId",
		// e.g. "5_reportId" for user 5.
		Object reportId = req.getParameter("report_id") != null ? Long.valueOf(req.getParameter("report_id")) : ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
		// null when no id is known or the id is not among the saved reports, which leads to the
		// exception below.
		RowMap<String, Object> report = reportId == null ? null : ReportDataUtil.getInstance().getReports().get(reportId);
		if (report == null) {
			throw new ReportException("Save the report before adding its chart to the dashboard", null);
		}
		Row widget = new Row("Widgets"), reportWidget = new Row("ReportWidget");
		widget.set("WIDGETNAME", req.getParameter("widgetName") == null ? report.getString("REPORT_NAME") : req.getParameter("widgetName"));
		widget.set("CHARTTYPE", req.getParameter("chartType") == null ? "bar" : req.getParameter("chartType"));
		DataObject data = ResourcesUtil.getInstance().constructDataObject();
		data.addRow(widget);
		// The Widgets row is added on its own first, because the ReportWidget row below takes
		// WIDGETID from this row after that add.
		ResourcesUtil.getInstance().add(data);
		reportWidget.set("WIDGETID", widget.get("WIDGETID"));
		reportWidget.set("REPORTID", reportId);
		reportWidget.set("CREATEDBY", userId);
		// A missing isPublic parses as false, so the widget is private unless the request says
		// true.
		reportWidget.set("ISPUBLIC", Boolean.parseBoolean(req.getParameter("isPublic")));
		data = ResourcesUtil.getInstance().constructDataObject();
		data.addRow(reportWidget);
		ResourcesUtil.getInstance().add(data);
		// The same WIDGETID that links the ReportWidget row.
		return (Long) widget.get("WIDGETID");
	}
}
