package com.calvodex.servicedesk.reports.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CustomReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Report designer pages: columns, filters, criteria.
 */
public class ReportConfig {

	private static final ReportConfig INSTANCE = new ReportConfig();

	public static ReportConfig getInstance() {
		return INSTANCE;
	}

	public String getColumnType(Long columnId, Long moduleId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public String getPickStatus(Long columnId, Long moduleId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public String editReport(String operation, HttpServletRequest req, Long userId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showDisplayColumns(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	/**
	 * The filter page of the user's report module ("<userId>_moduleID"): its columns
	 * (filter_columns, COLUMN_ID to name) and the report's criteria (criteriaDetails).
	 */
	public void showCustomFilterPage(Long userId, Locale locale, HttpServletRequest req) throws Exception {
		ReportUtil util = ReportUtil.getInstance();
		req.setAttribute("filter_columns", util.getFilterColumns(false, util.getUserReportProperties(userId + "_moduleID"), locale));
		req.setAttribute("criteriaDetails", util.getUserReportProperties(userId + "_criteriaDetails"));
	}

	/**
	 * The criteria of the column's type (CustomReportDesigner.getCriteriasForFilter): its
	 * ReportCriteriaType row and ReportCriteria rows; null when it has none.
	 */
	public DataObject getCriterias(Long moduleId, Long columnId, Locale locale) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ReportCriteria"));
		query.addJoin(new Join("ReportCriteria", "ReportCriteriaType", new String[] {"CRITERIA_TYPEID"}, new String[] {"CRITERIA_TYPEID"}, 2));
		query.addSelectColumn(Column.getColumn("ReportCriteria", "*"));
		query.addSelectColumn(Column.getColumn("ReportCriteriaType", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), CustomReportDesigner.getCriteriasForFilter(String.valueOf(columnId)).keySet(), 8));
		query.addSortColumn(new SortColumn(Column.getColumn("ReportCriteria", "CRITERIA_ID"), true));
		DataObject criterias = DataAccessUtil.getInstance().get(query);
		return criterias.containsTable("ReportCriteria") ? criterias : null;
	}

	public void setAbsoluteDate(int filterId, PrintWriter out) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void getCriteriaOperatorForColumn(HttpServletResponse res, Long columnId, Long userId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public void showPickListPage(HttpServletRequest req, Long userId, Locale locale) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
