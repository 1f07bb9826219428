/*
 * Runs reports on the user's designer object from ReportUtil. runReport, reached through the
 * tabular and matrix generators, picks a module and title, turns the request parameters into a
 * definition DataObject with getDefinition, sets it on the designer, stores module, type and title
 * as the user's report properties, and generates the first page. generateReport runs a saved
 * report instead, and generateNextPage serves later pages of the current one. getDefinition maps
 * every column id to the module column's KEY through key, reads lists through values and builds
 * rows through add.
 */
package com.calvodex.servicedesk.reports.generate;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.config.ReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs reports: designed ones from the request, saved ones, and their pages.
 */
public class ReportGenerator {

	/**
	 * The page PAGE_INDEX of the user's current report (attributes report, PAGE_INDEX,
	 * TOTAL_PAGES).
	 */
	public static void generateNextPage(Long userId, HttpServletRequest req) throws Exception {
		Properties prop = ReportUtil.getInstance().getProperties(req, true);
		req.setAttribute("TOTAL_PAGES", prop.getProperty("TOTAL_PAGES"));
		req.setAttribute("PAGE_INDEX", prop.getProperty("PAGE_INDEX"));
		// The page comes from the same per-user designer that runReport or generateReport filled,
		// so one of them must run first.
		req.setAttribute("report", ReportUtil.getInstance().getDesignerObject(userId, req).getPage(req, prop));
	}

	/**
	 * The filter of the request: per parameter filterColumn (a COLUMN_ID), with the filterCriteria
	 * (a CRITERIA_ID) and filterValue of the same place, a map COLUMN_ID, CRITERIA_ID, VALUE.
	 */
	public static ArrayList getCriteriaColumns(HttpServletRequest req) {
		ArrayList criteria = new ArrayList();
		String[] columns = req.getParameterValues("filterColumn");
		// The loop ends at once without filterColumn; filterCriteria and filterValue are read at
		// the same index, so filterColumn=5, filterCriteria=2, filterValue=open gives {COLUMN_ID
		// 5, CRITERIA_ID 2, VALUE open}, while a shorter or missing list or a non-numeric id
		// throws.
		for (int i = 0; columns != null && i < columns.length; i++) {
			HashMap<String, Object> column = new HashMap<>();
			column.put("COLUMN_ID", Long.valueOf(columns[i]));
			column.put("CRITERIA_ID", Long.valueOf(req.getParameterValues("filterCriteria")[i]));
			column.put("VALUE", req.getParameterValues("filterValue")[i]);
			criteria.add(column);
		}
		return criteria;
	}

