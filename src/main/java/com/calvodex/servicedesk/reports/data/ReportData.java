package com.calvodex.servicedesk.reports.data;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.File;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Saves and duplicates report definitions: the CustomReport_Details row and the rows of its parts
 * (CoreReportDesigner.PARTS).
 */
public class ReportData {

	private static ReportData reportData = null;

	public static ReportData getInstance() {
		if (reportData == null) {
			reportData = new ReportData();
		}
		return reportData;
	}

	/**
	 * The saved report's parts, as new rows without REPORTID, in the order they were saved.
	 */
	public DataObject getDefinition(Long reportId) throws Exception {
		DataObject definition = new DataObject();
		for (String part : CoreReportDesigner.PARTS) {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(part));
			query.addSelectColumn(Column.getColumn(part, "*"));
			query.setCriteria(new Criteria(Column.getColumn(part, "REPORTID"), reportId, 0));
			query.addSortColumn(new SortColumn(part, (String) MetaDataUtil.getTableDefinitionByName(part).getPrimaryKey().getColumnList().get(0), true));
			DataAccessUtil.getInstance().get(query).getRows(part).forEachRemaining(row -> definition.addRow(copy((Row) row, null)));
		}
		return definition;
	}

	/**
	 * Deletes the report's parts.
	 */
	public void deleteDefinition(Long reportId) throws Exception {
		for (String part : CoreReportDesigner.PARTS) {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(part, "REPORTID"), reportId, 0));
		}
	}

	/**
	 * Saves the parts (rows of getDefinition) as the report's; the compiled reports kept for the
	 * report id (of each user) are deleted.
	 */
	public void addDefinition(Long reportId, DataObject definition) throws Exception {
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		for (String part : CoreReportDesigner.PARTS) {
			definition.getRows(part).forEachRemaining(row -> rows.addRow(copy((Row) row, reportId)));
		}
		ResourcesUtil.getInstance().add(rows);
		File[] users = new File(SDDataManager.getInstance().getRootDir(), "reports").listFiles(File::isDirectory);
		for (File user : users == null ? new File[0] : users) {
			new File(user, reportId + ".jasper").delete();
		}
	}

	/**
	 * A new row of the row's table with its values but its ID, for the report (none for null).
	 */
	private static Row copy(Row from, Long reportId) {
		Row row = new Row(from.getTableName());
		try {
			for (Object column : MetaDataUtil.getTableDefinitionByName(from.getTableName()).getColumnNames()) {
				if (!"ID".equalsIgnoreCase((String) column) && !"REPORTID".equalsIgnoreCase((String) column)) {
					row.set((String) column, from.get((String) column));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (reportId != null) {
			row.set("REPORTID", reportId);
		}
		return row;
	}

	/**
	 * The save page needs a report to save: one run or opened by the user.
	 */
	public void showReportSavePage(Long userId) throws Exception {
		CoreReportDesigner designer = ReportUtil.getInstance().getDesignerObject(userId, null);
		if (designer.getDefinition() == null && !"QTabular Reports".equals(designer.getReportType())) {
			throw new ReportException("Run the report before saving it", null);
		}
	}

	/**
	 * Saves the user's current report (CoreReportDesigner.saveReport); the body is
	 * "success_<reportId>".
	 */
	public void saveReport(Long userId, HttpServletRequest req, HttpServletResponse res) throws Exception {
		boolean edited = Boolean.TRUE.equals(ReportUtil.getInstance().getUserReportProperties(userId + "_editedReport")) && !"true".equals(req.getParameter("saveas"));
		Row report = ReportUtil.getInstance().getDesignerObject(userId, req).saveReport(req).getFirstRow("CustomReport_Details");
		ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", (edited ? "Report Edited" : "Report Added") + "\nReport ID: " + report.get("REPORTID") + "\nReport Name: "
				+ report.get("REPORT_NAME") + "\nFolder ID: " + report.get("FOLDER_ID"), edited ? "Report Edited" : "Report Added", 2, edited ? 2 : 1);
		write(res, "success_" + report.get("REPORTID"));
	}

	/**
	 * The duplicate page of the user's current report, a saved one: its name (reportName, "Copy of
	 * ...") and id (report_id).
	 */
	public void showDuplicateReportPage(HttpServletRequest req, Long userId) throws Exception {
		Long reportId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
		RowMap<String, Object> report = reportId == null ? null : ReportDataUtil.getInstance().getReports().get(reportId);
		if (report == null) {
			throw new ReportException("Save the report before duplicating it", null);
		}
		req.setAttribute("report_id", reportId);
		req.setAttribute("reportName", "Copy of " + report.get("REPORT_NAME"));
	}

	/**
	 * Copies the saved report (parameter report_id, else the user's current report) that the user
	 * may see, as the user's report named reportName in the folder folderId (or folder_id); the
	 * copy becomes the current report. The body is "success_<reportId>".
	 */
	public void createDuplicateReport(HttpServletRequest req, HttpServletResponse res, Long userId) throws Exception {
		ReportUtil rutil = ReportUtil.getInstance();
		Long source = req.getParameter("report_id") != null ? Long.valueOf(req.getParameter("report_id")) : (Long) rutil.getUserReportProperties(userId + "_reportId");
		String folder = req.getParameter("folderId") != null ? req.getParameter("folderId") : req.getParameter("folder_id");
		if (source == null || "-1".equals(rutil.canDeleteOrScheduleReport(source, userId, Boolean.FALSE))) {
			throw new ReportException("There is no report " + source + " of yours", null);
		}
		RowMap<String, Object> original = ReportDataUtil.getInstance().getReports().get(source);
		Row report = new Row("CustomReport_Details");
		report.set("REPORT_NAME", req.getParameter("reportName") == null || req.getParameter("reportName").isBlank() ? "Copy of " + original.get("REPORT_NAME") : req.getParameter("reportName").trim());
		report.set("DESCRIPTION", original.get("DESCRIPTION"));
		report.set("FOLDER_ID", folder == null ? original.get("FOLDER_ID") : Long.valueOf(folder));
		report.set("OWNERID", userId);
		report.set("IS_PUBLIC", "true".equals(req.getParameter("ispublic")));
		report.set("REPORTTYPE_ID", original.get("REPORTTYPE_ID"));
		report.set("MODULE_ID", original.get("MODULE_ID"));
		DataObject details = ResourcesUtil.getInstance().constructDataObject();
		details.addRow(report);
		ResourcesUtil.getInstance().add(details);
		addDefinition(report.getLong("REPORTID"), getDefinition(source));
		rutil.setUserReportProperties(userId + "_reportId", report.getLong("REPORTID"));
		write(res, "success_" + report.get("REPORTID"));
	}

	private static void write(HttpServletResponse res, String body) throws Exception {
		res.setContentType("text/plain");
		PrintWriter out = res.getWriter();
		out.print(body);
		out.close();
	}
}
