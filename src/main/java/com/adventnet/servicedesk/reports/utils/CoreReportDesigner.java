/*
 * Turns a user's report into a filled JasperReports print and serves it as HTML pages, export
 * files or a chart. A report is either an SQL query or a designed report built from a definition
 * DataObject. loadReport, editQReport, setReport or generateSQLReport set the report, and
 * generateDesignedReport or generateSQLReport resolve its SQL. generateReport then compiles a
 * design from the SQL's column metadata, or reuses a kept compiled file, and fills it on the
 * Reports connection. It keeps the print, which getPage, export and generateChart read. For a
 * designed report, getDesignedSQL must build the SQL before getDesign, because it sets the columns
 * that the cell expressions, groups and totals index into.
 */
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
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.charts.design.JRDesignCategoryDataset;
import net.sf.jasperreports.charts.design.JRDesignCategorySeries;
import net.sf.jasperreports.charts.design.JRDesignPieDataset;
import net.sf.jasperreports.crosstabs.design.JRDesignCellContents;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstab;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabBucket;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabCell;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabColumnGroup;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabGroup;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabMeasure;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabRowGroup;
import net.sf.jasperreports.crosstabs.type.CrosstabTotalPositionEnum;
import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignChart;
import net.sf.jasperreports.engine.design.JRDesignElementDataset;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXmlExporterOutput;

/**
 * Builds, runs and pages a user's reports with JasperReports: a report design of the SQL's
 * columns, whose cells are DefaultReportCustomizer's expression text, is compiled (a saved
 * report's is kept as reports/<userId>/<reportId>.jasper under the server home), filled from the
 * SQL on a read-only connection and kept for paging, export and charts. A designed report (tabular
 * or matrix) is built from its definition: the module's columns, filters, groups, order and totals.
 */
public class CoreReportDesigner {