	/**
	 * Runs the saved report of parameter report_id that the user may see (attributes report,
	 * TOTAL_PAGES, PAGE_INDEX, folderDetails); it becomes the user's current report.
	 */
	public static void generateReport(Long userId, HttpServletRequest req) throws Exception {
		ReportUtil rutil = ReportUtil.getInstance();
		CoreReportDesigner designer = rutil.openSavedReport(userId, req);
		show(req, designer.generateDesignedReport(true, rutil.getProperties(req, false)));
		// The report_id parameter is looked up again to give the page the name of the report's
		// folder.
		req.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(new String[] {rutil.getFolderID(req.getParameter("report_id"))}));
	}

	/**
	 * Runs the report of the type designed by the request (getDefinition) on the module of the
	 * report being designed, titled reportTitle.
	 */
	static void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf, String type) throws Exception {
		ReportUtil rutil = ReportUtil.getInstance();
		// Each value falls back in turn: the form's module, else the user's current one; the
		// form's title, else the one stored by an earlier run, else the module's name in the
		// request's locale.
		Long moduleId = crf.getModuleID() != null ? crf.getModuleID() : ReportConfig.getInstance().getModuleID(userId);
		String title = crf.getReportTitle() != null ? crf.getReportTitle() : (String) rutil.getUserReportProperties(userId + "_reportTitle");
		if (title == null) {
			title = ReportConfig.getInstance().getModuleName(moduleId, ResourcesUtil.getInstance().getLocale(req));
		}
		CoreReportDesigner designer = rutil.getDesignerObject(userId, req);
		// getDefinition is evaluated before setReport and the property updates, so a bad parameter
		// throws a ReportException before the designer or the user's module, type and title
		// change.
		designer.setReport(moduleId, type, title, getDefinition(req, moduleId, "Matrix Reports".equals(type)));
		rutil.setUserReportProperties(userId + "_moduleID", moduleId);
		rutil.setUserReportProperties(userId + "_reportType", type);
		rutil.setUserReportProperties(userId + "_reportTitle", title);
		show(req, designer.generateDesignedReport(false, rutil.getProperties(req, false)));
	}

	private static void show(HttpServletRequest req, Object page) {
		req.setAttribute("report", page);
		// The page count is read from CoreReportDesigner after generation, and PAGE_INDEX restarts
		// at "0" for each run.
		req.setAttribute("TOTAL_PAGES", CoreReportDesigner.getQNumberOfPages());
		req.setAttribute("PAGE_INDEX", "0");
	}

	/**
	 * The report designed by the request, in column ids, as the rows it is saved as
	 * (CoreReportDesigner.PARTS): columns; the filters (getCriteriaColumns); dateFilterColumn with
	 * preDateFilterType "custom" and preFromDate, preToDate (yyyy-MM-dd), else the relative
	 * dateFilterType (ReportConfig.DATE_FILTERS); groupColumns; sortColumn, sortOrder (asc, desc);
	 * totalColumns with totalFunction (ReportConfig.FUNCTIONS, default sum); chartType (pie, bar)
	 * with chartColumn. A matrix: rowColumn, columnColumn, summaryColumn, summaryFunction
	 * (default count).
	 */
	static DataObject getDefinition(HttpServletRequest req, Long moduleId, boolean matrix) throws Exception {
		// Column ids in the request are looked up here and stored as each column's KEY.
		LinkedHashMap<Long, RowMap<String, Object>> columns = ReportConfig.getInstance().getModuleColumns(moduleId);
		DataObject definition = new DataObject();
		for (String id : values(req, "columns")) {
			add(definition, "CustomReport_DisplayCols", "COLUMN_NAME", key(columns, id));
		}
		for (Object filter : getCriteriaColumns(req)) {
			HashMap parts = (HashMap) filter;
			add(definition, "CustomReportFilterColumns", "COLUMN_NAME", key(columns, String.valueOf(parts.get("COLUMN_ID"))), "CRITERIA_ID", ((Long) parts.get("CRITERIA_ID")).intValue(), "CRITERIA_VALUE", parts.get("VALUE"));
		}
		String date = req.getParameter("dateFilterColumn");
		if (date != null && !date.isEmpty()) {
			boolean custom = "custom".equals(req.getParameter("preDateFilterType"));
			if (!custom && !ReportConfig.DATE_FILTERS.contains(req.getParameter("dateFilterType"))) {
				throw new ReportException("No such date filter: " + req.getParameter("dateFilterType"), null);
			}
			add(definition, "CustomReport_DateFilter", "COLUMN_NAME", key(columns, date), "FILTER_TYPE", custom ? "custom" : req.getParameter("dateFilterType"),
					"FROM_DATE", custom ? req.getParameter("preFromDate") : null, "TO_DATE", custom ? req.getParameter("preToDate") : null);
		}
		// A matrix always groups by exactly two columns, rowColumn then columnColumn; they are not
		// filtered by values, so a missing one makes key throw.
		for (String id : matrix ? new String[] {req.getParameter("rowColumn"), req.getParameter("columnColumn")} : values(req, "groupColumns")) {
			add(definition, "CustomReport_Grouping", "COLUMN_NAME", key(columns, id));
		}
		if (req.getParameter("sortColumn") != null && !req.getParameter("sortColumn").isEmpty()) {
			add(definition, "CustomReport_Sorting", "COLUMN_NAME", key(columns, req.getParameter("sortColumn")), "ISASCENDING", !"desc".equals(req.getParameter("sortOrder")));
		}
		// Totals and functions pair by index, so functions beyond the number of totals are
		// ignored.
		String[] totals = matrix ? new String[] {req.getParameter("summaryColumn")} : values(req, "totalColumns"), functions = values(req, matrix ? "summaryFunction" : "totalFunction");
		for (int i = 0; i < totals.length; i++) {
			// A missing function takes the default, e.g. totalColumns 7, 9 with totalFunction avg
			// gives avg for 7 and sum for 9.
			String function = i < functions.length ? functions[i] : matrix ? "count" : "sum";
			if (!ReportConfig.FUNCTIONS.contains(function)) {
				throw new ReportException("No such function: " + function, null);
			}
			// The function is checked before this test, so a bad function fails even for a skipped
			// total; a matrix always adds its summary row, with a null COLUMN_NAME when
			// summaryColumn is blank.
			if (totals[i] != null && !totals[i].isEmpty() || matrix) {
				add(definition, "CustomReport_ColsToTotal", "COLUMN_NAME", totals[i] == null || totals[i].isEmpty() ? null : key(columns, totals[i]), "FUNCTION_NAME", function);
			}
		}
		String chart = req.getParameter("chartType");
		// Any other chartType, including none, adds no chart row; pie stores chartColumn as
		// FIRST_GROUP_COLUMNNAME, bar as BARXGROUP1_COLUMNNAME.
		if ("pie".equals(chart) || "bar".equals(chart)) {
			add(definition, "pie".equals(chart) ? "PieChartProperties" : "BarChartProperties", "pie".equals(chart) ? "FIRST_GROUP_COLUMNNAME" : "BARXGROUP1_COLUMNNAME",
					key(columns, req.getParameter("chartColumn")));
		}
		return definition;
	}

	/**
	 * The values alternate column name and value; an odd count throws at values[i + 1].
	 */
	private static void add(DataObject definition, String table, Object... values) {
		Row row = new Row(table);
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		definition.addRow(row);
	}

	private static String key(LinkedHashMap<Long, RowMap<String, Object>> columns, String id) throws Exception {
		// A null, empty or unknown id throws a ReportException naming it; a non-numeric id throws
		// from Long.valueOf.
		RowMap<String, Object> column = id == null || id.isEmpty() ? null : columns.get(Long.valueOf(id));
		if (column == null) {
			throw new ReportException("The module has no column " + id, null);
		}
		return column.getString("KEY");
	}

	private static String[] values(HttpServletRequest req, String name) {
		String[] values = req.getParameterValues(name);
		// A missing parameter gives an empty array and empty strings are dropped, so blank form
		// fields add no rows.
		return values == null ? new String[0] : Arrays.stream(values).filter(value -> !value.isEmpty()).toArray(String[]::new);
	}
}
