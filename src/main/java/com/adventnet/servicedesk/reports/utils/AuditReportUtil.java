package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Audit reports: the inventory audit rows of a summary report (one kind of change) on the report
 * engine, within a date range. The rows and columns are those of the report module (its table in
 * ReportSubModules, its displayed columns in ReportColumnDetails). The report being designed is
 * kept in the user's report properties ("<userId>_<name>"), as the request that sets a part and
 * the one that saves it are different; the designer that generated a report becomes the user's
 * designer, which pages and saves it. Saved as CustomReport_Details (REPORTTYPE_ID 4) with its
 * CustomReport_HistoryDetails row.
 */
public class AuditReportUtil extends CustomReportDesigner {

	static final String MODULE = "sdp.reports.audit";
	/** The summary reports of the audit page by id 1, 2, ...: the changes of one AUDITTYPE. */
	static final String[] SUMMARIES = {"Hardware", "Software"};
	/** The columns of CustomReport_HistoryDetails and the report properties they keep. */
	private static final String[][] FIELDS = {{"HISTORYREPORT", "historyReport"}, {"DATEFILTERCOLUMN", "dateFilterColumn"}, {"DATEFILTERTYPE", "dateFilterType"},
			{"PREDATEFILTERTYPE", "preDateFilterType"}, {"FROMDATE", "preFromDate"}, {"TODATE", "preToDate"}};

	private final String type, module;
	private final int typeId;
	private final Set<String> dateLabels = new HashSet<>();

	public AuditReportUtil(Long userId) {
		this(userId, "Audit Reports", 4, MODULE);
	}

	AuditReportUtil(Long userId, String type, int typeId, String module) {
		super(userId);
		this.type = type;
		this.typeId = typeId;
		this.module = module;
	}

