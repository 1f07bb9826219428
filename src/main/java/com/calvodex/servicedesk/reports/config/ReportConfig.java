package com.calvodex.servicedesk.reports.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CustomReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.PrintWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The report designer's pages: the module's columns, the filters with their criteria, pick lists and
 * relative date filters; a saved report opened for editing. The report being designed is the
 * user's: properties "<userId>_moduleID", "_reportType", "_reportId", "_editedReport".
 */
public class ReportConfig {

	/** The relative date filters by id (the periods of ReportUtil.replaceDate). */
	public static final List<String> DATE_FILTERS = List.of("today", "yesterday", "thisweek", "lastweek", "thismonth", "lastmonth");
	/** What totals and matrix cells sum up. */
	public static final List<String> FUNCTIONS = List.of("sum", "avg", "max", "min", "count");
	private static final Set<String> NUMBERS = Set.of("java.lang.Long", "java.lang.Integer", "java.lang.Double");
	private static ReportConfig reportConfig = null;

	public static ReportConfig getInstance() {
		if (reportConfig == null) {
			reportConfig = new ReportConfig();
		}
		return reportConfig;
	}

	/**
	 * The module's columns by id, in order: COLUMN_NAME, DISPLAY_NAME, DISPLAY_STATUS, PICKSTATUS,
	 * TYPE_NAME, their table's TABLE_NAME and TABLE_ALIAS, and KEY, the column's name in saved
	 * reports: "<table alias>.<column>", "udf_fields.<column>" for a custom field.
	 */
	public LinkedHashMap<Long, RowMap<String, Object>> getModuleColumns(Long moduleId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
		query.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[] {"SUBMODULE_ID"}, new String[] {"SUBMODULE_ID"}, 2));
		query.addJoin(new Join("ReportColumnDetails", "RDTDefinition", new String[] {"DATA_TYPE"}, new String[] {"TYPE_ID"}, 1));
		query.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID", "id"));
		for (String column : new String[] {"COLUMN_NAME", "DISPLAY_NAME", "DISPLAY_STATUS", "PICKSTATUS"}) {
			query.addSelectColumn(Column.getColumn("ReportColumnDetails", column));
		}
		query.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
		query.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_ALIAS"));
		query.addSelectColumn(Column.getColumn("RDTDefinition", "TYPE_NAME"));
		query.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0));
		query.addSortColumn(new SortColumn("ReportColumnDetails", "ORDERID", true));
		LinkedHashMap<Long, RowMap<String, Object>> columns = SDQueryExecutor.execQuery(query, HashDSTransformer.getTransformer(), true);
		for (RowMap<String, Object> column : columns.values()) {
			String table = column.getString("TABLE_NAME"), name = column.getString("COLUMN_NAME");
			column.put("KEY", table.endsWith("_Fields") ? ReportDataUtil.getInstance().getAPINameForUDF(name.toLowerCase(Locale.ROOT), table, null) : column.get("TABLE_ALIAS") + "." + name);
		}
		return columns;
	}

	/**
	 * Id to display name of the module's shown columns that pass the test.
	 */
	public LinkedHashMap<Long, String> getColumnNames(Long moduleId, Predicate<RowMap<String, Object>> test) throws Exception {
		LinkedHashMap<Long, String> names = new LinkedHashMap<>();
		getModuleColumns(moduleId).forEach((id, column) -> {
			if (Boolean.TRUE.equals(column.getBoolean("DISPLAY_STATUS")) && test.test(column)) {
				names.put(id, column.getString("DISPLAY_NAME"));
			}
		});
		return names;
	}

	public static boolean isNumber(RowMap<String, Object> column) {
		return NUMBERS.contains(column.getString("TYPE_NAME"));
	}

	/**
	 * Columns a report groups by: neither numbers nor dates.
	 */
	public static boolean isGroup(RowMap<String, Object> column) {
		return !isNumber(column) && !"java.util.Date".equals(column.getString("TYPE_NAME"));
	}

	/**
	 * The module of the report the user designs.
	 */
	public Long getModuleID(Long userId) throws Exception {
		Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
		if (moduleId == null) {
			throw new ReportException("Choose the module of the report first", null);
		}
		return moduleId;
	}

	/**
	 * The module's name in the locale.
	 */
	public String getModuleName(Long moduleId, Locale locale) throws Exception {
		Row module = ReportUtil.getInstance().getModuleNames().getRow("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, 0));
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
		String name = module == null ? String.valueOf(moduleId) : module.getString("MODULE_NAME");
		return bundle.containsKey(name) ? bundle.getString(name) : name;
	}

	/**
	 * Starts designing a report of the type on the module of parameter moduleID; the user's report
	 * properties are cleared unless a saved report is being edited.
	 */
	public Long startReport(Long userId, HttpServletRequest req, String type) throws Exception {
		ReportUtil rutil = ReportUtil.getInstance();
		Long moduleId = Long.valueOf(req.getParameter("moduleID"));
		if (!Boolean.TRUE.equals(rutil.getUserReportProperties(userId + "_editedReport"))) {
			rutil.clearUserProperties(userId);
			rutil.setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
		}
		rutil.setUserReportProperties(userId + "_moduleID", moduleId);
		rutil.setUserReportProperties(userId + "_reportType", type);
		req.setAttribute("module_name", getModuleName(moduleId, ResourcesUtil.getInstance().getLocale(req)));
		return moduleId;
	}

	/**
	 * A new tabular report on the module (parameter moduleID): the columns to choose from.
	 */
	public void showDisplayColumns(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception {
		req.setAttribute("display_columns", getColumnNames(startReport(userId, req, "Tabular Reports"), column -> true));
	}

	/**
	 * The columns to filter on, the date columns and the relative date filters.
	 */
	public void showCustomFilterPage(Long userId, Locale locale, HttpServletRequest req) throws Exception {
		int moduleId = getModuleID(userId).intValue();
		req.setAttribute("filter_columns", names(CustomReportDesigner.getAvailableColumnForFilter(moduleId, null, locale)));
		req.setAttribute("date_columns", names(CustomReportDesigner.getAvailableColumnForFilter(moduleId, new String[] {"java.util.Date"}, locale)));
		req.setAttribute("date_filters", DATE_FILTERS);
		req.setAttribute("criteriaDetails", ReportUtil.getInstance().getUserReportProperties(userId + "_criteriaDetails"));
	}

	private static LinkedHashMap<Long, String> names(DataObject columns) {
		LinkedHashMap<Long, String> names = new LinkedHashMap<>();
		columns.getRows("ReportColumnDetails").forEachRemaining(row -> names.put(((Row) row).getLong("COLUMN_ID"), ((Row) row).getString("DISPLAY_NAME")));
		return names;
	}

	/**
	 * The criteria a filter on the column offers: its ReportCriteriaType row and ReportCriteria rows;
	 * null when it has none.
	 */
	public DataObject getCriterias(Long moduleId, Long columnId, Locale locale) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ReportCriteria"));
		query.addJoin(new Join("ReportCriteria", "ReportCriteriaType", new String[] {"CRITERIA_TYPEID"}, new String[] {"CRITERIA_TYPEID"}, 2));
		query.addSelectColumn(Column.getColumn("ReportCriteria", "*"));
		query.addSelectColumn(Column.getColumn("ReportCriteriaType", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), CustomReportDesigner.getCriteriasForFilter(columnId.toString()).keySet(), 8));
		query.addSortColumn(new SortColumn("ReportCriteria", "CRITERIA_ID", true));
		DataObject criterias = DataAccessUtil.getInstance().get(query);
		return criterias.containsTable("ReportCriteria") ? criterias : null;
	}

	/**
	 * Writes the criteria of a filter on the column as XML: <ReportCriteriaType criteria_type=".."
	 * criteria_typeid=".."><ReportCriteria criteria_id=".." criteria_name=".."/>..., names from the
	 * bundle (sdp.criteria.<id>).
	 */
	public void getCriteriaOperatorForColumn(HttpServletResponse res, Long columnId, Long userId, Locale locale) throws Exception {
		DataObject criterias = getCriterias(getModuleID(userId), columnId, locale);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (criterias != null) {
			Row type = criterias.getFirstRow("ReportCriteriaType");
			SDResourceBundle bundle = new SDResourceBundle(locale);
			xml.append("<ReportCriteriaType criteria_type='" + type.get("CRITERIA_TYPE") + "' criteria_typeid='" + type.get("CRITERIA_TYPEID") + "'>");
			for (Iterator it = criterias.getRows("ReportCriteria"); it.hasNext();) {
				Object id = ((Row) it.next()).get("CRITERIA_ID");
				xml.append("<ReportCriteria criteria_id=\"" + id + "\" criteria_name=\"" + bundle.getString("sdp.criteria." + id) + "\"/>");
			}
			xml.append("</ReportCriteriaType>");
		}
		res.setContentType("text/xml");
		res.setCharacterEncoding("UTF-8");
		res.getWriter().write(xml.toString());
	}

	public String getColumnType(Long columnId, Long moduleId, Locale locale) throws Exception {
		return CustomReportDesigner.getColumnType(columnId.toString());
	}

	public String getPickStatus(Long columnId, Long moduleId, Locale locale) throws Exception {
		return CustomReportDesigner.getPickStatus(columnId.toString());
	}

	/**
	 * The columns whose values can be picked from a list.
	 */
	public void showPickListPage(HttpServletRequest req, Long userId, Locale locale) throws Exception {
		req.setAttribute("pick_columns", getColumnNames(getModuleID(userId), column -> Boolean.TRUE.equals(column.getBoolean("PICKSTATUS"))));
	}

	/**
	 * Writes the first and last day (yyyy-MM-dd, the user's time zone) of the relative date filter:
	 * "from,to".
	 */
	public void setAbsoluteDate(int filterId, PrintWriter out) throws Exception {
		ReportUtil rutil = ReportUtil.getInstance();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		String period = DATE_FILTERS.get(filterId);
		ZoneId zone = ZoneId.of(ResourcesUtil.getInstance().getUserTimeZone(userId));
		String[] range = rutil.replaceDate("<from_" + period + ">,<to_" + period + ">", rutil, userId).split(",");
		out.print(Instant.ofEpochMilli(Long.parseLong(range[0])).atZone(zone).toLocalDate() + "," + Instant.ofEpochMilli(Long.parseLong(range[1])).atZone(zone).toLocalDate());
		out.close();
	}

	/**
	 * Opens the saved report (parameter report_id) for editing: its definition (report_definition)
	 * and the page of its type (forward show_input_page, show_matrix_page or show_query_editor).
	 */
	public String editReport(String operation, HttpServletRequest req, Long userId, Locale locale) throws Exception {
		ReportUtil rutil = ReportUtil.getInstance();
		CoreReportDesigner designer = rutil.openSavedReport(userId, req);
		rutil.setUserReportProperties(userId + "_editedReport", Boolean.TRUE);
		req.setAttribute("report_definition", designer.getDefinition());
		if ("QTabular Reports".equals(designer.getReportType())) {
			rutil.setUserReportProperties(userId + "_qreport_query", designer.getQuery(locale, false, false, false, true, true).get("report_query"));
			req.setAttribute("module_names", rutil.getModuleNamesBasedOnParentId(null));
			return "show_query_editor";
		}
		if ("Matrix Reports".equals(designer.getReportType())) {
			MatrixReportConfig.getInstance().showMatrixReportPage(userId, req, locale);
			return "show_matrix_page";
		}
		req.setAttribute("display_columns", getColumnNames(designer.getModuleID(), column -> true));
		return "show_input_page";
	}
}