	/** Export formats and their content types. */
	public static final Map<String, String> EXPORT_TYPES = Map.of("PDF", "application/pdf", "CSV", "text/csv", "HTML", "text/html", "XML", "text/xml",
			"XLSX", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	/**
	 * Column classes that newDesign declares unchanged on a field; a column of any other JDBC
	 * class becomes a java.lang.String field.
	 */
	private static final Set<String> FIELD_CLASSES = Set.of("java.lang.Integer", "java.lang.Short", "java.lang.Long", "java.math.BigDecimal", "java.lang.Double",
			"java.lang.Float", "java.lang.Boolean", "java.sql.Timestamp", "java.sql.Date", "java.sql.Time");
	/**
	 * Both are matched case-insensitively anywhere in a Long column's label. "Time Spent",
	 * "time_taken" and "TimeSpent" all match, because .? also allows no character; any label
	 * containing "size" or "memory" matches the second.
	 */
	private static final Pattern TIME_SPENT = Pattern.compile("(?i)time.?(spent|taken)"), SIZE = Pattern.compile("(?i)size|memory");
	/**
	 * Per-thread page count. generateReport sets it and getQNumberOfPages reads it, so a thread
	 * that has not generated a report reads null.
	 */
	private static final ThreadLocal<Integer> PAGES = new ThreadLocal<>();
	/** Report types by REPORTTYPE_ID. */
	public static final List<String> TYPES = Arrays.asList(null, "Tabular Reports", "QTabular Reports", "Matrix Reports");
	/**
	 * The tables a saved report's definition is kept in, each row with the report's REPORTID (an
	 * audit or CI history report's settings: CustomReport_HistoryDetails).
	 */
	public static final String[] PARTS = {"CustomReport_DisplayCols", "CustomReportFilterColumns", "CustomReport_DateFilter", "CustomReport_Grouping", "CustomReport_Sorting",
			"CustomReport_ColsToTotal", "PieChartProperties", "BarChartProperties", "CustomReport_SQLQuery", "CustomReport_HistoryDetails"};
	/**
	 * Maps a CustomReport_ColsToTotal FUNCTION_NAME to its JasperReports calculation; a name not
	 * listed maps to null.
	 */
	private static final Map<String, CalculationEnum> CALCULATIONS = Map.of("sum", CalculationEnum.SUM, "avg", CalculationEnum.AVERAGE, "max", CalculationEnum.HIGHEST,
			"min", CalculationEnum.LOWEST, "count", CalculationEnum.COUNT);

	/**
	 * A null reportId marks an unsaved report, for which generateReport keeps no compiled file;
	 * moduleId picks the columns and tables that getDesignedSQL draws on.
	 */
	protected Long userId, reportId, moduleId;
	/**
	 * query is the SQL text used whenever isDesigned is false, that is, for SQL query reports.
	 */
	protected String reportType, reportTitle, query;
	protected boolean retainDateFormat;
	/**
	 * The SQL of the last successful fill, so generateChart runs against the same rows as print.
	 */
	private String filledSql;
	/**
	 * Null until a fill succeeds; getJasperPrint then throws, so paging, export and charts need a
	 * generated report first.
	 */
	private JasperPrint print;
	/** A designed report: the rows of its definition (PARTS) without REPORTID. */
	protected DataObject definition;
	/** The columns (ReportConfig.getModuleColumns) the designed report's SQL selects. */
	private List<RowMap<String, Object>> shown;
	/**
	 * True only while generateDesignedReport fills a designed report. It turns on the matrix,
	 * group and total layout in getDesign and the shown column types in getCellExpression.
	 */
	private boolean designing;

	/**
	 * userId stays null until setUserID; the property keys and the compiled file path are built
	 * from userId.
	 */
	public CoreReportDesigner() {
	}

	public CoreReportDesigner(Long userId) {
		this.userId = userId;
	}

	public void setUserID(Long userId) {
		this.userId = userId;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public Long getModuleID() {
		return moduleId;
	}

	public void setRetainDateFormat(boolean retain) {
		retainDateFormat = retain;
	}

	/**
	 * Pages of the report last generated in this thread.
	 */
	public static Object getQNumberOfPages() {
		// Null in a thread that has not generated a report.
		return PAGES.get();
	}

	/**
	 * Loads a saved SQL query report (CustomReport_SQLQuery); its query becomes the editor's
	 * (property "<userId>_qreport_query").
	 */
	public void editQReport(Long reportId, Locale locale) throws Exception {
		RowMap<String, Object> report = ReportDataUtil.getInstance().getReports().get(reportId);
		Object sql = DBUtilities.getInstance().getResultObject("CustomReport_SQLQuery", new Criteria(Column.getColumn("CustomReport_SQLQuery", "REPORTID"), reportId, 0), "QUERYTEXT");
		// Both the cached report row and its QUERYTEXT must exist, otherwise nothing is loaded and
		// no field is changed.
		if (report == null || sql == null) {
			throw new ReportException("There is no SQL query report " + reportId, null);
		}
		this.reportId = reportId;
		reportTitle = report.getString("REPORT_NAME");
		moduleId = report.getLong("MODULE_ID");
		query = (String) sql;
		// Clearing the definition makes isDesigned false, so generation and getQuery use this
		// query.
		definition = null;
		ReportUtil.getInstance().setUserReportProperties(userId + "_qreport_query", query);
	}

	public void fetchAllData(Long reportId, Locale locale, HttpServletRequest req) throws Exception {
		// A null id leaves the current report as it is.
		if (reportId != null) {
			loadReport(reportId);
		}
	}

	/**
	 * "report_query": the SQL of the report.
	 */
	public Map getQuery(Locale locale, boolean a, boolean b, boolean c, boolean d, boolean e) throws Exception {
		// The locale and flags play no part. A designed report's SQL is rebuilt on every call,
		// which also resets shown. Map.of rejects a null value, so an SQL report needs a query
		// here.
		return Map.of("report_query", isDesigned() ? getDesignedSQL() : query);
	}

	/**
	 * A designed report, not saved (yet): its module, type (TYPES), title and definition.
	 */
	public void setReport(Long moduleId, String type, String title, DataObject definition) {
		this.moduleId = moduleId;
		reportType = type;
		reportTitle = title;
		this.definition = definition;
		// A new design counts as unsaved, so generateReport neither reads nor writes a kept
		// compiled file for it; loadReport sets the id again right after.
		reportId = null;
	}

	public DataObject getDefinition() {
		return definition;
	}

	/**
	 * Loads a saved report, designed or SQL query report.
	 */
	public void loadReport(Long reportId) throws Exception {
		RowMap<String, Object> report = ReportDataUtil.getInstance().getReports().get(reportId);
		if (report == null) {
			throw new ReportException("There is no report " + reportId, null);
		}
		// REPORTTYPE_ID indexes TYPES: 1 is tabular, 2 is SQL query and 3 is matrix; the list
		// holds ids 0 to 3 only.
		setReport(report.getLong("MODULE_ID"), TYPES.get(report.getLong("REPORTTYPE_ID").intValue()), report.getString("REPORT_NAME"), ReportData.getInstance().getDefinition(reportId));
		this.reportId = reportId;
		// An SQL query report keeps its text in the definition's CustomReport_SQLQuery row.
		query = (String) definition.getFirstValue("CustomReport_SQLQuery", "QUERYTEXT");
	}

	private boolean isDesigned() {
		// An SQL query report with a definition loaded still counts as SQL, and so does any report
		// without a definition.
		return definition != null && !"QTabular Reports".equals(reportType);
	}

	/**
	 * Fills the current report (a designed one: its SQL, getDesignedSQL) and returns its first page;
	 * useCompiled as for generateReport.
	 */
	public Object generateDesignedReport(boolean useCompiled, Properties prop) throws Exception {
		ReportUtil rutil = ReportUtil.getInstance();
		String sql = isDesigned() ? getDesignedSQL() : query;
		// The SQL is kept with its date placeholders still in place. Note the key has no
		// underscore after the user id.
		rutil.setUserReportProperties(userId + "showQuerySQL_query", sql);
		// Set before generating so getDesign and getCellExpression see it; the finally clears it
		// even when filling fails, so later SQL reports get the plain table.
		designing = isDesigned();
		try {
			return generateReport(reportTitle, rutil.replaceDate(sql, rutil, userId), useCompiled, prop);
		} finally {
			designing = false;
		}
	}

	/**
	 * The designed report's SQL: its columns (a matrix: its row and column groups and the column it
	 * sums up; then the chart column) from the module's tables, joined as ReportSubModules tells, the
	 * filters, the order (groups first), then the hooks alterCustomReportSQL and
	 * alterFinalReportSQL. Relative date filters stay placeholders for ReportUtil.replaceDate.
	 */
	public String getDesignedSQL() throws Exception {
		LinkedHashMap<String, RowMap<String, Object>> columns = new LinkedHashMap<>();
		// Keyed by KEY because definition rows name their columns by that key in COLUMN_NAME;
		// LinkedHashMap keeps the module's column order.
		ReportConfig.getInstance().getModuleColumns(moduleId).values().forEach(column -> columns.put(column.getString("KEY"), column));
		DataObject tables = DataAccessUtil.getInstance().get("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0));
		// The base table is the ReportSubModules row with no JOIN_ALIAS; every other table is
		// reached from it through JOIN_ALIAS links (join).
		Row base = tables.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "JOIN_ALIAS"), null, 0));
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(base.getString("TABLE_NAME"), base.getString("TABLE_ALIAS")));
		boolean matrix = "Matrix Reports".equals(reportType);
		// Tabular example: display columns a and b, grouping c then a, chart column d give
		// selected keys a, b, c, d. Matrix example: grouping r and c with total column v give r,
		// c, v. That order makes COLUMN_1 and COLUMN_2 the crosstab's row and column axes and
		// COLUMN_3 its measure.
		List<String> keys = values(matrix ? "CustomReport_Grouping" : "CustomReport_DisplayCols", "COLUMN_NAME");
		List<String> more = values(matrix ? "CustomReport_ColsToTotal" : "CustomReport_Grouping", "COLUMN_NAME");
		more.addAll(chartColumns());
		for (String key : more) {
			// Skips a total row without a column (a plain count) and any key already selected, so
			// each column appears once.
			if (key != null && !keys.contains(key)) {
				keys.add(key);
			}
		}
		if (keys.isEmpty()) {
			throw new ReportException("Choose the columns of the report", null);
		}
		List<RowMap<String, Object>> selected = new ArrayList<>();
		for (String key : keys) {
			RowMap<String, Object> column = column(columns, key);
			selected.add(column);
			// join adds the tables the column needs. The display name becomes the column label,
			// which later serves as header text and is matched by TIME_SPENT and SIZE.
			sql.addSelectColumn(Column.getColumn(join(sql, tables, column.getString("TABLE_ALIAS")), column.getString("COLUMN_NAME"), column.getString("DISPLAY_NAME")));
		}
		ZoneId zone = ZoneId.of(ResourcesUtil.getInstance().getUserTimeZone(userId));
		DataObject criteriaNames = ReportDataUtil.getInstance().getReportCriterias();
		Criteria criteria = null;
		for (Row filter : rows("CustomReportFilterColumns")) {
			RowMap<String, Object> column = column(columns, filter.getString("COLUMN_NAME"));
			Object name = criteriaNames.getValue("ReportCriteria", "CRITERIA_NAME", new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), filter.get("CRITERIA_ID"), 0));
			// Filters are ANDed in definition order; and starts from the first filter when
			// criteria is still null.
			criteria = and(criteria, filter(column(sql, tables, column), column.getString("TYPE_NAME"), String.valueOf(name), filter.getString("CRITERIA_VALUE"), zone));
		}
		for (Row filter : rows("CustomReport_DateFilter")) {
			Column column = column(sql, tables, column(columns, filter.getString("COLUMN_NAME")));
			String period = filter.getString("FILTER_TYPE"), from = filter.getString("FROM_DATE"), to = filter.getString("TO_DATE");
			// A custom range is bounded at the start of the from day and at the start of the day
			// after the to day, both in the user's zone, so the whole to day is included.
			if ("custom".equals(period)) {
				criteria = and(criteria, from == null ? null : new Criteria(column, LocalDate.parse(from).atStartOfDay(zone).toInstant().toEpochMilli(), 4));
				criteria = and(criteria, to == null ? null : new Criteria(column, LocalDate.parse(to).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(), 7));
			} else {
				// A named period stays as <from_period> and <to_period> text, so this SQL must
				// pass through ReportUtil.replaceDate before it runs; generateDesignedReport does
				// that.
				criteria = and(criteria, new Criteria(column, "<from_" + period + ">", 4).and(new Criteria(column, "<to_" + period + ">", 6)));
			}
		}
		sql.setCriteria(criteria);
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		// A matrix gets no ORDER BY because its columns become crosstab axes. A tabular report
		// sorts by its grouping columns first, since JasperReports groups break on every change of
		// value and need each group's rows together.
		if (!matrix) {
			for (String key : values("CustomReport_Grouping", "COLUMN_NAME")) {
				sql.addSortColumn(new SortColumn(column(sql, tables, column(columns, key)), true));
			}
			for (Row sort : rows("CustomReport_Sorting")) {
				sql.addSortColumn(new SortColumn(column(sql, tables, column(columns, sort.getString("COLUMN_NAME"))), sort.getBoolean("ISASCENDING")));
			}
		}
		// The two hooks run in this order on the finished query.
		sql = alterFinalReportSQL(alterCustomReportSQL(sql, userId), userId);
		// Set only once the SQL is complete. getCellExpression, groupsAndTotals and generateChart
		// rely on shown matching the order of the selected columns.
		shown = selected;
		return RelationalAPI.getInstance().getSelectSQL(sql);
	}

	/**
	 * Restricts the designed report's query to what the user may see (CustomReportDesigner).
	 */
	public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql, Long userId) throws Exception {
		return sql;
	}

	public SelectQueryImpl alterFinalReportSQL(SelectQueryImpl sql, Long userId) throws Exception {
		return sql;
	}

	/**
	 * Saves the current report (parameters reportName, desc, folderId or folder_id, ispublic "true")
	 * over the report being edited (property "_editedReport") unless saveas is "true", else as a
	 * new report of the user; only the owner or SDAdmin change a report. Returns the saved
	 * CustomReport_Details row.
	 */
	public DataObject saveReport(HttpServletRequest req) throws Exception {
		// Precondition: a report has been run or loaded, and its definition or query is what gets
		// stored.
		ReportUtil rutil = ReportUtil.getInstance();
		DataObject parts = definition;
		// An SQL query report is stored as a single CustomReport_SQLQuery row holding its query,
		// not as its definition.
		if ("QTabular Reports".equals(reportType) && query != null) {
			parts = new DataObject();
			Row sqlQuery = new Row("CustomReport_SQLQuery");
			sqlQuery.set("QUERYTEXT", query);
			parts.addRow(sqlQuery);
		}
		String name = req.getParameter("reportName"), folder = req.getParameter("folderId") != null ? req.getParameter("folderId") : req.getParameter("folder_id");
		if (parts == null || name == null || name.isBlank() || folder == null) {
			throw new ReportException(parts == null ? "Run the report before saving it" : "Give the report a name and a folder", null);
		}
		// The report is overwritten only when the user's properties mark an edited report and
		// saveas is not "true". The id comes from the "_reportId" property, not from
		// this.reportId.
		Long edited = Boolean.TRUE.equals(rutil.getUserReportProperties(userId + "_editedReport")) && !"true".equals(req.getParameter("saveas"))
				? (Long) rutil.getUserReportProperties(userId + "_reportId") : null;
		DataObject details = edited == null ? ResourcesUtil.getInstance().constructDataObject()
				: DataAccessUtil.getInstance().get("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), edited, 0));
		Row report = details.getFirstRow("CustomReport_Details");
		// No existing row means a new report, owned by the current user.
		if (report == null) {
			report = new Row("CustomReport_Details");
			report.set("OWNERID", userId);
			details.addRow(report);
		} else if (!userId.equals(report.getLong("OWNERID")) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			throw new ReportException("Only the owner changes this report: save it as a new report", null);
		}
		report.set("REPORT_NAME", name.trim());
		report.set("DESCRIPTION", req.getParameter("desc"));
		report.set("FOLDER_ID", Long.valueOf(folder));
		report.set("IS_PUBLIC", "true".equals(req.getParameter("ispublic")));
		// TYPES positions give the type id: "Tabular Reports" 1, "QTabular Reports" 2, "Matrix
		// Reports" 3. A type not in the list gives -1.
		report.set("REPORTTYPE_ID", TYPES.indexOf(reportType));
		report.set("MODULE_ID", moduleId);
		if (edited == null) {
			ResourcesUtil.getInstance().add(details);
		} else {
			details.updateRow(report);
			ResourcesUtil.getInstance().update(details);
			// The old definition is deleted and then added again under the same id below, so the
			// new parts replace the old ones rather than merging with them.
			ReportData.getInstance().deleteDefinition(edited);
		}
		// The id is read from the row after the insert or update, so a new report gets the id
		// stored for it.
		reportId = report.getLong("REPORTID");
		reportTitle = name.trim();
		ReportData.getInstance().addDefinition(reportId, parts);
		// These properties make the next save overwrite this report unless saveas is "true".
		rutil.setUserReportProperties(userId + "_reportId", reportId);
		rutil.setUserReportProperties(userId + "_editedReport", Boolean.TRUE);
		rutil.setUserReportProperties(userId + "_freshReport", Boolean.FALSE);
		return details;
	}

	/**
	 * Rows of one definition part in stored order; needs a non-null definition.
	 */
	private List<Row> rows(String part) {
		List<Row> rows = new ArrayList<>();
		definition.getRows(part).forEachRemaining(row -> rows.add((Row) row));
		return rows;
	}

	private List<String> values(String part, String column) {
		List<String> values = new ArrayList<>();
		rows(part).forEach(row -> values.add(row.getString(column)));
		return values;
	}

	/**
	 * An unknown key becomes a ReportException here instead of a null failing further on.
	 */
	private static RowMap<String, Object> column(Map<String, RowMap<String, Object>> columns, String key) throws Exception {
		if (!columns.containsKey(key)) {
			throw new ReportException("The module has no column " + key, null);
		}
		return columns.get(key);
	}

	private static Column column(SelectQueryImpl sql, DataObject tables, RowMap<String, Object> column) throws Exception {
		return Column.getColumn(join(sql, tables, column.getString("TABLE_ALIAS")), column.getString("COLUMN_NAME"));
	}

	/**
	 * Joins the table of the alias (and the tables it is reached through) to the query.
	 */
	private static String join(SelectQueryImpl sql, DataObject tables, String alias) {
		// Recursive: the parent alias is joined first, then this table is joined from it on
		// JOIN_COLUMN = TABLE_COLUMN. Example: C links to B and B to the base A. join(C) calls
		// join(B), which calls join(A), which returns A unchanged; then A→B is added, then B→C.
		// The base table adds no join.
		Row table = tables.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "TABLE_ALIAS"), alias, 0));
		String parent = table.getString("JOIN_ALIAS");
		if (parent != null) {
			Row from = tables.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "TABLE_ALIAS"), join(sql, tables, parent), 0));
			sql.addJoin(new Join(from.getString("TABLE_NAME"), table.getString("TABLE_NAME"), new String[] {table.getString("JOIN_COLUMN")}, new String[] {table.getString("TABLE_COLUMN")},
					parent, alias, 1));
		}
		return alias;
	}

	private static Criteria and(Criteria criteria, Criteria more) {
		// Lets a chain of conditions start from null.
		return criteria == null ? more : criteria.and(more);
	}

	/**
	 * The condition of a filter by the column's type and the criteria's name (ReportCriteria); "is"
	 * and "is not" take a comma-separated list, a date filter a day (yyyy-MM-dd) of the user's zone.
	 */
	static Criteria filter(Column column, String type, String name, String value, ZoneId zone) {
		// Columns typed java.util.Date hold epoch milliseconds, so the day's bounds are computed
		// in the user's zone as milliseconds.
		if ("java.util.Date".equals(type)) {
			LocalDate day = LocalDate.parse(value.trim());
			long start = day.atStartOfDay(zone).toInstant().toEpochMilli(), end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
			// "before" compares with the start of the day and "after" with the start of the next
			// day. Any other name gets both bounds, which cover that whole day.
			return "before".equals(name) ? new Criteria(column, start, 7) : "after".equals(name) ? new Criteria(column, end, 4) : new Criteria(column, start, 4).and(new Criteria(column, end, 7));
		}
		switch (name) {
		case "contains":
		case "not contains":
			// The value is wrapped in * wildcards; "starts with" and "ends with" put one on a
			// single side.
			return new Criteria(column, "*" + value + "*", "contains".equals(name) ? 2 : 3, false);
		case "starts with":
			return new Criteria(column, value + "*", 2, false);
		case "ends with":
			return new Criteria(column, "*" + value, 2, false);
		case "greater than":
		case "less than":
			return new Criteria(column, value.trim(), "greater than".equals(name) ? 5 : 7);
		default:
			// Example: "is" with " a, b ,c" trims and splits into a, b and c and uses the list
			// comparison, while "x" stays a single value. A Boolean column takes "true" as true
			// and anything else as false. Any name other than "is" that reaches here gets the same
			// comparison as "is not".
			Object values = "java.lang.Boolean".equals(type) ? Boolean.valueOf(value.trim()) : value.contains(",") ? value.trim().split("\\s*,\\s*") : value.trim();
			return new Criteria(column, values, values instanceof String[] ? ("is".equals(name) ? 8 : 9) : ("is".equals(name) ? 0 : 1));
		}
	}

	/**
	 * Runs the query of the request (an unsaved report), else the loaded report's, with its date
	 * placeholders replaced (ReportUtil.replaceDate); the query as given is kept as
	 * "<userId>showQuerySQL_query". Returns the first page.
	 */
	public Object generateSQLReport(HttpServletRequest req, String title, boolean useCompiled, Properties prop) throws Exception {
		// A query in the request makes this an unsaved report: reportId and moduleId are cleared,
		// so no kept compiled file is used.
		if (req.getParameter("query") != null) {
			query = req.getParameter("query");
			reportId = null;
			moduleId = null;
		}
		reportTitle = title;
		ReportUtil rutil = ReportUtil.getInstance();
		rutil.setUserReportProperties(userId + "showQuerySQL_query", query);
		return generateReport(title, rutil.replaceDate(query, rutil, userId), useCompiled, prop);
	}

	/**
	 * Fills the report of the SQL and returns its first page (all pages with EXPORT_ALL_PAGES).
	 * useCompiled: take the kept compiled report of the saved report when there is one. prop: the
	 * report settings (ReportUtil.getProperties).
	 */
	public Object generateReport(String title, String sql, boolean useCompiled, Properties prop) throws Exception {
		// Only a saved report has a kept compiled file, under the user's folder and named by the
		// report id.
		File kept = reportId == null ? null : new File(SDDataManager.getInstance().getRootDir() + "reports" + File.separator + userId + File.separator + reportId + ".jasper");
		try (Connection connection = openConnection()) {
			JasperReport report;
			// The kept file is reused only when the caller asks and it exists. Otherwise the
			// design is compiled from the SQL's metadata and overwrites the kept file, so a
			// changed saved report needs one run with useCompiled false to refresh it.
			if (useCompiled && kept != null && kept.exists()) {
				report = (JasperReport) JRLoader.loadObject(kept);
			} else {
				report = JasperCompileManager.compileReport(getDesign(title, describe(connection, sql), prop));
				if (kept != null) {
					kept.getParentFile().mkdirs();
					JRSaver.saveObject(report, kept);
				}
			}
			// The SQL goes in as the REPORT_SQL parameter, which the design's query inserts as
			// text.
			print = JasperFillManager.fillReport(report, new HashMap<>(Map.of("REPORT_SQL", sql)), connection);
		}
		// filledSql and the page count are updated only after the fill succeeds.
		filledSql = sql;
		PAGES.set(print.getPages().size());
		return getPage(null, prop);
	}

	/**
	 * The page PAGE_INDEX (default 0) of the report last generated, or all pages with
	 * EXPORT_ALL_PAGES "true", as HTML.
	 */
	public Object getPage(HttpServletRequest req, Properties prop) throws Exception {
		// PAGE_INDEX must parse as an int; a null page index makes html export every page.
		return html(getJasperPrint(), "true".equals(prop.getProperty("EXPORT_ALL_PAGES")) ? null : Integer.valueOf(prop.getProperty("PAGE_INDEX", "0")));
	}

	public JasperPrint getJasperPrint() throws Exception {
		if (print == null) {
			throw new ReportException("No report has been generated", null);
		}
		return print;
	}

	/**
	 * The report last generated as a file of the format (a key of EXPORT_TYPES).
	 */
	public byte[] export(String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Exporter exporter;
		// PDF and XLSX write to the byte stream directly, while CSV, HTML and XML exporters need
		// their own output types and replace this one.
		ExporterOutput output = new SimpleOutputStreamExporterOutput(out);
		switch (format) {
		case "PDF":
			exporter = new JRPdfExporter();
			break;
		case "XLSX":
			exporter = new JRXlsxExporter();
			break;
		case "CSV":
			exporter = new JRCsvExporter();
			output = new SimpleWriterExporterOutput(out);
			break;
		case "HTML":
			exporter = new HtmlExporter();
			output = new SimpleHtmlExporterOutput(out);
			break;
		case "XML":
			exporter = new JRXmlExporter();
			output = new SimpleXmlExporterOutput(out);
			break;
		default:
			// The format must match a key exactly, for example "PDF" and not "pdf".
			throw new ReportException("Export not supported: " + format, null);
		}
		exporter.setExporterInput(new SimpleExporterInput(getJasperPrint()));
		exporter.setExporterOutput(output);
		exporter.exportReport();
		return out.toByteArray();
	}

	/**
	 * A chart ("pie", else bar) of the report last generated, as HTML: the first column's values
	 * against the first column of numbers after it (an empty cell is no value); a designed report
	 * with a chart column: its rows grouped by that column, counted, or the first total column's
	 * function of each group.
	 */
	public Object generateChart(String chartType) throws Exception {
		// Throws when nothing has been generated.
		getJasperPrint();
		// With no type given, a designed report that has pie chart settings gets a pie; every
		// other case gets a bar chart.
		if (chartType == null && definition != null && definition.containsTable("PieChartProperties")) {
			chartType = "pie";
		}
		String sql = filledSql;
		List<String> chartColumn = isDesigned() ? chartColumns() : List.of();
		// Example: shown keys a, b, c, chart column b, first total sum of c. This gives SELECT c2,
		// sum(c3) FROM (filled SQL) t(c1, c2, c3) GROUP BY c2 ORDER BY c2. Renaming the columns c1
		// to cn makes the labels irrelevant, and count(*) is used when there is no total.
		if (!chartColumn.isEmpty()) {
			List<String> keys = new ArrayList<>(), names = new ArrayList<>();
			for (RowMap<String, Object> column : shown) {
				keys.add(column.getString("KEY"));
				names.add("c" + keys.size());
			}
			// A total row without a column (a plain count) is passed over.
			Row total = rows("CustomReport_ColsToTotal").stream().filter(row -> row.get("COLUMN_NAME") != null).findFirst().orElse(null);
			String group = "c" + (keys.indexOf(chartColumn.get(0)) + 1);
			sql = "SELECT " + group + ", " + (total == null ? "count(*)" : total.getString("FUNCTION_NAME") + "(c" + (keys.indexOf(total.getString("COLUMN_NAME")) + 1) + ")")
					+ " FROM (" + filledSql + ") t(" + String.join(", ", names) + ") GROUP BY " + group + " ORDER BY " + group;
		}
		try (Connection connection = openConnection()) {
			ResultSetMetaData md = describe(connection, sql);
			JasperDesign design = newDesign(reportTitle, md, new Properties());
			int value = 2;
			// The value column is the first numeric column from the second on. Example: columns
			// name (String), code (String), count (Long) give the third.
			while (value <= md.getColumnCount() && !Number.class.isAssignableFrom(Class.forName(md.getColumnClassName(value)))) {
				value++;
			}
			if (value > md.getColumnCount()) {
				throw new ReportException("A chart needs a column of numbers after the first column", null);
			}
			JRDesignChart chart = new JRDesignChart(design, "pie".equals(chartType) ? JRChart.CHART_TYPE_PIE : JRChart.CHART_TYPE_BAR);
			chart.setWidth(design.getColumnWidth());
			chart.setHeight(300);
			JRDesignExpression key = new JRDesignExpression("String.valueOf($F{COLUMN_1})"), number = new JRDesignExpression("$F{COLUMN_" + value + "}");
			((JRDesignElementDataset) chart.getDataset()).setIncrementWhenExpression(new JRDesignExpression("$F{COLUMN_" + value + "} != null"));
			if (chart.getDataset() instanceof JRDesignPieDataset) {
				((JRDesignPieDataset) chart.getDataset()).setKeyExpression(key);
				((JRDesignPieDataset) chart.getDataset()).setValueExpression(number);
			} else {
				JRDesignCategorySeries series = new JRDesignCategorySeries();
				// Quotes and backslashes are dropped from the label so it fits inside the Java
				// string literal.
				series.setSeriesExpression(new JRDesignExpression("\"" + md.getColumnLabel(value).replaceAll("[\"\\\\]", "") + "\""));
				series.setCategoryExpression(key);
				series.setValueExpression(number);
				((JRDesignCategoryDataset) chart.getDataset()).addCategorySeries(series);
			}
			JRDesignBand summary = new JRDesignBand();
			summary.setHeight(300);
			summary.addElement(chart);
			design.setSummary(summary);
			// A fresh compile that is never kept; the design has a title and this summary chart
			// only, with no detail band.
			return html(JasperFillManager.fillReport(JasperCompileManager.compileReport(design), new HashMap<>(Map.of("REPORT_SQL", sql)), connection), null);
		}
	}

	/**
	 * The column a designed report's chart groups by (PieChartProperties, BarChartProperties).
	 */
	private List<String> chartColumns() {
		// Pie columns come before bar columns. generateChart groups by the first, while
		// getDesignedSQL selects them all.
		List<String> keys = values("PieChartProperties", "FIRST_GROUP_COLUMNNAME");
		keys.addAll(values("BarChartProperties", "BARXGROUP1_COLUMNNAME"));
		return keys;
	}

	/**
	 * The table of the SQL's columns: a header cell with each column's label and a detail cell
	 * with DefaultReportCustomizer's expression for its type (getCellExpression).
	 */
	protected JasperDesign getDesign(String title, ResultSetMetaData md, Properties prop) throws Exception {
		JasperDesign design = newDesign(title, md, prop);
		DefaultReportCustomizer customizer = getCustomizer();
		// x is the running left edge of the next column; cells are 20 high by default.
		int height = Integer.parseInt(prop.getProperty("CELLHEIGHT", "20")), x = 0;
		// Only a designed matrix gets the crosstab; when the same SQL runs as a plain report, it
		// gets the table.
		if (designing && "Matrix Reports".equals(reportType)) {
			return matrix(design, md, prop, customizer, height);
		}
		JRDesignBand header = new JRDesignBand(), detail = new JRDesignBand();
		header.setHeight(height);
		detail.setHeight(height);
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String label = md.getColumnLabel(i);
			int width = customizer.getWidth(label, Integer.parseInt(prop.getProperty("CELLWIDTH", "100")));
			// The label is quoted into a Java string literal because cell text is an expression.
			JRDesignTextField head = cell(design, x, width, height, customizer.getColumnBackgroundColor(), customizer, "\"" + quote(label) + "\"");
			head.setBold(true);
			header.addElement(head);
			detail.addElement(cell(design, x, width, height, customizer.getCellBackgroundColor(), customizer,
					getCellExpression(customizer, "$F{COLUMN_" + i + "}", label, md.getColumnClassName(i), md.getColumnTypeName(i), i, prop)));
			x += width;
		}
		// The page widens to fit all columns plus 40 for the margins. Example: eight columns of
		// 100 give x = 800, a page of 840 and a column width of 800, while three columns keep the
		// A4 width.
		design.setPageWidth(Math.max(design.getPageWidth(), x + 40));
		design.setColumnWidth(design.getPageWidth() - 40);
		design.setColumnHeader(header);
		((JRDesignSection) design.getDetailSection()).addBand(detail);
		if (designing) {
			groupsAndTotals(design, md, prop, customizer, height);
		}
		return design;
	}

	/**
	 * A group (header: the column's label and value) per grouping column of the designed report, and
	 * a summary row with the totals (CustomReport_ColsToTotal: sum, avg, max, min or count) under
	 * their columns.
	 */
	private void groupsAndTotals(JasperDesign design, ResultSetMetaData md, Properties prop, DefaultReportCustomizer customizer, int height) throws Exception {
		// Detail cells in column order, used to place each total under its column.
		JRElement[] cells = design.getDetailSection().getBands()[0].getElements();
		List<String> keys = new ArrayList<>();
		shown.forEach(column -> keys.add(column.getString("KEY")));
		for (String key : values("CustomReport_Grouping", "COLUMN_NAME")) {
			// keys follow the SQL's column order, so position + 1 is the COLUMN_ number.
			int i = keys.indexOf(key) + 1;
			JRDesignGroup group = new JRDesignGroup();
			group.setName("GROUP_" + i);
			group.setExpression(new JRDesignExpression("$F{COLUMN_" + i + "}"));
			JRDesignBand band = new JRDesignBand();
			band.setHeight(height);
			JRDesignTextField text = cell(design, 0, design.getColumnWidth(), height, customizer.getColumnBackgroundColor(), customizer,
					"\"" + quote(md.getColumnLabel(i)) + ": \" + (" + expression(customizer, md, i, "$F{COLUMN_" + i + "}", prop) + ")");
			text.setBold(true);
			band.addElement(text);
			((JRDesignSection) group.getGroupHeaderSection()).addBand(band);
			// Groups are added in the grouping rows' order, so the first is outermost, matching
			// the ORDER BY from getDesignedSQL.
			design.addGroup(group);
		}
		JRDesignBand summary = new JRDesignBand();
		summary.setHeight(height);
		for (Row total : rows("CustomReport_ColsToTotal")) {
			int i = keys.indexOf(total.getString("COLUMN_NAME")) + 1;
			String function = total.getString("FUNCTION_NAME");
			JRDesignVariable variable = new JRDesignVariable();
			variable.setName("TOTAL_" + i);
			// A count is a Long. Other functions keep the column's field class, so a sum of
			// BigDecimal stays BigDecimal.
			variable.setValueClassName("count".equals(function) ? "java.lang.Long" : design.getFieldsMap().get("COLUMN_" + i).getValueClassName());
			variable.setCalculation(CALCULATIONS.get(function));
			variable.setExpression(new JRDesignExpression("$F{COLUMN_" + i + "}"));
			design.addVariable(variable);
			String value = "$V{TOTAL_" + i + "}";
			// Placed at the x position and width of that column's detail cell.
			summary.addElement(cell(design, cells[i - 1].getX(), cells[i - 1].getWidth(), height, customizer.getColumnBackgroundColor(), customizer,
					"count".equals(function) ? customizer.formatLongCell(value, i) : expression(customizer, md, i, value, prop)));
		}
		// A summary band is set only when there are totals.
		if (summary.getElements().length > 0) {
			design.setSummary(summary);
		}
	}

	/**
	 * A matrix: a crosstab of the first column's values (rows) against the second's (columns), its
	 * cells the count of rows, or the function (CustomReport_ColsToTotal) of the third column, with
	 * totals.
	 */
	private JasperDesign matrix(JasperDesign design, ResultSetMetaData md, Properties prop, DefaultReportCustomizer customizer, int height) throws Exception {
		int width = Integer.parseInt(prop.getProperty("CELLWIDTH", "100"));
		Row summary = rows("CustomReport_ColsToTotal").stream().findFirst().orElse(null);
		// A count applies when there is no total row, the row has no column, or its function is
		// count. The measure then sums 1 per row: three rows with the same row and column values
		// give 3.
		boolean count = summary == null || summary.get("COLUMN_NAME") == null || "count".equals(summary.get("FUNCTION_NAME"));
		JRDesignCrosstab crosstab = new JRDesignCrosstab(design);
		crosstab.setWidth(design.getColumnWidth());
		crosstab.setHeight(3 * height);
		JRDesignCrosstabRowGroup rows = new JRDesignCrosstabRowGroup();
		rows.setName("ROWS");
		rows.setWidth(width);
		JRDesignCrosstabColumnGroup columns = new JRDesignCrosstabColumnGroup();
		columns.setName("COLUMNS");
		columns.setHeight(height);
		JRDesignCrosstabGroup[] groups = {rows, columns};
		// The first column becomes the row axis and the second the column axis. Buckets hold the
		// formatted text, so cells are keyed by what is displayed.
		for (int i = 1; i <= 2; i++) {
			JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
			bucket.setValueClassName("java.lang.String");
			bucket.setExpression(new JRDesignExpression("String.valueOf(" + expression(customizer, md, i, "$F{COLUMN_" + i + "}", prop) + ")"));
			groups[i - 1].setBucket(bucket);
			groups[i - 1].setHeader(contents(design, customizer, "$V{" + groups[i - 1].getName() + "}", width, height, true));
			groups[i - 1].setTotalHeader(contents(design, customizer, "\"Total\"", width, height, true));
			groups[i - 1].setTotalPosition(CrosstabTotalPositionEnum.END);
		}
		crosstab.addRowGroup(rows);
		crosstab.addColumnGroup(columns);
		JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
		measure.setName("MEASURE");
		measure.setValueClassName(count ? "java.lang.Long" : design.getFieldsMap().get("COLUMN_3").getValueClassName());
		// summary is read only when count is false, and then it is not null.
		measure.setCalculation(count ? CalculationEnum.SUM : CALCULATIONS.get(summary.getString("FUNCTION_NAME")));
		measure.setValueExpression(new JRDesignExpression(count ? "1L" : "$F{COLUMN_3}"));
		crosstab.addMeasure(measure);
		// Four cells: plain, row total, column total and grand total; a null group name marks the
		// side that is not a total. Total cells are bold.
		for (String[] total : new String[][] {{null, null}, {"ROWS", null}, {null, "COLUMNS"}, {"ROWS", "COLUMNS"}}) {
			JRDesignCrosstabCell cell = new JRDesignCrosstabCell();
			cell.setWidth(width);
			cell.setHeight(height);
			cell.setRowTotalGroup(total[0]);
			cell.setColumnTotalGroup(total[1]);
			// Counts are shown as they are; other measures are formatted like the third column.
			cell.setContents(contents(design, customizer, count ? "$V{MEASURE}" : expression(customizer, md, 3, "$V{MEASURE}", prop), width, height, total[0] != null || total[1] != null));
			crosstab.addCell(cell);
		}
		JRDesignBand band = new JRDesignBand();
		band.setHeight(3 * height);
		band.addElement(crosstab);
		design.setSummary(band);
		return design;
	}

	private static JRDesignCellContents contents(JasperDesign design, DefaultReportCustomizer customizer, String expression, int width, int height, boolean bold) throws Exception {
		JRDesignCellContents contents = new JRDesignCellContents();
		JRDesignTextField text = cell(design, 0, width, height, bold ? customizer.getColumnBackgroundColor() : customizer.getCellBackgroundColor(), customizer, expression);
		text.setBold(bold);
		contents.addElement(text);
		return contents;
	}

	/**
	 * Applies column i's cell format to any expression, such as a field, a total variable or a
	 * measure.
	 */
	private String expression(DefaultReportCustomizer customizer, ResultSetMetaData md, int i, String field, Properties prop) throws Exception {
		return getCellExpression(customizer, field, md.getColumnLabel(i), md.getColumnClassName(i), md.getColumnTypeName(i), i, prop);
	}

	private static String quote(String text) {
		// Backslashes are escaped first so the backslashes added for quotes are not doubled. For
		// example, say "a\b" becomes say \"a\\b\".
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * A cell by the column's class (date and time in the user's time zone, a date-only value as it is,
	 * number, time spent or size by its label, text).
	 */
	protected String getCellExpression(DefaultReportCustomizer customizer, String field, String label, String className, String typeName, int index, Properties prop) throws Exception {
		String nullValue = prop.getProperty("REPLACENULLAS", "");
		// java.sql.Date values get the date format only; timestamps and times get the time format
		// appended.
		String format = prop.getProperty("DATEFORMAT", "MMM d, yyyy") + ("java.sql.Date".equals(className) ? "" : " " + ServiceDeskUtil.getDefaultTimeFormat());
		// For a designed report, a module column typed java.util.Date but fetched as Long is epoch
		// milliseconds and is shown as a date. index - 1 indexes shown, which getDesignedSQL set.
		if (designing && "java.util.Date".equals(shown.get(index - 1).get("TYPE_NAME")) && "java.lang.Long".equals(className)) {
			return customizer.formatDateCell(field, nullValue, format, index);
		}
		switch (className) {
		case "java.sql.Timestamp", "java.sql.Time":
			// Converted to milliseconds with null kept, as formatDateCell takes.
			return customizer.formatDateCell("(" + field + " == null ? null : " + field + ".getTime())", nullValue, format, index);
		case "java.sql.Date":
			// Formatted directly with SimpleDateFormat, without converting to the user's zone; a
			// null shows REPLACENULLAS.
			return field + " == null ? \"" + nullValue + "\" : new java.text.SimpleDateFormat(\"" + format + "\").format(" + field + ")";
		case "java.lang.Integer", "java.lang.Short":
			return customizer.formatIntegerCell(field, index);
		case "java.math.BigDecimal":
			return customizer.formatBigDecimalCell(field, index);
		case "java.lang.Double", "java.lang.Float":
			return DefaultReportCustomizer.formatDoubleCell(field, index);
		case "java.lang.Boolean":
			return customizer.formatBooleanCell(field, index);
		case "java.lang.Long":
			// The label picks time spent or size formatting, otherwise a plain long.
			return TIME_SPENT.matcher(label).find() ? customizer.formatTimeCell(field, index)
					: SIZE.matcher(label).find() ? customizer.formatMemoryCell(field, nullValue) : customizer.formatLongCell(field, index);
		default:
			// A column of database type "text" gets formatTextCell; other strings get
			// formatStringCell.
			return "text".equals(typeName) ? customizer.formatTextCell(field, nullValue, index) : customizer.formatStringCell(field, nullValue, index);
		}
	}

	protected DefaultReportCustomizer getCustomizer() {
		return new DefaultReportCustomizer();
	}

	/**
	 * A connection on which nothing can be written, for the reports' SQL.
	 */
	public static Connection openConnection() throws Exception {
		Connection connection = DBUtilities.getInstance().getConnection("Reports");
		connection.setAutoCommit(false);
		// Callers in this class close the connection with try-with-resources.
		connection.setReadOnly(true);
		return connection;
	}

	/**
	 * The columns the SQL selects, without running it.
	 */
	public static ResultSetMetaData describe(Connection connection, String sql) throws Exception {
		// The statement is only prepared to read its column types; JDBC allows null metadata,
		// which is rejected here along with zero columns.
		ResultSetMetaData md = connection.prepareStatement(sql).getMetaData();
		if (md == null || md.getColumnCount() == 0) {
			throw new SQLException("The query selects no columns");
		}
		return md;
	}

	/**
	 * An A4 report (555 wide inside the margins) of the SQL (parameter REPORT_SQL) with a field
	 * COLUMN_<i> per column and the title, unless the settings remove it.
	 */
	private static JasperDesign newDesign(String title, ResultSetMetaData md, Properties prop) throws Exception {
		JasperDesign design = new JasperDesign();
		design.setName("report");
		// With no rows, the title, headers and summary still print.
		design.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName("REPORT_SQL");
		parameter.setValueClass(String.class);
		design.addParameter(parameter);
		JRDesignQuery query = new JRDesignQuery();
		// $P! inserts the parameter as SQL text, not as a bound value.
		query.setText("$P!{REPORT_SQL}");
		design.setQuery(query);
		for (int i = 1; i <= md.getColumnCount(); i++) {
			JRDesignField field = new JRDesignField();
			field.setName("COLUMN_" + i);
			field.setValueClassName(FIELD_CLASSES.contains(md.getColumnClassName(i)) ? md.getColumnClassName(i) : "java.lang.String");
			design.addField(field);
		}
		// No title band for a null title or when REMOVETITLE is "true".
		if (title != null && !"true".equals(prop.getProperty("REMOVETITLE"))) {
			JRDesignBand band = new JRDesignBand();
			band.setHeight(30);
			JRDesignStaticText text = new JRDesignStaticText(design);
			text.setWidth(555);
			text.setHeight(24);
			text.setText(title);
			text.setBold(true);
			text.setFontSize(14f);
			band.addElement(text);
			design.setTitle(band);
		}
		return design;
	}

	private static JRDesignTextField cell(JasperDesign design, int x, int width, int height, Color background, DefaultReportCustomizer customizer, String expression) throws Exception {
		JRDesignTextField cell = new JRDesignTextField(design);
		cell.setX(x);
		cell.setWidth(width);
		cell.setHeight(height);
		// Opaque so the background colour shows; null values print blank and long text stretches
		// the cell's height.
		cell.setMode(ModeEnum.OPAQUE);
		cell.setBackcolor(background);
		cell.setExpression(new JRDesignExpression(expression));
		cell.setBlankWhenNull(true);
		cell.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
		JRLineBox box = cell.getLineBox();
		box.setTopPadding(customizer.getTopPadding());
		box.setBottomPadding(customizer.getBottomPadding());
		box.setLeftPadding(customizer.getLeftPadding());
		box.setRightPadding(customizer.getRightPadding());
		return cell;
	}

	private static String html(JasperPrint print, Integer pageIndex) throws Exception {
		StringWriter out = new StringWriter();
		HtmlExporter exporter = new HtmlExporter();
		SimpleHtmlReportConfiguration configuration = new SimpleHtmlReportConfiguration();
		// A null index exports all pages; images such as charts are embedded in the HTML itself.
		configuration.setPageIndex(pageIndex);
		configuration.setEmbedImage(true);
		exporter.setConfiguration(configuration);
		exporter.setExporterInput(new SimpleExporterInput(print));
		exporter.setExporterOutput(new SimpleHtmlExporterOutput(out));
		exporter.exportReport();
		return out.toString();
	}
}