	static Long getModuleId(String moduleName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, 0), "MODULE_ID");
	}

	void set(String name, Object value) {
		ReportUtil.getInstance().setUserReportProperties(userId + "_" + name, value);
	}

	Object get(String name) {
		return ReportUtil.getInstance().getUserReportProperties(userId + "_" + name);
	}

	public void setReportTitle(String title, HttpServletRequest req) {
		set("reportTitle", title);
	}

	public void setReportName(String name) {
		set("reportName", name);
	}

	public String getReportName() {
		return (String) get("reportName");
	}

	public void setReportDesc(String description) {
		set("reportDesc", description);
	}

	public void setFolderId(Long folderId) {
		set("folderId", folderId);
	}

	public Long getFolderId() {
		return (Long) get("folderId");
	}

	public void setReportVisibility(String isPublic) {
		set("isPublic", Boolean.valueOf(isPublic));
	}

	/**
	 * The module of the page ("<userId>_moduleID"), this report's module when none.
	 */
	public void setModuleID(Long moduleId) throws Exception {
		set("moduleID", moduleId == null ? getModuleId(module) : moduleId);
	}

	public void setHistoryReport(Long summaryId) {
		set("historyReport", summaryId);
	}

	public void setDateFilterColumn(Long columnId) {
		set("dateFilterColumn", columnId);
	}

	public void setPreDateFilterType(String filterType) {
		set("preDateFilterType", filterType);
	}

	public void setDateFilterType(String filterType) {
		set("dateFilterType", filterType);
	}

	public void setPreFromDate(String date) {
		set("preFromDate", date);
	}

	public void setPreToDate(String date) {
		set("preToDate", date);
	}

	public void setFreshReport(boolean fresh) {
		set("freshReport", fresh);
	}

	/**
	 * Generates the report designed (the saved one loaded last, from its kept compiled report) and
	 * returns its first page, all pages with EXPORT_ALL_PAGES.
	 */
	public Object generateReport(HttpServletRequest req, Properties prop) throws Exception {
		Locale locale = ResourcesUtil.getInstance().getLocale(req);
		String sql = RelationalAPI.getInstance().getSelectSQL(getReportQuery(locale));
		String title = (String) get("reportTitle");
		reportTitle = title == null ? ResourcesUtil.getInstance().getResourceBundle(locale).getString(module) : title;
		reportType = type;
		Object page = generateReport(reportTitle, sql, reportId != null, prop);
		ReportUtil.getInstance().setDesignerObject(userId, this);
		return page;
	}

	/**
	 * Runs the saved report of the request's report_id.
	 */
	public Object generateCompiledReport(HttpServletRequest req, Properties prop) throws Exception {
		load(Long.valueOf(req.getParameter("report_id")));
		return generateReport(req, prop);
	}

	/**
	 * Loads the saved report into the report being designed.
	 */
	public void editReport(String reportId, Locale locale) throws Exception {
		load(Long.valueOf(reportId));
	}

	private void load(Long id) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
		query.addJoin(new Join("CustomReport_Details", "CustomReport_HistoryDetails", new String[] {"REPORTID"}, new String[] {"REPORTID"}, 2));
		query.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
		query.addSelectColumn(Column.getColumn("CustomReport_HistoryDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), id, 0).and(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), typeId, 0));
		DataObject saved = DataAccessUtil.getInstance().get(query);
		if (!saved.containsTable("CustomReport_HistoryDetails")) {
			throw new ReportException("There is no saved report " + id + " of the " + type, null);
		}
		Row report = saved.getFirstRow("CustomReport_Details");
		reportId = id;
		set("reportName", report.get("REPORT_NAME"));
		set("reportTitle", report.get("REPORT_NAME"));
		set("reportDesc", report.get("DESCRIPTION"));
		set("folderId", report.get("FOLDER_ID"));
		set("isPublic", report.get("IS_PUBLIC"));
		set("moduleID", report.get("MODULE_ID"));
		read(saved.getFirstRow("CustomReport_HistoryDetails"));
	}

	protected void read(Row details) throws Exception {
		for (String[] field : FIELDS) {
			set(field[1], details.get(field[0]));
		}
	}

	protected void fill(Row details) throws Exception {
		for (String[] field : FIELDS) {
			details.set(field[0], get(field[1]));
		}
	}

	/**
	 * Saves the report generated last as a new report of the user.
	 */
	@Override
	public DataObject saveReport(HttpServletRequest req) throws Exception {
		if (!type.equals(reportType)) {
			return super.saveReport(req);
		}
		Row report = new Row("CustomReport_Details");
		report.set("REPORT_NAME", get("reportName"));
		report.set("DESCRIPTION", get("reportDesc"));
		report.set("FOLDER_ID", get("folderId"));
		report.set("OWNERID", userId);
		report.set("IS_PUBLIC", Boolean.TRUE.equals(get("isPublic")));
		report.set("REPORTTYPE_ID", typeId);
		report.set("MODULE_ID", getModuleId(module));
		DataObject saved = new DataObject();
		saved.addRow(report);
		ResourcesUtil.getInstance().add(saved);
		Row details = new Row("CustomReport_HistoryDetails");
		details.set("REPORTID", report.get("REPORTID"));
		fill(details);
		DataObject history = new DataObject();
		history.addRow(details);
		ResourcesUtil.getInstance().add(history);
		return saved;
	}

	/**
	 * The displayed columns of the module's table (dates as the user's date and time), of the date
	 * range on the date filter column (none for column 0) and the report's filter (getFilter), by
	 * the first date column.
	 */
	protected SelectQueryImpl getReportQuery(Locale locale) throws Exception {
		moduleId = getModuleId(module);
		String table = (String) DBUtilities.getInstance().getResultObject("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0), "TABLE_NAME");
		Set<Long> dates = ReportUtil.getInstance().getFilterColumns(true, moduleId, locale).keySet();
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(table));
		DataObject columns = getAvailableColumnForFilter(moduleId.intValue(), null, locale);
		for (Iterator it = columns.getRows("ReportColumnDetails"); it.hasNext();) {
			Row column = (Row) it.next();
			query.addSelectColumn(Column.getColumn(table, column.getString("COLUMN_NAME"), column.getString("DISPLAY_NAME")));
			if (dates.contains(column.getLong("COLUMN_ID")) && dateLabels.add(column.getString("DISPLAY_NAME")) && dateLabels.size() == 1) {
				query.addSortColumn(new SortColumn(Column.getColumn(table, column.getString("COLUMN_NAME")), true));
			}
		}
		Long dateColumn = (Long) get("dateFilterColumn");
		Criteria criteria = getFilter(table);
		if (dateColumn != null && dateColumn != 0) {
			Column column = Column.getColumn(table, (String) DBUtilities.getInstance().getResultObject("ReportColumnDetails",
					new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), dateColumn, 0), "COLUMN_NAME"));
			long[] range = getDateRange();
			criteria = new Criteria(column, range[0], 4).and(column, range[1], 6).and(criteria);
		}
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * The first and last millisecond of the predefined period dateFilterType (today, yesterday,
	 * thisweek, lastweek, thismonth, lastmonth) when preDateFilterType is "predefined", else of the
	 * days preFromDate to preToDate (yyyy-MM-dd), in the user's time zone.
	 */
	private long[] getDateRange() throws Exception {
		if ("predefined".equals(get("preDateFilterType"))) {
			ReportUtil util = ReportUtil.getInstance();
			String period = (String) get("dateFilterType");
			return new long[] {Long.parseLong(util.replaceDate("<from_" + period + ">", util, userId)), Long.parseLong(util.replaceDate("<to_" + period + ">", util, userId))};
		}
		ZoneId zone = ZoneId.of(ResourcesUtil.getInstance().getUserTimeZone(userId));
		return new long[] {LocalDate.parse((String) get("preFromDate")).atStartOfDay(zone).toInstant().toEpochMilli(),
				LocalDate.parse((String) get("preToDate")).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1};
	}

	/**
	 * The changes of the summary report chosen, all changes for none (0).
	 */
	protected Criteria getFilter(String table) throws Exception {
		Long summary = (Long) get("historyReport");
		return summary == null || summary == 0 ? null : new Criteria(Column.getColumn(table, "AUDITTYPE"), SUMMARIES[summary.intValue() - 1], 0);
	}

	@Override
	protected String getCellExpression(DefaultReportCustomizer customizer, String field, String label, String className, String typeName, int index, Properties prop) throws Exception {
		if (type.equals(reportType) && dateLabels.contains(label)) {
			return customizer.formatDateCell(field, prop.getProperty("REPLACENULLAS", ""), prop.getProperty("DATEFORMAT", "MMM d, yyyy") + " " + ServiceDeskUtil.getDefaultTimeFormat(), index);
		}
		return super.getCellExpression(customizer, field, label, className, typeName, index, prop);
	}
}
