/*
 * Turns the user's current report, taken from the designer that ReportUtil holds for the user and
 * request, into a print preview, a chart, a downloaded file or a mailed attachment, and edits the
 * user's report widgets. Each report method first gets that designer through designer(). Export
 * and mail both use format() and fileName(), so for the same report and format they give the same
 * content type and attachment name. editWidget works only on the Widgets and ReportWidget tables
 * and changes just a widget whose ReportWidget row was created by the logged-in user.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Output of the user's current report: print preview, chart view, export, mail; report widgets.
 */
public class ReportUtilities {

	/**
	 * The single instance, created by the first call of getInstance.
	 */
	private static ReportUtilities reportUtilities = null;

	public static ReportUtilities getInstance() {
		if (reportUtilities == null) {
			reportUtilities = new ReportUtilities();
		}
		return reportUtilities;
	}

	/**
	 * All pages (attribute report).
	 */
	public void showPrintPreviewPage(Long userId, HttpServletRequest req) throws Exception {
		// The property asks the designer's getPage for every page of the report, not just one; the
		// rendered result goes to the request attribute report.
		Properties prop = new Properties();
		prop.setProperty("EXPORT_ALL_PAGES", "true");
		req.setAttribute("report", designer(userId, req).getPage(req, prop));
	}

	/**
	 * The report's chart (parameter chartType: bar or pie) in attribute graph.
	 */
	public String showGraphView(Long userId, HttpServletRequest req, HttpServletResponse res, Locale locale) throws Exception {
		// chartType is passed through as given and may be null; the returned name picks the view
		// that shows the graph attribute.
		req.setAttribute("graph", designer(userId, req).generateChart(req.getParameter("chartType")));
		return "graph_view";
	}

	/**
	 * The report as a file of the format (parameter format, default PDF; see
	 * CoreReportDesigner.EXPORT_TYPES).
	 */
	public void exportReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isAPI) throws Exception {
		CoreReportDesigner designer = designer(userId, req);
		String format = format(req);
		// The file is built before any header is set, so an export failure throws before the
		// response gets its content type or disposition.
		byte[] file = designer.export(format);
		res.setContentType(CoreReportDesigner.EXPORT_TYPES.get(format));
		// The name is quoted, and fileName turns any double quote in the title into an underscore,
		// so the title cannot end the quoted value early.
		res.setHeader("Content-Disposition", "attachment; filename=\"" + fileName(designer, format) + "\"");
		res.getOutputStream().write(file);
	}

	/**
	 * Mails the report as a file of the format to the addresses (parameters to, subject, message,
	 * format); the body is "success".
	 */
	public void mailReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isAPI) throws Exception {
		CoreReportDesigner designer = designer(userId, req);
		// A missing subject falls back to the report title through String.valueOf, so a null title
		// gives the text "null"; a missing message becomes empty.
		String format = format(req), subject = req.getParameter("subject");
		NotificationFactory.getInstance().sendMailNotification(req.getParameter("to"), subject == null ? String.valueOf(designer.getReportTitle()) : subject,
				req.getParameter("message") == null ? "" : req.getParameter("message"), fileName(designer, format), designer.export(format), CoreReportDesigner.EXPORT_TYPES.get(format));
		// The plain "success" body tells the caller the mail call returned without an exception.
		res.setContentType("text/plain");
		res.getWriter().print("success");
	}

	/**
	 * Changes a report widget of the user (parameters widgetId, widgetName, chartType, isPublic);
	 * attribute widget.
	 */
	public void editWidget(HttpServletRequest req, HttpServletResponse res) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Widgets"));
		query.addJoin(new Join("Widgets", "ReportWidget", new String[] {"WIDGETID"}, new String[] {"WIDGETID"}, 2));
		query.addSelectColumn(Column.getColumn("Widgets", "*"));
		query.addSelectColumn(Column.getColumn("ReportWidget", "*"));
		// Long.valueOf throws NumberFormatException when widgetId is missing or not a number. The
		// CREATEDBY criterion means another user's widget matches no row and ends in the exception
		// below.
		query.setCriteria(new Criteria(Column.getColumn("Widgets", "WIDGETID"), Long.valueOf(req.getParameter("widgetId")), 0)
				.and(new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), 0)));
		DataObject widget = DataAccessUtil.getInstance().get(query);
		Row row = widget.getFirstRow("Widgets");
		if (row == null) {
			throw new ReportException("No such widget of yours: " + req.getParameter("widgetId"), null);
		}
		// Only parameters that are present change the row; absent ones keep their stored values.
		if (req.getParameter("widgetName") != null) {
			row.set("WIDGETNAME", req.getParameter("widgetName"));
		}
		if (req.getParameter("chartType") != null) {
			row.set("CHARTTYPE", req.getParameter("chartType"));
		}
		widget.updateRow(row);
		// Boolean.parseBoolean turns any value other than "true" (in any case) into false.
		if (req.getParameter("isPublic") != null) {
			Row reportWidget = widget.getFirstRow("ReportWidget");
			reportWidget.set("ISPUBLIC", Boolean.parseBoolean(req.getParameter("isPublic")));
			widget.updateRow(reportWidget);
		}
		// One update writes both the changed Widgets row and the changed ReportWidget row.
		ResourcesUtil.getInstance().update(widget);
		req.setAttribute("widget", row);
	}

	private static CoreReportDesigner designer(Long userId, HttpServletRequest req) throws Exception {
		return ReportUtil.getInstance().getDesignerObject(userId, req);
	}

	private static String format(HttpServletRequest req) {
		// Upper-casing with Locale.ROOT makes "pdf" into "PDF" whatever the default locale is.
		return req.getParameter("format") == null ? "PDF" : req.getParameter("format").toUpperCase(Locale.ROOT);
	}

	private static String fileName(CoreReportDesigner designer, String format) {
		// Characters other than letters, digits, underscore, space, dot and hyphen become
		// underscores: title Q1/Q2 "open" with format PDF gives Q1_Q2 _open_.pdf.
		return (designer.getReportTitle() == null ? "report" : designer.getReportTitle().replaceAll("[^\\w .-]", "_")) + "." + format.toLowerCase(Locale.ROOT);
	}
}
